/*
 * Handles the confirm button of a delete dialog: it reads the backup-notify choice from the first
 * slot of the shared flag array, shows the owner's progress indicator, runs a MediaDeleteTask on a
 * new thread and then dismisses the dialog.
 */
package app.player.ui;

import app.player.dialog.AlertDialogBuilder;
import app.music.db.ItemList;

import java.util.Objects;

/**
 * Dialog button handler that starts the delete of one item list on a background thread.
 */
public final class DeleteStartListener implements AlertDialogBuilder.DialogButtonListener {
    public final PlaylistBaseActivity owner;
    public final ItemList items;
    /**
     * Only index 0 is read, and only when the button is pressed, so writes to the array after
     * construction still take effect.
     */
    public final boolean[] flags;

    public DeleteStartListener(PlaylistBaseActivity owner, ItemList items, boolean[] flags) {
        this.owner = owner;
        this.items = items;
        this.flags = flags;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder builder, int button) {
        final PlaylistBaseActivity owner = this.owner;
        final ItemList items = this.items;
        final boolean[] flags = this.flags;

        Objects.requireNonNull(owner);
        boolean notifyBackup = flags[0];
        owner.showProgress();
        (new Thread(new MediaDeleteTask(owner, items, notifyBackup))).start();
        builder.dismiss();
    }
}
