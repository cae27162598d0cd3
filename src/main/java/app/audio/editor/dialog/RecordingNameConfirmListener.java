/*
 * Applies the name typed into a dialog to the recording screen and then tells the screen the
 * recording is saved. A non-empty name updates recordingName, rebuilds recordingPath and relabels
 * the screen; an empty one leaves all three unchanged.
 */
package app.audio.editor.dialog;

import android.os.Environment;
import android.widget.EditText;

import app.player.dialog.AlertDialogBuilder;

import java.io.File;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.RecordingScreen;

public final class RecordingNameConfirmListener implements AlertDialogBuilder.DialogButtonListener {

    public final RecordingScreen recording;
    public final EditText nameField;

    public RecordingNameConfirmListener(RecordingScreen recording, EditText nameField) {
        this.recording = recording;
        this.nameField = nameField;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {

        EditText editText = nameField;
        String val = editText.getText().toString();
        if (val != null && val.length() > 0) {

            recording.recordingName = val;
            StringBuilder stringBuilder = new StringBuilder();
            // The path joins the external storage root, a Recording folder, the name and
            // fileExtension, so the name memo with extension .wav ends in Recording/memo.wav.
            String path = stringBuilder
                    .append(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .append(File.separator).append("Recording").append(File.separator)
                    .append(recording.recordingName)
                    .append(recording.fileExtension)
                    .toString();
            recording.recordingPath = path;
            recording.nameLabel.setText(recording.recordingName);
        }

        dialog.dismiss();
        // Runs after dismissal whether or not the text was empty, so with empty text saving goes
        // ahead under the previous name and path.
        recording.onRecordingSaved();

    }
}
