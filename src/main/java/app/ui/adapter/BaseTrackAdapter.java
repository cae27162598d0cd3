/*
 * Base for track lists. It creates TrackHolder rows that put the title above the artist, load
 * album art for Track items and give each row a popup menu. Subclasses supply loadItems and may
 * supply their own holder.
 */
package app.ui.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.zz.invenio.carmen.R;

import app.music.db.ItemList;
import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.ui.popup.EntityPopupMenu;

/**
 * A list of tracks: title over artist, with the album art.
 */
public abstract class BaseTrackAdapter<T extends MediaItem> extends SelectableAdapter<ItemList<T>>
{
    public ItemList<? extends MediaItem> dataSource;

    public BaseTrackAdapter(final int layoutResId, final int fallbackLayoutResId, final AppHost host, final ItemList<T> items, final int viewKind, final SparseIntArray cache) {
        super(layoutResId, fallbackLayoutResId, host, items, viewKind, cache);
    }

    @Override
    public void init() {
        this.sourceId = R.drawable.erplmiv_cekaws_tral;
        this.index = 10;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackHolder(this.inflateItemView(parent));
    }

    public class TrackHolder extends ItemViewHolder<MediaItem>
    {
        public TrackHolder(final android.view.View view) {
            super(view);
        }

        @Override
        public void bindItem(final MediaItem item) {
            this.upperText.setText(item.title);
            // Only a Track carries an artist and an album; any other item gets just its title set.
            if (item instanceof Track) {
                this.lowerText.setText(((Track)item).artist);
                this.loadImage(item, ((Track)item).getArtUri(false));
            }
        }

        /** A track's menu; removing from the playlist only where a playlist is on show. */
        @Override
        public EntityPopupMenu createSettingsMenu(final View v) {
            final EntityPopupMenu popup = new EntityPopupMenu(v.getContext(), v);
            popup.inflate(R.menu.context_menu);
            // The remove-from-playlist entry stays visible only while the theme reports a current
            // playlist, and is hidden otherwise.
            popup.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(BaseTrackAdapter.this.theme.getCurrentPlaylist() != null);
            return popup;
        }

        @Override
        public boolean matchesItem(final Object position, final MediaItem item) {
            // A holder matches only when the key is an Integer equal to the item's bound row; a
            // key of another type, such as a Long, never matches.
            return Integer.valueOf(item.position).equals(position);
        }
    }
}
