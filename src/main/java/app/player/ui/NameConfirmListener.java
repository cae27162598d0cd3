/*
 * OK handler of the new-playlist dialog: it creates a playlist named from the text field, adds the
 * held items to it through the owner's addAndShowResult, and then closes the dialog.
 */
package app.player.ui;

import android.widget.EditText;

import java.util.ArrayList;

import app.player.dialog.AlertDialogBuilder;
import app.player.ui.model.Playlist;

/**
 * The new-playlist dialog's OK: makes the playlist and puts the items into it.
 */
public class NameConfirmListener implements AlertDialogBuilder.DialogButtonListener
{
    private final PlaylistBaseActivity owner;
    private final EditText nameField;
    private final ArrayList items;

    public NameConfirmListener(final PlaylistBaseActivity owner, final EditText nameField, final ArrayList items) {
        this.owner = owner;
        this.nameField = nameField;
        this.items = items;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        final Playlist playlist = this.owner.createPlaylist(this.nameField.getText().toString());
        // Nothing is added when createPlaylist returns null or there are no items, but the dialog
        // is still dismissed below.
        if (playlist != null && !this.items.isEmpty()) {
            final ArrayList<Playlist> target = new ArrayList<>();
            target.add(playlist);
            final ArrayList<String> names = new ArrayList<>();
            names.add(playlist.name);
            // One-element playlist and name lists with index 0 select the new playlist; the last
            // argument is true only for more than one item, e.g. 3 items gives true and 1 gives
            // false.
            this.owner.addAndShowResult(this.items, target, names, 0, this.items.size() > 1);
        }
        dialog.dismiss();
    }
}
