/*
 * Supplies the file browser's rows and turns each entry into a full path through the shared data
 * source, so callers always get a path whether the listing held names or paths.
 */
package app.fileexplorer.action;

import com.zz.invenio.carmen.R;

import app.explorer.browser.BrowserBase;
import app.explorer.browser.DataSource;
import app.explorer.browser.ItemAdapter;
import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

/**
 * The file browser's rows.
 */
public class BrowserAdapter extends ItemAdapter<String>
{
    /**
     * Must be set before getItem runs, because relative entries are joined to its currentPath.
     */
    public DataSource dataSource;
    public BrowserBase browser;

    public BrowserAdapter(final BrowserActivity activity) {
        this(activity, R.layout.fileexplorer_row);
    }

    public BrowserAdapter(final BrowserActivity activity, final int rowLayout) {
        super(activity, rowLayout);
    }

    /** An entry's full path: a folder's entries are names, found entries are paths. */
    @Override
    public String getItem(final int position) {
        final String entry = super.getItem(position);
        // The join adds no separator, so currentPath needs its trailing slash; for example,
        // "/sdcard/Music/" and "a.mp3" give "/sdcard/Music/a.mp3", while "/x/b.mp3" is returned as
        // is.
        return entry.startsWith("/") ? entry : this.dataSource.currentPath + entry;
    }
}
