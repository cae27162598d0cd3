package app.explorer.browser;

import android.content.DialogInterface;

import app.player.dialog.AlertDialogBuilder;

/**
 * The options of a file no app opens: the negative button offers the type choice, the positive one
 * closes.
 */
public class OpenAsListener<T> implements AlertDialogBuilder.DialogButtonListener
{
    private final BrowserBase<T> browser;
    private final T item;

    public OpenAsListener(final BrowserBase<T> browser, final T item) {
        this.browser = browser;
        this.item = item;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            this.browser.showTypeDialog(new AlertDialogBuilder(this.browser.activity), this.item);
        }
    }
}
