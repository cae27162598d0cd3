/*
 * Builds one pager page lazily. The first getView creates a RecyclerView with a linear layout,
 * asks the subclass's createAdapter for an adapter, links the adapter, layout and list, and
 * scrolls to the row saved for that adapter's kind; later calls return the same list. GroupAdapter
 * is the adapter the group pages share, showing each group's name and track count.
 */
package app.ui.page;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import app.music.db.ItemList;
import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.ui.adapter.BasePageAdapter;
import app.ui.adapter.SelectableAdapter;

/**
 * Builds one library page: a list with its adapter, back at the row it was left on.
 */
public abstract class Renderer
{
    public final AppHost host;
    public final BasePageAdapter owner;
    public final int fallbackLayoutResId;
    public SelectableAdapter adapter;
    public RecyclerView list;

    public Renderer(final AppHost host, final BasePageAdapter owner, final int fallbackLayoutResId) {
        this.host = host;
        this.owner = owner;
        this.fallbackLayoutResId = fallbackLayoutResId;
    }

    public abstract SelectableAdapter createAdapter(SparseIntArray positions);

    public View getView() {
        // Building only once keeps the adapter and the scroll state whenever the pager asks for
        // the page again.
        if (this.list == null) {
            this.list = new RecyclerView(this.host);
            final LinearLayoutManager layout = new LinearLayoutManager(this.host);
            this.list.setLayoutManager(layout);
            // The static lastPositions map is passed so that every page works from the same saved
            // rows.
            this.adapter = this.createAdapter(BasePageAdapter.lastPositions);
            // The renderer, not the adapter, creates the layout manager and the list, so it hands
            // both to the adapter here.
            this.adapter.layoutManager = layout;
            this.adapter.recyclerView = this.list;
            this.list.setAdapter(this.adapter);
            // SparseIntArray.get gives 0 for a kind never saved, and Math.max turns a stored
            // negative such as -1 into row 0.
            layout.scrollToPosition(Math.max(0, BasePageAdapter.lastPositions.get(this.adapter.viewKind)));
        }
        return this.list;
    }

    /** A page of library groups (folders, albums, artists, genres): name over track count. */
    public static class GroupAdapter extends SelectableAdapter<ItemList<MediaItem>>
    {
        private final ItemList<? extends MediaItem> groups;

        public GroupAdapter(final AppHost host, final ItemList<? extends MediaItem> groups, final int kind, final SparseIntArray positions) {
            super(R.layout.container_list_item, R.layout.container_list_item, host, groups, kind, positions);
            this.groups = groups;
            // The kind goes to the superclass as the view kind and is also kept here as the page
            // kind.
            this.pageKind = kind;
        }

        @Override
        public ItemList<? extends MediaItem> loadItems() {
            // The list given at construction is returned as it is, not copied, so the page follows
            // whatever that list holds.
            return this.groups;
        }

        @Override
        public void init() {
            this.sourceId = R.drawable.atyipswrvi_lleep;
            this.index = 12;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new GroupHolder(this.inflateItemView(parent));
        }

        public class GroupHolder extends ItemViewHolder<MediaItem>
        {
            public GroupHolder(final View view) {
                super(view);
            }

            @Override
            public void bindItem(final MediaItem item) {
                this.upperText.setText(item.name);
                // The track count shows as a bare number, for example 12 for a twelve-track album.
                this.lowerText.setText(String.valueOf(item.count));
                this.loadImage(item, null);
            }

            @Override
            public boolean matchesItem(final Object position, final MediaItem item) {
                return Integer.valueOf(item.position).equals(position);
            }
        }
    }
}
