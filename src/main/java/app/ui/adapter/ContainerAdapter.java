/*
 * Adapts the library's playlists to a selectable list: the constructor hands the base class two
 * item layouts, the host, the library playlist list, the kind 4 and the saved positions. Each row
 * is inflated into a ContainerItemHolder, which fills it from one Playlist.
 */
package app.ui.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import app.player.ui.AppHost;
import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

public class ContainerAdapter extends SelectableAdapter<ItemList<Playlist>> {
    public ContainerAdapter(AppHost host, SparseIntArray lastPositions) {
        super(R.layout.container_list_item, R.layout.container_list_item_light,
            host, App.instance.library.playlists, 4, lastPositions);
        tag = ContainerAdapter.class.getSimpleName();
        pageKind = 4;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row views come from the base class's inflateItemView, so every view type gets the same
        // holder.
        return new ContainerItemHolder(inflateItemView(parent));
    }

    @Override
    public ItemList<? extends MediaItem> loadItems() {
        // Reads from the shared catalog field; TrackAdapter reads its tracks through the same
        // field.
        return catalog.playlists;
    }

    @Override
    public void init() {
        this.index = 11;
        this.sourceId = R.drawable.atyipswrvi_lleep;
    }

    public class ContainerItemHolder extends ItemViewHolder<MediaItem> {
        public ContainerItemHolder(View view) {
            super(view);
        }

        @Override
        public void bindItem(MediaItem pMediaItem) {
            // The cast assumes every item bound here is a Playlist; any other MediaItem type
            // throws ClassCastException.
            Playlist playlist = (Playlist) pMediaItem;
            upperText.setText(playlist.title);

            // Only the title line is shown; GONE removes the second line from layout so it takes
            // no space.
            lowerText.setVisibility(View.GONE);
            loadImage(playlist, null);
        }

        @Override
        public boolean matchesItem(Object pObject, MediaItem pMediaItem) {
            Playlist playlist = (Playlist) pMediaItem;

            return false;
        }
    }

}
