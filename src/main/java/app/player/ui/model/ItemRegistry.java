package app.player.ui.model;

import android.content.Context;

import com.zz.invenio.carmen.R;

import java.util.HashMap;

import app.music.db.ItemList;
import app.music.db.MediaSource;
import app.player.model.FeedItem;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Facts about items: the files the app itself registered (recordings, copies, downloads), which
 * are free to act on, and the state of online items.
 */
public class ItemRegistry
{
    private static final ItemRegistry instance = new ItemRegistry();
    private final HashMap<String, Long> files = new HashMap<>();

    public static ItemRegistry getInstance() {
        return instance;
    }

    /** Registers a file, or looks it up, and returns its id. */
    public synchronized long find(final long lastModified, final String path) {
        final Long id = this.files.get(path);
        if (id != null) {
            return id;
        }
        this.files.put(path, lastModified);
        return lastModified;
    }

    /** Whether the item is a file the app registered. */
    public synchronized boolean contains(final MediaItem item) {
        return item != null && item.path != null && this.files.containsKey(item.path);
    }

    /** The item's kind in words. */
    public String getTypeName(final Context context, final MediaItem item) {
        return context.getResources().getStringArray(R.array.item_types)[item.type];
    }

    /** Whether the item holds an order of its own (a playlist). */
    public boolean isContainer(final MediaItem item) {
        return item.type == 4;
    }

    /** An online item whose download is under way. */
    public boolean isPending(final Track track) {
        return track instanceof FeedItem && (((FeedItem)track).state == 1 || ((FeedItem)track).state == 4);
    }

    /** An online item that plays from the cache or the stream. */
    public boolean isCached(final Track track) {
        return track instanceof FeedItem && !this.isPending(track);
    }

    /** Skipping away is blocked while the current item is still downloading. */
    public boolean isLocked(final Track track) {
        return this.isPending(track);
    }

    /** A loading local track may be interrupted; an online one may not. */
    public boolean canInterrupt(final Track track) {
        return track == null || track.type != 5;
    }

    /** The tracks of a group, or null on failure. */
    public ItemList<Track> getTracks(final MediaItem group, final MediaSource library) {
        try {
            return library.getTracks(group, null);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** The library's own track for an item, or null. */
    public Track getTrack(final Track item) {
        return App.instance.library.getTrack(item.id);
    }
}
