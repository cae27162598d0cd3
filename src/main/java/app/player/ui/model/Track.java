package app.player.ui.model;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.ref.WeakReference;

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
    /** The album art once loaded. */
    public transient WeakReference<Bitmap> artwork;

    public String getPath() {
        return this.path;
    }

    /** The album's art. */
    public Uri getArtUri(final boolean large) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), this.albumId);
    }

    /** What the player opens: the file. */
    public String getPlayUri() {
        return this.path;
    }
}
