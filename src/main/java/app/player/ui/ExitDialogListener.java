/*
 * Dialog button handler that first dismisses the dialog and then calls exitApp on
 * action.pager.host, the host activity reached through the given action. The button index it
 * receives is not used.
 */
package app.player.ui;

import app.player.dialog.AlertDialogBuilder;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

public final class ExitDialogListener implements AlertDialogBuilder.DialogButtonListener
{
	public final PagerHostActivity.Pager.Action activity;
	
	public ExitDialogListener(final PagerHostActivity.Pager.Action activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onConfirm(final AlertDialogBuilder dialogBuilder, final int n) {
		final PagerHostActivity.Pager.Action action = this.activity;
		dialogBuilder.dismiss();
		final PagerHostActivity host = action.pager.host;
		final int state = PagerHostActivity.sharedState;
		host.exitApp();
	}
}
