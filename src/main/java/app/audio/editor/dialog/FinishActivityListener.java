/*
 * Confirm handler for an editor dialog that dismisses the dialog first and then finishes the
 * AudioEditorActivity, touching no other state; the which argument is ignored.
 */
package app.audio.editor.dialog;

import app.player.dialog.AlertDialogBuilder;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.AudioEditorActivity;

public final class FinishActivityListener implements AlertDialogBuilder.DialogButtonListener {

    public final AudioEditorActivity activity;

    public FinishActivityListener(AudioEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        AudioEditorActivity a = activity;
        dialog.dismiss();
        a.finish();
    }
}
