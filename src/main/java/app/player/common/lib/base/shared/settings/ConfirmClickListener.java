/*
 * A dialog button listener that writes the new tab order to the stored settings and to the
 * in-memory copy. It then returns an OK result and ends the organizer screen.
 */
package app.player.common.lib.base.shared.settings;

import android.app.Activity;

import org.almenex.client.player.mobile.core.ui.TabOrganizerActivity;

import app.player.dialog.AlertDialogBuilder;
import app.player.license.LicenseManager;
import helper.SqlHelper;

/**
 * Saves the tab order as the done item does, then leaves the organizer.
 */
public class ConfirmClickListener implements AlertDialogBuilder.DialogButtonListener
{
    private final TabOrganizerActivity activity;
    private final String newOrder;

    public ConfirmClickListener(final TabOrganizerActivity activity, final String newOrder) {
        this.activity = activity;
        this.newOrder = newOrder;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        final LicenseManager settings = LicenseManager.getInstance();
        // TB_CNFG is the key LicenseManager reads tabConfig from when it is created, so the order
        // survives a restart. tabConfig is assigned as well so the running app sees the order at
        // once.
        SqlHelper.putString(settings.store, "TB_CNFG", this.newOrder);
        settings.tabConfig = this.newOrder;
        this.activity.setResult(Activity.RESULT_OK);
        dialog.dismiss();
        this.activity.finish();
    }
}
