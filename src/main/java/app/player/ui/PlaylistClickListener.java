/*
 * Item-click handler for the playlist picker: it passes the held items, the playlists and the
 * picker's option labels to the owner's addAndShowResult with the clicked position, then dismisses
 * the picker.
 */
package app.player.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.music.db.ItemList;
import app.player.dialog.AlertDialogBuilder;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;

/**
 * A playlist picked in the picker: the items go into it and the picker closes.
 */
public class PlaylistClickListener implements AdapterView.OnItemClickListener
{
    private final PlaylistBaseActivity owner;
    private final ArrayList<? extends MediaItem> items;
    private final ItemList<Playlist> playlists;
    private final ArrayList<String> options;
    private final AlertDialogBuilder builder;

    public PlaylistClickListener(final PlaylistBaseActivity owner, final ArrayList<? extends MediaItem> items, final ItemList<Playlist> playlists,
            final ArrayList<String> options, final AlertDialogBuilder builder) {
        this.owner = owner;
        this.items = items;
        this.playlists = playlists;
        this.options = options;
        this.builder = builder;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The clicked position is passed unchanged as the index into playlists and options. The
        // last argument is true only when more than one item is being added, e.g. 1 item gives
        // false.
        this.owner.addAndShowResult(this.items, this.playlists, this.options, position, this.items.size() > 1);
        // The picker is dismissed only after addAndShowResult has returned.
        this.builder.dismiss();
    }
}
