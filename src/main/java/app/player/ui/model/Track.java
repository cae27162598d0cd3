package app.player.ui.model;

/**
 * A song: a file of the library (type 3) or an online item (type 5, FeedItem).
 */
public class Track extends MediaItem
{
    public String artist;
    public String album;
    /** The second line of a track row. */
    public String subtitle;
    /** Length in ms. */
    public long duration;
    public long albumId;
    public long artistId;
    public long genreId;

    public String getPath() {
        return this.path;
    }
}
