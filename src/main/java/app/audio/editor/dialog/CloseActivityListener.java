package app.audio.editor.dialog;

import app.player.dialog.AlertDialogBuilder;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * Confirm handler that dismisses the dialog and then finishes the activity; no other state
 * is touched.
 */
public final class CloseActivityListener implements AlertDialogBuilder.DialogButtonListener {

    public final BaseActivity activity;

    public CloseActivityListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        BaseActivity a = activity;
        dialog.dismiss();
        a.finish();
    }
}
