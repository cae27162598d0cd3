package app.player.ui;

import android.view.View;
import android.view.ViewGroup;

import app.music.db.ItemList;
import app.ui.menu.MultiSelectClickListener;
import app.player.ui.model.MediaItem;

/**
 * A list screen whose rows open items and can be multi-selected.
 */
public abstract class AppHost extends PlayerListActivity
{
    /** Opens or plays a tapped row's item. */
    public abstract void openItem(MediaItem item);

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
            this.listActions.updateSelectionUi();
            return true;
        }
        return super.consumeBack();
    }
}
