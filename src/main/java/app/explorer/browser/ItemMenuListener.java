/*
 * Carries out a choice from a file's long-press menu. Open as, rename and compress use only the
 * first selected item, while copy, move, share and convert use the whole selection. Rename,
 * compress and share start a browser LoadTask with an operation code. The other choices open a
 * dialog, trigger the delete button, show the paste bar or open the converter.
 */
package app.explorer.browser;

import android.widget.EditText;

import com.zz.invenio.carmen.R;

import java.io.File;

import app.player.dialog.AlertDialogBuilder;

/**
 * A long-pressed file's menu: open as, delete, rename, copy, move, compress, share, convert.
 */
public class ItemMenuListener implements AlertDialogBuilder.ItemClickListener
{
    private final BrowserBase browser;

    public ItemMenuListener(final BrowserBase browser) {
        this.browser = browser;
    }

    @Override
    public void onItemClick(final AlertDialogBuilder dialog, final int position, final long id) {
        dialog.dismiss();
        final BrowserBase browser = this.browser;
        final Object item = browser.selectedItems.get(0);
        switch (position) {
            case 0:
                browser.showTypeDialog(new AlertDialogBuilder(browser.activity), item);
                break;
            case 1:
                // Asks first, as the toolbar's delete does.
                browser.onClick(browser.activity.findViewById(R.id.fex_hidden_delete));
                break;
            case 2: {
                final File file = new File(String.valueOf(item));
                final EditText name = new EditText(browser.activity);
                name.setText(file.getName());
                final AlertDialogBuilder ask = new AlertDialogBuilder(browser.activity);
                ask.setView(name);
                // The rename runs as LoadTask operation 6 with the item and the typed name, and
                // only when OK is pressed.
                ask.setPositiveButton(browser.activity.getString(android.R.string.ok), (renameDialog, which) -> {
                    renameDialog.dismiss();
                    browser.new LoadTask(6, null).execute(item, name.getText().toString());
                });
                browser.activity.showDialog(ask);
                break;
            }
            // Move falls through into copy: it sets moveMode, then shows the same paste bar, which
            // holds a copy of the selection.
            case 4:
                browser.moveMode = true;
            case 3:
                browser.toolbar.setOperation(browser.selectedItems, 1, browser);
                break;
            case 5:
                // Compress runs as LoadTask operation 4 on the single item.
                browser.new LoadTask(4, null).execute(item);
                break;
            case 6:
                // Share runs as LoadTask operation 7 on the whole selection.
                browser.new LoadTask(7, null).execute(browser.selectedItems);
                break;
            case 7:
                browser.openAudioConverter(browser.selectedItems);
                break;
        }
    }
}
