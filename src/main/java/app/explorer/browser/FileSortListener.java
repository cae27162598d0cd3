/*
 * Applies a choice from the sort dialog, where the clicked position becomes the new sort mode.
 */
package app.explorer.browser;

import app.player.dialog.AlertDialogBuilder;
import app.player.license.LicenseManager;

/**
 * The picked sort mode: stored, and the folder listed again in that order.
 */
public class FileSortListener implements AlertDialogBuilder.ItemClickListener
{
    private final BrowserBase browser;
    private final LicenseManager settings;

    public FileSortListener(final BrowserBase browser, final LicenseManager settings) {
        this.browser = browser;
        this.settings = settings;
    }

    @Override
    public void onItemClick(final AlertDialogBuilder dialog, final int position, final long id) {
        // The mode goes into the shared settings, is stored under "sort_mode", and is set on this
        // browser's data source. New data sources start with it, and the shown list uses it on
        // refresh; for example, position 1 means date.
        this.settings.sortMode = position;
        this.settings.store.edit().putInt("sort_mode", position).apply();
        this.browser.dataSource.sortMode = position;
        this.browser.refreshList();
        dialog.dismiss();
    }
}
