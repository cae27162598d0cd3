/*
 * Handles the cancel button of the delete prompt. It only closes the dialog, so the browser's
 * selection and files stay as they were.
 */
package app.explorer.browser;

import app.player.dialog.AlertDialogBuilder;

/**
 * Keeps the files.
 */
public class DeleteCancelListener implements AlertDialogBuilder.DialogButtonListener
{
    private final BrowserBase browser;

    public DeleteCancelListener(final BrowserBase browser) {
        this.browser = browser;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
    }
}
