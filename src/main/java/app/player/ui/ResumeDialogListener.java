/*
 * Dialog button handler with the same effect as the reload one: it dismisses the dialog first,
 * then calls exitApp on the stored activity, whichever button index it receives.
 */
package app.player.ui;

import app.player.dialog.AlertDialogBuilder;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

public final class ResumeDialogListener implements AlertDialogBuilder.DialogButtonListener
{
    public final PagerHostActivity activity;
    
    public ResumeDialogListener(final PagerHostActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onConfirm(final AlertDialogBuilder alertDialogBuilder, final int n) {
        alertDialogBuilder.dismiss();
        this.activity.exitApp();
    }
}
