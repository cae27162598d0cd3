/*
 * Confirm handler that interrupts the activity's worker thread, if one is set, clears the
 * reference, then dismisses the dialog and finishes the activity.
 */
package app.audio.editor.dialog;

import app.player.dialog.AlertDialogBuilder;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.AudioEditorActivity;

public final class StopThreadAndExitListener implements AlertDialogBuilder.DialogButtonListener {

    public final AudioEditorActivity activity;

    public StopThreadAndExitListener(AudioEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        AudioEditorActivity a = activity;
        Thread t = a.workerThread;
        if (t != null) {
            // An interrupt only requests a stop; the thread ends early only if its own code reacts
            // to the interrupt.
            t.interrupt();
            a.workerThread = null;
        }
        dialog.dismiss();
        a.finish();
    }
}
