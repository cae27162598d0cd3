/*
 * Confirm handler that makes the saved sound's Uri a system default and then closes the editor: it
 * sets the default, dismisses the dialog and finishes the activity.
 */
package app.audio.editor.dialog;

import android.media.RingtoneManager;
import android.net.Uri;

import app.player.dialog.AlertDialogBuilder;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.AudioEditorActivity;

public final class SetRingtoneListener implements AlertDialogBuilder.DialogButtonListener {

    public final AudioEditorActivity activity;
    public final Uri ringtoneUri;

    public SetRingtoneListener(AudioEditorActivity activity, Uri ringtoneUri) {
        this.activity = activity;
        this.ringtoneUri = ringtoneUri;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        AudioEditorActivity a = activity;
        Uri r = ringtoneUri;
        // Save type 2 sets the default notification sound, any other the default alarm sound
        int type = a.saveType != 2 ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION;
        // Writes the system default for the chosen type through the base context; for example,
        // saveType 3 is not 2, so it sets the default alarm sound.
        RingtoneManager.setActualDefaultRingtoneUri(a.getBaseContext(), type, r);
        dialog.dismiss();
        a.finish();
    }
}
