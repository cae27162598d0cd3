package app.player.util;

import android.content.UriPermission;
import android.os.Environment;

import java.io.File;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The device's storage: the primary (internal) one and a removable one, if any.
 */
public class StorageManager
{
    private static final StorageManager instance = new StorageManager();

    public static StorageManager getInstance() {
        return instance;
    }

    public String getPrimaryPath(final boolean withSeparator) {
        final String path = Environment.getExternalStorageDirectory().getPath();
        return withSeparator ? path + "/" : path;
    }

    /** The removable storage's root, or null. */
    public String getRemovablePath() {
        final File[] dirs = App.instance.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                final String path = dirs[i].getPath();
                return path.substring(0, path.indexOf("/Android/"));
            }
        }
        return null;
    }

    public String getSecondaryPath(final boolean withSeparator) {
        final String path = this.getRemovablePath();
        return path == null || !withSeparator ? path : path + "/";
    }

    public boolean hasSecondaryStorage() {
        return this.getRemovablePath() != null;
    }

    public boolean hasRemovableStorage() {
        return this.hasSecondaryStorage();
    }

    public String getDefaultPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Where files are written directly: anywhere without removable storage, else the primary
     * storage; the removable one takes the granted folder tree.
     */
    public String getWritableRoot() {
        return this.hasRemovableStorage() ? this.getPrimaryPath(false) : "";
    }

    /** Whether a folder tree has been granted to the app. */
    public boolean hasTreePermission() {
        for (final UriPermission permission : App.instance.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** The free space of the primary storage (1) or the removable one (2). */
    public StorageInfo getStorage(final int which) {
        final StorageInfo info = new StorageInfo();
        final String path = which == 2 ? this.getRemovablePath() : this.getPrimaryPath(false);
        info.availableBytes = new android.os.StatFs(path).getAvailableBytes();
        return info;
    }

    public static class StorageInfo
    {
        public long availableBytes;
    }
}
