package app.dropbox.backup;

import java.util.concurrent.LinkedBlockingQueue;

import app.music.db.ItemList;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;

/**
 * The cloud backup's settings and its work queue: the items and stored paths that the backup
 * worker must visit.
 */
public class BackupConfig
{
    public static BackupConfig backupManager = new BackupConfig();
    /** Whether a cloud backup is set up. */
    public boolean enabled;
    public final LinkedBlockingQueue<BackupTrack> queue = new LinkedBlockingQueue<>();

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Queues an item, or, with no item, a stored path alone together with its deferred status.
     */
    public void updateBackupTrack(BackupTrack item, final int deferredStatus, final String path, final boolean flag) {
        if (item == null) {
            item = new BackupTrack(-1L, null, path);
            item.deferredStatus = deferredStatus;
        }
        this.queue.add(item);
    }

    /** Tells the backup of tracks whose files changed; action 2: deleted, kept in the backup by path. */
    public void notifyTracks(final ItemList<Track> tracks, final int action) {
        for (final Track track : tracks) {
            this.updateBackupTrack(null, action, track.path, false);
        }
    }
}
