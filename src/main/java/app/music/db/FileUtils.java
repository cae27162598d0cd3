package app.music.db;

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

    /** The last segment of a path. */
    public static String getFileName(final String path, final Object unused) {
        final String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
