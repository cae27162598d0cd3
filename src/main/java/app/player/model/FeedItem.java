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

    public FeedItem(final int sourceType, final String title, final String subtitle, final String mediaUrl) {
        this.type = 5;
        this.sourceType = sourceType;
        this.title = title;
        this.subtitle = subtitle;
        this.mediaUrl = mediaUrl;
    }

    /** The downloaded copy when there is one, else the link. */
    @Override
    public String getPlayUri() {
        return this.localPath != null ? this.localPath : this.mediaUrl;
    }
}
