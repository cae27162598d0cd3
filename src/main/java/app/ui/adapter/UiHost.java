package app.ui.adapter;

import android.app.Activity;

import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;

/**
 * The list of one entity's tracks, shown by its screen.
 */
public class UiHost
{
    public Activity activity;
    public final ItemList<MediaItem> tracks = new ItemList<>();

    /** Appends a found track to the host's list, on the UI thread. */
    public static class UiUpdateTask implements Runnable
    {
        private final UiHost host;
        private final Track track;

        public UiUpdateTask(final UiHost host, final Track track) {
            this.host = host;
            this.track = track;
        }

        @Override
        public void run() {
            if (!this.host.tracks.contains(this.track)) {
                this.host.tracks.add(this.track);
            }
        }
    }
}
