/*
 * A dialog button listener that reports a cancelled result, closes the dialog, then ends the
 * organizer screen without touching the stored order.
 */
package app.player.common.lib.base.shared.settings;

import android.app.Activity;

import org.almenex.client.player.mobile.core.ui.TabOrganizerActivity;

import app.player.dialog.AlertDialogBuilder;

/**
 * Leaves the organizer without saving.
 */
public class CancelClickListener implements AlertDialogBuilder.DialogButtonListener
{
    private final TabOrganizerActivity activity;

    public CancelClickListener(final TabOrganizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        // This is set before finish so the caller receives it.
        this.activity.setResult(Activity.RESULT_CANCELED);
        dialog.dismiss();
        this.activity.finish();
    }
}
