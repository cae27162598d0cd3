package app.ui.adapter;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.zz.invenio.carmen.R;

import app.music.db.ItemList;
import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;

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
            if (item instanceof Track) {
                this.lowerText.setText(((Track)item).artist);
                this.loadImage(item, ((Track)item).getArtUri(false));
            }
        }

        @Override
        public boolean matchesItem(final Object position, final MediaItem item) {
            return Integer.valueOf(item.position).equals(position);
        }
    }
}
