/*
 * Dialog button that drops a pending gain: it marks the gain as not applied, sets pendingGain to
 * -1, which the save path treats as nothing pending, and dismisses the dialog.
 */
package app.player.ui;

import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import app.player.dialog.AlertDialogBuilder;

public final class ResetVolumeListener implements AlertDialogBuilder.DialogButtonListener {
    public final PlayerSettingsScreen owner;

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        MainActivity mainActivity = this.owner.mainActivity;
        mainActivity.gainApplied = false;
        mainActivity.pendingGain = -1.0F;

        dialog.dismiss();
    }

    public ResetVolumeListener(PlayerSettingsScreen owner) {
        this.owner = owner;
    }
}
