package app.music.db;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Path helpers.
 */
public final class FileUtils
{
    /** The parent folder of a path, ending with "/"; a path may itself end with "/". */
    public static String getParentPath(final String path) {
        final String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
    }

    /** A path or name without surrounding blanks or a trailing "/". */
    public static String normalizePath(final String path) {
        final String trimmed = path.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /** The last segment of a path. */
    public static String getFileName(final String path, final Object unused) {
        final String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /** The MediaStore audio id of a file, or -1. */
    public static long getMediaId(final String path) {
        try (Cursor c = App.instance.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The local file of a file or content Uri (or of a plain path), or null. */
    public static String getPath(final Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = App.instance.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            }
            catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
