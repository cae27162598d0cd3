package app.player.ui;

import app.player.dialog.AlertDialogBuilder;
import app.music.db.ItemList;

import java.util.Objects;

/**
 * Dialog button handler that starts a media scan of one item list on a background thread.
 */
public final class ScanStartListener implements AlertDialogBuilder.DialogButtonListener {
    public final PlaylistBaseActivity owner;
    public final ItemList scanItem;
    public final boolean[] flags;

    public ScanStartListener(PlaylistBaseActivity owner, ItemList scanItem, boolean[] flags) {
        this.owner = owner;
        this.scanItem = scanItem;
        this.flags = flags;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder builder, int button) {
        final PlaylistBaseActivity owner = this.owner;
        final ItemList scanItem = this.scanItem;
        final boolean[] flags = this.flags;

        Objects.requireNonNull(owner);
        // flags[0] is read at click time, so changes made to the array after construction count.
        // The button index is ignored.
        boolean rescan = flags[0];
        // The progress indicator is shown before the worker thread starts.
        owner.showProgress();
        (new Thread(new MediaUpdateTask(owner, scanItem, rescan))).start();
        builder.dismiss();
    }
}
