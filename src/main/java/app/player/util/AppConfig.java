package app.player.util;

/**
 * The app's constants.
 */
public class AppConfig
{
    private static final AppConfig instance = new AppConfig();
    public final String SEPARATOR = "/";
    public final String MP3_MIME_TYPE = "audio/mpeg";
    /** The file system root the file browser starts from, with its "/". */
    public final String rootPath = "/";
    /** The start of a local file's Uri. */
    public final String filePrefix = "file://";

    public static AppConfig getInstance() {
        return instance;
    }
}
