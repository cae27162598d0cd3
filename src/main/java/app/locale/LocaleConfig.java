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
    /** The title of the extra library page. */
    public final String containersTitle;
    /** The file browser's entry for the chosen download folder. */
    public final String customFolderLabel;
    /** The title of the download folder's choice. */
    public final String downloadTitle;
    /** A play link starting with this is a local file path. */
    public final String localPrefix = "/";
    /** Streamed or cached paths start with this remote prefix. */
    public final String baseHost = "http";
    /** Between the values of a configured list. */
    public final String delimiter = ",";
    /** Request header names and values of the link resolvers and the downloads. */
    public final String acceptHeader = "Accept";
    public final String originHeader = "Origin";
    public final String extraHeader = "X-Requested-With";
    public final String extraHeaderValue = "XMLHttpRequest";
    public final String defaultOrigin = "null";
    public final String userAgentHeader = "User-Agent";
    public final String connectionKey = "Connection";
    /** The charset of the requests and replies. */
    public final String key = "UTF-8";
    /** The read timeout of a search reply, in ms. */
    public final int readTimeoutMs = 30000;
    public final String downloadingPrefix;
    /** The message for a search without results. */
    public final String noResultsMessage;
    public final String networkError;

    private LocaleConfig(final App app) {
        this.busyMessage = app.getString(R.string.busy_message);
        this.corruptedFileMessage = app.getString(R.string.corrupted_file_message);
        this.containersTitle = app.getString(R.string.containers_title);
        this.customFolderLabel = app.getString(R.string.custom_folder_label);
        this.downloadTitle = app.getString(R.string.download_folder_title);
        this.downloadingPrefix = app.getString(R.string.downloading_prefix);
        this.noResultsMessage = app.getString(R.string.no_results);
        this.networkError = app.getString(R.string.network_error);
    }

    public static synchronized LocaleConfig getInstance() {
        if (instance == null) {
            instance = new LocaleConfig(App.instance);
        }
        return instance;
    }
}
