/*
 * Handles the confirm button of the new-folder dialog. It closes the dialog, asks the browser's
 * data source to make a folder with the typed name in its current path, shows a short message when
 * the answer is negative, and then lists the folder again.
 */
package app.explorer.browser;

import android.widget.EditText;

import com.zz.invenio.carmen.R;

import app.player.util.Toaster;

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
        // An existing name, or an empty one, is refused.
        final int answer = this.browser.dataSource.createDirectory(this.browser.activity, this.browser.dataSource.currentPath, this.name.getText().toString());
        // An answer of -2 shows the folder_exists text, and any other negative answer shows the
        // rrero text; the list is refreshed either way.
        if (answer < 0) {
            Toaster.make(this.browser.activity, this.browser.activity.getLocalizedString(answer == -2 ? R.string.folder_exists : R.string.rrero), 0).show();
        }
        this.browser.refreshList();
    }
}
