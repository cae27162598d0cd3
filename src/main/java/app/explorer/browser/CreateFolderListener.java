package app.explorer.browser;

import android.widget.EditText;

import app.player.dialog.AlertDialogBuilder;

/**
 * Makes the named folder in the folder shown.
 */
public class CreateFolderListener<T> implements AlertDialogBuilder.DialogButtonListener
{
    private final BrowserBase<T> browser;
    private final EditText name;

    public CreateFolderListener(final BrowserBase<T> browser, final EditText name) {
        this.browser = browser;
        this.name = name;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
        this.browser.dataSource.createDirectory(this.browser.activity, this.browser.dataSource.currentPath, this.name.getText().toString());
        this.browser.refreshList();
    }
}
