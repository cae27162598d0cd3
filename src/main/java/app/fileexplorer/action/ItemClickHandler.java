/*
 * Opens a tapped search result: the path comes from the owner's searchRow, a folder is loaded
 * straight into the owner's browser, and a file loads its parent folder with the file's row
 * selected, after which the browser's cleanup runs.
 */
package app.fileexplorer.action;

import android.view.View;
import android.widget.AdapterView;

import com.zz.invenio.carmen.R;

import app.player.util.Toaster;
import app.explorer.browser.BrowserBase;
import app.music.db.FileUtils;
import helper.SqlHelper;

import java.io.File;

import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

public class ItemClickHandler implements AdapterView.OnItemClickListener {

    public final SearchableFileList owner;

    public ItemClickHandler(SearchableFileList owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final SearchableFileList.SearchResultRow adapter = this.owner.searchRow;
        String path = adapter.getItem(position);
        // A row with no path is ignored.
        if(path == null) return;
        File f = new File(path);
        // Only an unreadable "emulated" folder is extended with "/0"; a readable one is opened as
        // it is.
        if(path.endsWith("emulated") && !f.canRead()) {
            path = SqlHelper.concat(path, "/0");
            f = new File(path);
        }
        if(f.canRead()) {
            if(f.isDirectory()) {
                this.owner.browser.loadFolder(path, true);
            } else {
                // Open the parent folder and select the file in it.
                this.owner.browser.loadFolder(FileUtils.getParentPath(path), true);
                final BrowserBase browser = this.owner.browser;
                final String name = FileUtils.getFileName(path, null);
                final BrowserActivity activity = browser.activity;
                // The lookup runs after the parent folder is loaded, so it searches that folder's
                // entries by file name.
                final int selected = browser.adapter.positionOf(name);
                activity.listView.setSelection(selected);
                // The adapter keeps the same position, so the row stays marked as selected.
                activity.browser.adapter.selectedPosition = selected;
            }
            // Cleanup runs only for readable paths; the unreadable case shows a toast and leaves
            // the search as it is.
            this.owner.browser.cleanup();
        } else {
            final BrowserActivity activity = this.owner.activity;
            Toaster.make(activity, activity.getLocalizedString(R.string.miren_pcts_saeioarsnd), 0).show();
        }
    }
}
