package app.ui.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import app.player.ui.AdapterHost;
import app.music.db.ItemList;
import app.ui.model.MediaItem;
import app.ui.model.Playlist;

import core.application.App;

/**
 * Adapter for the container list. The same kind value 4 goes to the super constructor and to
 * pageKind, so change both together.
 */
public class ContainerAdapter extends SelectableAdapter {
    public ContainerAdapter(AdapterHost host, SparseIntArray lastPositions) {
        super(R.layout.container_list_item, R.layout.container_list_item_light,
            host, App.instance.library.containers, 4, lastPositions);
        tag = ContainerAdapter.class.getSimpleName();
        pageKind = 4;
    }

    @Override
    public RecyclerView.c0 o(ViewGroup parent, int viewType) {
        return new ContainerItemHolder(inflateItemView(parent));
    }

    @Override
    public ItemList<? extends MediaItem> loadItems() {
        return catalog.containers;
    }

    @Override
    public void init() {
        this.lowerLinesCount = 11;
        this.placeHolderId = R.drawable.atyipswrvi_lleep;
    }

    public class ContainerItemHolder extends SelectableAdapter<ItemList<Playlist>>.ItemViewHolder<Playlist> {
        public ContainerItemHolder(View view) {
            super(view);
        }

        @Override
        public void bind(MediaItem pMediaItem) {
            Playlist playlist = (Playlist) pMediaItem;
            upperText.setText(playlist.title);

            // Container rows show only the title. GONE removes the lower line from layout so it
            // takes no space.
            lowerText.setVisibility(View.GONE);
            // Passing null means no second argument is supplied for the image load.
            loadImage(playlist, null);
        }

        @Override
        public boolean matches(Object pObject, MediaItem pMediaItem) {
            Playlist playlist = (Playlist) pMediaItem;

            return false;
        }
    }

}
