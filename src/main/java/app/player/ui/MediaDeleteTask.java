/*
 * Deletes a batch of media items and their tracks on the thread that runs it, then reports back to
 * the owning activity on its UI thread. For each item, run works out which tracks to remove from
 * the item's type code. It deletes those tracks from the scanner table when the scanner feature is
 * on, removes the item and tracks from the shared library in App.instance, and posts the item on
 * the EventBus. When every item is done, onTracksChanged receives the original list and all
 * collected tracks, and then hideProgress runs.
 */
package app.player.ui;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import helper.SqlHelper;
import app.dropbox.backup.BackupConfig;
import app.player.events.EventBus;
import app.music.db.ItemList;
import app.music.db.MediaSource;
import app.music.db.MusicDatabase;
import app.player.ui.model.Album;
import app.player.ui.model.Artist;
import app.player.ui.model.Genre;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.util.FeatureFlags;
import app.player.util.ScannerDb;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaDeleteTask implements Runnable {
    public final PlaylistBaseActivity activity;
    /**
     * The items to delete. They may mix types, because run dispatches on each item's own type
     * code.
     */
    public final ItemList tracks;
    /**
     * When true, each resolved track list is also passed to the backup manager.
     */
    public final boolean notifyChanges;

    @Override
    public void run() {
        System.currentTimeMillis();
        // Gathers every resolved track across all items; this is what onTracksChanged receives as
        // the second argument.
        final ItemList updated = new ItemList<>();
        Iterator iterator = this.tracks.iterator();
        ArrayList removed = null;

        while (iterator.hasNext()) {
            MediaItem mediaItem = (MediaItem) iterator.next();
            ItemRegistry registry = ItemRegistry.getInstance();
            int type = mediaItem.type;
            ItemList<Track> mediaTracks;
            // Types 0 to 2 all ask the registry for the item's tracks within the library. Type 3
            // is a single track, and a track the registry does not know yields null.
            if (type == 0) {
                MediaSource library = App.instance.library;
                ItemList<Album> albums = library.albums;
                mediaTracks = registry.getTracks(mediaItem, library);
            } else if (type == 1) {
                MediaSource library = App.instance.library;
                ItemList<Artist> artists = library.artists;
                mediaTracks = registry.getTracks(mediaItem, library);
            } else if (type == 2) {
                MediaSource library = App.instance.library;
                ItemList<Genre> genres = library.genres;
                mediaTracks = registry.getTracks(mediaItem, library);
            } else if (type == 3) {
                Track track = registry.getTrack((Track) mediaItem);
                if (track != null) {
                    mediaTracks = new ItemList<>(1);
                    mediaTracks.add(track);
                } else {
                    mediaTracks = null;
                }
            } else if (type == 4) {
                MusicDatabase musicDb = MusicDatabase.getInstance(App.instance);
                SQLiteDatabase db = musicDb.getWritableDatabase();
                // Type 4 deletes the MusicDatabase row whose id column matches the item id. One or
                // more deleted rows give an empty track list, so the item is still removed from
                // the library but adds no tracks. Zero deleted rows give null.
                int deleted = db.delete(musicDb.playlistsTableName,
                        SqlHelper.concat(new StringBuilder(), musicDb.idenColumn, "=?"),
                        new String[]{String.valueOf(mediaItem.id)});
                db.close();
                if (deleted != 0) {
                    mediaTracks = new ItemList<>();
                } else {
                    mediaTracks = null;
                }
            } else {
                mediaTracks = null;
            }

            // Scanner rows are matched by file path, with one delete per track. No database is
            // opened when the item resolved to null.
            if (FeatureFlags.getInstance().isEnabled("scanner")) {
                SQLiteOpenHelper helper = ScannerDb.getHelper();
                if (mediaTracks != null) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    for (Track track : mediaTracks) {
                        db.delete("tracklist", "_data=?", new String[]{track.path});
                    }
                    db.close();
                }
            }

            if (mediaTracks != null) {
                App.instance.library.delete(mediaItem, mediaTracks);
            }
            // The event is posted for every item, including items whose tracks could not be
            // resolved.
            EventBus.getInstance().post(mediaItem);
            if (mediaTracks != null) {
                updated.addAll(mediaTracks);
                if (this.notifyChanges) {
                    BackupConfig.backupManager.notifyTracks(mediaTracks, 2);
                }
                continue;
            }

            // Items that resolved to null are gathered here; the list is created only on the first
            // such item.
            if (removed == null) {
                removed = new ItemList();
            }

            removed.add(mediaItem);
        }

        // The callbacks touch the activity's views, so they are posted to its UI thread once the
        // loop has finished.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaDeleteTask.this.activity.onTracksChanged(MediaDeleteTask.this.tracks, updated);
                MediaDeleteTask.this.activity.hideProgress();
            }
        });
    }

    public MediaDeleteTask(PlaylistBaseActivity activity, ItemList tracks, boolean notifyChanges) {
        this.activity = activity;
        this.tracks = tracks;
        this.notifyChanges = notifyChanges;
    }
}
