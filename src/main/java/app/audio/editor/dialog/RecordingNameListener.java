/*
 * Renames the recording screen's recording from a dialog's text field in the same way as
 * RecordingNameConfirmListener, but without calling onRecordingSaved, so confirming here does
 * nothing beyond the rename. Non-empty text sets recordingName, rebuilds recordingPath and updates
 * the name label; empty text changes none of them.
 */
package app.audio.editor.dialog;

import android.os.Environment;
import android.widget.EditText;

import app.player.dialog.AlertDialogBuilder;

import java.io.File;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.RecordingScreen;

public final class RecordingNameListener implements AlertDialogBuilder.DialogButtonListener {

    public final RecordingScreen recording;
    public final EditText nameField;

    public RecordingNameListener(RecordingScreen recording, EditText nameField) {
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
            // Joins the external storage root, a Recording folder, the name and fileExtension in
            // that order, so the name memo with extension .wav ends in Recording/memo.wav.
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


    }
}
