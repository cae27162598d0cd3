/*
 * Reacts to a pick among found paths by dismissing the dialog, then either loading a picked folder
 * or loading a picked file's parent folder, scrolling to the file's row and marking it.
 */
package app.fileexplorer.action;

import java.io.File;
import java.util.ArrayList;

import app.explorer.browser.BrowserBase;
import app.music.db.FileUtils;
import app.player.dialog.AlertDialogBuilder;

/**
 * One of several found paths, picked by its name: a folder opens, a file opens its folder with the
 * file selected.
 */
public class FolderPickListener implements AlertDialogBuilder.ItemClickListener
{
    private final BrowserBase browser;
    /**
     * Holds path strings and is indexed by the dialog's rows.
     */
    private final ArrayList paths;

    public FolderPickListener(final BrowserBase browser, final ArrayList paths) {
        this.browser = browser;
        this.paths = paths;
    }

    @Override
    public void onItemClick(final AlertDialogBuilder dialog, final int position, final long id) {
        dialog.dismiss();
        final String path = (String)this.paths.get(position);
        if (new File(path).isDirectory()) {
            this.browser.loadFolder(path, true);
            return;
        }
        // The parent must be loaded first so that positionOf searches the new listing for the
        // file's name.
        this.browser.loadFolder(FileUtils.getParentPath(path), true);
        final int selected = this.browser.adapter.positionOf(FileUtils.getFileName(path, null));
        // The scroll and the adapter's mark take the same row.
        this.browser.activity.listView.setSelection(selected);
        this.browser.adapter.selectedPosition = selected;
    }
}
