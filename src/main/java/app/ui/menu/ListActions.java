/*
 * Contract for list selection and item updates: select or clear all, check selection, move or
 * refresh one item.
 */
package app.ui.menu;

import app.player.ui.model.MediaItem;

public interface ListActions {
    void selectAll();

    boolean isSelectionActive();

    void moveItem(int fromPosition, int toPosition, MediaItem mediaItem);

    void refreshItem(MediaItem mediaItem, int action, String caller);

    void clearSelection();
}
