/*
 * Handles the confirm button of the delete prompt. It closes the dialog, then passes the browser's
 * current selection to runBatch, with the whole selection handled as one batch.
 */
package app.explorer.browser;

import app.player.dialog.AlertDialogBuilder;

/**
 * Deletes the selected files.
 */
public class DeleteConfirmListener implements AlertDialogBuilder.DialogButtonListener
{
    private final BrowserBase browser;

    public DeleteConfirmListener(final BrowserBase browser) {
        this.browser = browser;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
        this.browser.runBatch(this.browser.selectedItems);
    }
}
