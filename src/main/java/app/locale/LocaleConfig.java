package app.locale;

import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Configured texts and prefixes.
 */
public class LocaleConfig
{
    private static LocaleConfig instance;
    public final String busyMessage;
    public final String corruptedFileMessage;
    /** A play link starting with this is a local file path. */
    public final String localPrefix = "/";
    /** Streamed or cached paths start with this remote prefix. */
    public final String baseHost = "http";

    private LocaleConfig(final App app) {
        this.busyMessage = app.getString(R.string.busy_message);
        this.corruptedFileMessage = app.getString(R.string.corrupted_file_message);
    }

    public static synchronized LocaleConfig getInstance() {
        if (instance == null) {
            instance = new LocaleConfig(App.instance);
        }
        return instance;
    }
}
