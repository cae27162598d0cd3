package app.player.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import java.util.function.Consumer;

import app.music.db.ItemList;
import app.player.events.EventBus;
import app.ui.menu.MultiSelectClickListener;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;

/**
 * A list screen whose rows open items and can be multi-selected. Its lists follow the items that
 * change while it is open.
 */
public abstract class AppHost extends PlayerListActivity
{
    /** The request code the screen was made for. */
    public int requestId;
    /** What holds the screen's list; it shows the empty state when there is nothing to list. */
    public ViewGroup container;
    private final Consumer<Object> changes = item -> this.refreshItems();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().subscribers.add(this.changes);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().subscribers.remove(this.changes);
        super.onDestroy();
    }

    @Override
    public void setupViews() {
        this.setupSearchListener();
    }

    /** Sets queryListener before the options menu attaches it. */
    public void setupSearchListener() {
    }

    /** Whether there is an item to show: the one handed over in app.currentItem. */
    public boolean loadEntry(final boolean reload) {
        this.container = this.findViewById(R.id.container);
        return this.app.currentItem != null;
    }

    public void showEmptyState() {
        final TextView empty = new TextView(this);
        empty.setText(this.getLocalizedString(R.string.empty_list));
        this.container.addView(empty);
    }

    /** A track plays, with the player bar showing it; a group opens its own screen. */
    public void openItem(final MediaItem item) {
        if (item instanceof Track) {
            this.attachPlayer();
            this.app.playerService.playTrack(0, (Track)item);
        }
        else {
            this.openEntity(item);
        }
    }

    /** The list is read again, the item on show drawn again, then the screen checks its state. */
    @Override
    public void refreshItems() {
        if (this.listActions != null) {
            this.listActions.refreshItem(null, -1, "refresh");
        }
        if (this.app.currentItem != null) {
            this.onEntityChanged(this.app.currentItem);
        }
        this.refreshState();
    }

    public void refreshState() {
    }

    /** The item on show, or one of its rows, changed. */
    public void onEntityChanged(final MediaItem item) {
    }

    /** The edited item (app.currentItem) changed as the action code tells. */
    public void onEntityUpdated(final int action, final int type) {
        this.refreshItems();
    }

    /** The multi-select bar shows, its buttons acting on the selection. */
    public void onItemSelected(final MediaItem item, final ItemList<MediaItem> selection, final boolean limited) {
        if (this.multiselectState == null) {
            this.multiselectState = new MultiSelectClickListener(selection, this);
            final ViewGroup buttons = (ViewGroup)this.selectAllView.getParent();
            for (int i = 0; i < buttons.getChildCount(); i++) {
                buttons.getChildAt(i).setOnClickListener(this.multiselectState);
            }
        }
        this.multiselectView.setVisibility(View.VISIBLE);
        this.updateMultiselect(item, selection, limited);
    }

    public void onItemDeselected(final MediaItem item, final ItemList<MediaItem> selection, final boolean limited) {
        this.updateMultiselect(item, selection, limited);
    }

    /** A back press first ends the multi-selection. */
    @Override
    public boolean consumeBack() {
        if (this.listActions != null && this.listActions.isSelectionActive()) {
            this.listActions.clearSelection();
            return true;
        }
        return super.consumeBack();
    }
}
