package app.dropbox.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import app.music.db.ItemList;
import app.music.db.MusicDatabase;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;
import player.activity.PlayerActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The cloud backup's settings and its work queue: the items and stored paths that the backup
 * worker must visit. The providers report to it, and it tells the backup screen.
 */
public class BackupConfig
{
    public static BackupConfig backupManager = new BackupConfig();
    /** Whether a cloud backup is set up. */
    public boolean enabled;
    public final LinkedBlockingQueue<BackupTrack> queue = new LinkedBlockingQueue<>();
    /** The backup screen while it is open. */
    public PlayerActivity activity;
    /** The provider in use. */
    public CloudBackupBase backup;
    /** The tracks picked for the backup. */
    public final ItemList<BackupTrack> tracks = new ItemList<>();
    /** Folders whose files the backup keeps as a whole. */
    public final ArrayList<ConfigFolder> configFolders = new ArrayList<>();
    public long freeSpace = -1L;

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

    /** Tells the backup of tracks whose files changed; action 2: deleted, no longer picked, and queued by path to leave the cloud. */
    public void notifyTracks(final ItemList<Track> tracks, final int action) {
        if (action == 2) {
            this.tracks.removeAll(tracks);
        }
        for (final Track track : tracks) {
            this.updateBackupTrack(null, action, track.path, false);
        }
        if (this.enabled && this.backup != null && this.backup.isSignInFully()) {
            new Thread(() -> this.drain(false)).start();
        }
    }

    /**
     * Takes the picks from the stored rows, as the app starts; the rows to revisit are queued.
     * Once signed in, the picks in memory are current, and a sync would take every track for new.
     */
    public void load() {
        if (this.enabled) {
            return;
        }
        final ItemList<BackupTrack> items = new ItemList<>();
        items.addAll(App.instance.library.tracks);
        MusicDatabase.getInstance(App.instance).syncBackupStatus(items);
        this.tracks.clear();
        for (final BackupTrack track : items) {
            if (track.status != -1) {
                this.tracks.add(track);
            }
        }
    }

    /** Backs up the picked tracks off the main thread; a track no longer picked loses its row. */
    public void backUp(final ItemList<BackupTrack> picked) {
        for (final BackupTrack track : this.tracks) {
            if (!picked.contains(track)) {
                MusicDatabase.getInstance(App.instance).removeBackupEntry(track.path);
            }
        }
        this.tracks.clear();
        this.tracks.addAll(picked);
        for (final BackupTrack track : picked) {
            track.status = 3;
            track.deferredStatus = 1;
            this.updateBackupTrack(track, -1, null, false);
        }
        new Thread(() -> this.drain(true)).start();
    }

    /**
     * Visits the queue through the provider: deleted paths leave the cloud, the other tracks are
     * uploaded and their rows marked done; a whole backup then stores the settings and the
     * summary and removes the cloud's stale files.
     */
    public synchronized void drain(final boolean full) {
        CloudBackupBase.BackupResult result = this.backup.prepareForBackup();
        final MusicDatabase db = MusicDatabase.getInstance(App.instance);
        for (BackupTrack item; result == null && (item = this.queue.poll()) != null; ) {
            if (item.deferredStatus == 2) {
                this.backup.deleteTrackFromCloud(item.path);
                db.removeBackupEntry(item.path);
                continue;
            }
            result = this.backup.saveTrackToCloud(item);
            if (result != null) {
                this.queue.add(item);
                break;
            }
            item.status = 0;
            item.deferredStatus = 0;
            item.oldPath = null;
            db.updateBackupEntry(item);
        }
        if (full && result == null) {
            result = this.backup.savePrefsToCloud();
        }
        if (full && result == null) {
            this.backup.saveAppInfoFile(this.tracks.size());
            this.backup.finishBackup();
            this.freeSpace = this.backup.getFreeSpace();
        }
        final CloudBackupBase.BackupResult outcome = result;
        this.tell(() -> this.activity.onBackupFinished(outcome));
    }

    /** Brings the backup back off the main thread, then reloads the library. */
    public void restore() {
        new Thread(() -> {
            // One cloud run at a time, as with drain.
            synchronized (this) {
                final CloudBackupBase.BackupResult result = this.backup.restoreData();
                App.instance.library.reload(App.instance);
                this.tell(() -> this.activity.onRestoreFinished(result));
            }
        }).start();
    }

    private void tell(final Runnable action) {
        final PlayerActivity screen = this.activity;
        if (screen != null) {
            screen.runOnUiThread(() -> {
                if (this.activity != null) {
                    action.run();
                }
            });
        }
    }

    public void onSignedIn(final int providerId) {
        this.enabled = true;
        this.freeSpace = this.backup.getFreeSpace();
        this.tell(() -> this.activity.showState());
    }

    public void showError(final String message) {
        this.tell(() -> this.activity.showMessage(message));
    }

    public void onUploadProgress(final int percent) {
        this.tell(() -> this.activity.showProgress(percent, null));
    }

    public void updateRestoreProgress(final int filePercent, final int overallPercent, final String countText) {
        this.tell(() -> this.activity.showProgress(overallPercent, countText));
    }

    public void onLoggedOut() {
        this.enabled = false;
        this.tell(() -> this.activity.showState());
    }

    public void onLogOutFailed(final String message) {
        this.showError(message);
    }

    /** A folder whose files the backup keeps. */
    public static class ConfigFolder
    {
        public File folder;
    }
}
