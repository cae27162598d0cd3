package app.player.model;

import app.player.ui.model.Track;

/**
 * An online item (type 5) and its downloaded copy.
 */
public class FeedItem extends Track
{
    /** 1 started, 4 downloading, 2 done, 5 no local copy. */
    public int state;
    public String localPath;
    /** The provider type that found it; it names the download table. */
    public int sourceType;
    public String songId;
    /** The link the provider returned. */
    public String mediaUrl;
    /** The direct media link a resolver found, or a local path starting with "/". */
    public String url;
    /** Appended to the downloaded file's name. */
    public String extension = "";
    public String link;
    public String image;
    public String errorMessage;
    /** 3 when the stream can't be resumed. */
    public int streamType;
    /** The resolver that finds its link: 3 web page, 4 scripted page, 5 crawler. */
    public int mode = 5;

    public FeedItem(final int sourceType, final String title, final String subtitle, final String mediaUrl) {
        this.type = 5;
        this.sourceType = sourceType;
        this.title = title;
        this.subtitle = subtitle;
        this.mediaUrl = mediaUrl;
    }

    public long getId() {
        return this.id;
    }

    /** The resolved link, null until found. */
    public String getDirectUrl() {
        return this.url;
    }

    /** What the download opens. */
    public String getUrl() {
        return this.url;
    }

    public int getMode() {
        return this.mode;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(final String path) {
        this.localPath = path;
    }

    /** The file name for the download: the title without characters a file name can't hold. */
    public String getFileName() {
        return this.title.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The name of its copy in the streaming cache. */
    public String getCacheName() {
        return String.valueOf(this.mediaUrl.hashCode());
    }

    /** The downloaded copy when there is one, else the link. */
    @Override
    public String getPlayUri() {
        return this.localPath != null ? this.localPath : this.mediaUrl;
    }
}
