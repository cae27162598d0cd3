/*
 * Holds what a file browser lists from: the current folder of type T, its entry names, the
 * hidden-file flag and the sort mode, together with the folder and file operations that each
 * concrete source implements. The constructor takes the stored sort mode from the settings, makes
 * the share folder in the app cache, and then calls initComparators, so a subclass must fill the
 * four comparators there before sortEntries uses them.
 */
package app.explorer.browser;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.player.license.LicenseManager;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * What a file browser lists: the current folder's entries, sorted, and the operations on them.
 */
public abstract class DataSource<T>
{
    public static final int DEFAULT_MODE = 0;
    public boolean active;
    public int mode;
    /** The folder shown, always ending with "/". */
    public T currentPath;
    /** The current folder's entries, by name. */
    public ArrayList<String> entries = new ArrayList<>();
    public boolean showHidden;
    /** 0 name, 1 date, 2 size, 3 type; -1 unsorted. */
    public int sortMode;
    public Comparator nameComparator;
    public Comparator sizeComparator;
    public Comparator typeComparator;
    public Comparator dateComparator;
    public final LicenseManager settings = LicenseManager.getInstance();
    /** Where files are copied to be shared. */
    public final String shareDir = new File(App.instance.getCacheDir(), "share").getPath();

    public DataSource() {
        this.sortMode = this.settings.sortMode;
        new File(this.shareDir).mkdirs();
        this.initComparators();
    }

    /** The entries in the order the sort mode picks. */
    public ArrayList<String> sortEntries() {
        // The array's order follows the sortMode codes, so a sortMode of 2 picks sizeComparator.
        final Comparator[] comparators = {this.nameComparator, this.dateComparator, this.sizeComparator, this.typeComparator};
        // Any mode outside 0 to 3, such as -1, leaves the entries in their present order. The list
        // is sorted in place, and the same list is returned.
        if (this.sortMode >= 0 && this.sortMode < comparators.length) {
            Collections.sort(this.entries, comparators[this.sortMode]);
        }
        return this.entries;
    }

    public abstract void initComparators();

    public abstract ArrayList<T> openRoot(String label);

    public abstract T getBasePath(String label);

    public abstract String getUniqueName(String name, String folder);

    public abstract void search(T folder, String query, ArrayList<T> found);

    public abstract int delete(T item, Activity activity);

    public abstract int copy(T item, T folder, ArrayList<T> copied);

    /**
     * A negative result means failure; CreateFolderListener reads -2 as a folder that already
     * exists.
     */
    public abstract int createDirectory(BaseActivity activity, T folder, String name);

    public abstract ArrayList<T> openDirectory(T folder, boolean clear, BrowserBase<T> browser);

    public abstract ArrayList<T> navigateUp(BrowserBase<T> browser);

    public abstract ArrayList getShareUris(ArrayList<T> items);

    public abstract T extract(T archive, T folder);

    public abstract T compress(BaseActivity activity, T item);

    public abstract String resolveMimeType(T item);
}
