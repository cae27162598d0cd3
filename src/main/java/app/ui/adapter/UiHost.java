/*
 * Lists the tracks of one entity, such as an album or a playlist, for its screen. The constructor
 * loads them through the library and shows the multi-select remove group only for a playlist.
 * activateTrack and deactivateTrack move currentIndex and redraw, and EntryHolder tints the row
 * whose bound position equals currentIndex. UiUpdateTask appends a found track once.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zz.invenio.carmen.R;

import app.music.db.ItemList;
import app.player.ui.AppHost;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.ui.data.thumbnail.ThumbnailTarget;

/**
 * The list of one entity's tracks, shown by its screen, with the playing track's row marked.
 */
public class UiHost extends BaseTrackAdapter<MediaItem>
{
    public Activity activity;
    public final MediaItem entry;
    public ItemList<MediaItem> tracks = new ItemList<>();
    /** The row of the playing track, or -1. */
    public int currentIndex = -1;
    /** The playing row's title background. */
    public ThumbnailTarget thumbnailTarget = new ThumbnailTarget();

    public UiHost(final AppHost host, final MediaItem entry) {
        // The superclass receives null items; items is filled just below by loadItems, once entry
        // is set, because loadItems reads entry.
        super(R.layout.list_track_item, R.layout.list_track_item, host, null, 3, null);
        this.activity = host;
        this.entry = entry;
        this.items = this.loadItems();
        host.findViewById(R.id.remove_from_playlist_multichecked_group).setVisibility(ItemRegistry.getInstance().isContainer(entry) ? View.VISIBLE : View.GONE);
    }

    /** The entity's tracks, in the sort order last chosen; a container keeps its own order. */
    @Override
    public ItemList<? extends MediaItem> loadItems() {
        this.tracks = new ItemList<>();
        this.tracks.addAll(this.theme.library.getTracks(this.entry, null));
        // A playlist keeps its stored order; every other entity is re-sorted.
        if (!ItemRegistry.getInstance().isContainer(this.entry)) {
            // sortModes.get falls back to mode 1 when no mode has been saved for this view kind.
            this.theme.library.reload(this.tracks, this.viewKind, this.theme.library.sortModes.get(this.viewKind, 1));
        }
        return this.tracks;
    }

    public void activateTrack(final Track track) {
        // indexOf gives -1 for a track that is not in the list, which leaves no row marked.
        this.currentIndex = this.getActiveList().indexOf(track);
        this.notifyDataSetChanged();
    }

    public void deactivateTrack(final Track track) {
        this.currentIndex = -1;
        this.notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new EntryHolder(this.inflateItemView(parent));
    }

    public class EntryHolder extends TrackHolder
    {
        public EntryHolder(final View view) {
            super(view);
        }

        @Override
        public void bindItem(final MediaItem item) {
            super.bindItem(item);
            // This relies on item.position, the row number that the list writes when it binds the
            // item.
            final boolean playing = item.position == UiHost.this.currentIndex;
            // A color of 0 is fully transparent, so each recycled row that is not playing loses
            // any accent left from before.
            this.titleBackground.setBackgroundColor(playing ? UiHost.this.theme.theme.accentColor : 0);
            if (playing) {
                this.applyBackground(UiHost.this.thumbnailTarget, null);
            }
        }
    }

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
            // The contains check stops a track reported twice from being listed twice; items are
            // equal when their type and id match.
            if (!this.host.tracks.contains(this.track)) {
                this.host.tracks.add(this.track);
            }
        }
    }
}
