/*
 * Robolectric tests for MusicDatabase, the app's SQLite helper. Each test clears the singleton and
 * installs a new BackupConfig, so getInstance builds a new helper. The rows helper renders any
 * query as comma-joined columns with a ";" after each row, and the assertions compare that text.
 * The tests cover closing, upgrading from version 10, playlists stored as "-"-joined ids, syncing
 * and rewriting the backup table, download rows whose uri joins paths with "+++", and a helper
 * class that is looked up by name.
 */
package app.music.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.dropbox.backup.BackupConfig;
import app.player.model.FeedItem;
import app.player.ui.model.Playlist;
import app.player.ui.track.BackupTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseTest
{
    private Context context;
    private MusicDatabase db;

    @Before
    public void freshDatabase() {
        this.context = RuntimeEnvironment.getApplication();
        // Without this reset, getInstance would return the helper built for an earlier test.
        MusicDatabase.instance = null;
        BackupConfig.backupManager = new BackupConfig();
        this.db = MusicDatabase.getInstance(this.context);
    }

    /**
     * For example, rows (a,1) and (b,2) come out as "a,1;b,2;", and a null column is appended as
     * "null".
     */
    private String rows(final String sql) {
        final StringBuilder out = new StringBuilder();
        try (SQLiteDatabase read = this.db.getReadableDatabase(); Cursor c = read.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    private static BackupTrack track(final String path) {
        // The id is the path's hash, so the same path always gives the same id, and the path also
        // serves as the title.
        return new BackupTrack(path.hashCode(), path, path);
    }

    @Test
    public void oneCallersCloseLeavesAnotherThreadsDatabaseOpen() {
        try (SQLiteDatabase reading = this.db.getReadableDatabase()) {
            // removeBackupEntry gets and releases its own database while "reading" is still held;
            // the assertions need "reading" to stay open and usable.
            this.db.removeBackupEntry("/m/a.mp3");
            assertTrue(reading.isOpen());
            assertEquals(0, reading.rawQuery("SELECT path FROM backup", null).getCount());
        }
    }

    @Test
    public void upgradeTo11AddsTheNewTablesAndKeepsPlaylists() {
        // Builds a version-10 "musicplayerdb" file holding only a playlists table; the first
        // access through the helper in rows() upgrades it.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(this.context.getDatabasePath("musicplayerdb"), null)) {
            old.execSQL("CREATE TABLE playlists (id integer, name text, audioidlist text)");
            old.execSQL("INSERT INTO playlists VALUES (1, 'Old', '5-6')");
            old.setVersion(10);
        }
        assertEquals("1,Old,5-6;", rows("SELECT * FROM playlists"));
        // After the upgrade all three new tables exist, and the old playlist row is kept
        // unchanged.
        assertEquals("backup;cacherestore;srchhistory;", rows("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('backup','cacherestore','srchhistory') ORDER BY name"));
    }

    @Test
    public void playlistOrderIsStoredAddedToAndRemovedFrom() {
        final Playlist walk = new Playlist(7, "Walk");
        // A null id list is stored as an empty string, giving "7,Walk,;".
        this.db.savePlaylistSongs(walk, null);
        assertEquals("7,Walk,;", rows("SELECT * FROM playlists"));
        this.db.savePlaylistSongs(walk, new long[]{4, 9, 2});
        assertEquals("7,Walk,4-9-2;", rows("SELECT * FROM playlists"));
        // Removing 9 from "4-9-2" leaves "4-2", with no doubled or trailing separator.
        final String without9 = this.db.removeIdFromList("4-9-2", 9);
        assertEquals("4-2", without9);
        try (SQLiteDatabase write = this.db.getWritableDatabase()) {
            // updatePlaylistSongs stores the given string as is, so appending "-11" yields
            // "4-2-11".
            this.db.updatePlaylistSongs(write, 7, without9 + "-11");
        }
        assertEquals("7,Walk,4-2-11;", rows("SELECT * FROM playlists"));
    }

    @Test
    public void backupSyncCopiesStatusQueuesKeptRowsAndRegistersNewItems() {
        final BackupTrack known = track("/m/a.mp3");
        final BackupTrack fresh = track("/m/new.mp3");
        final ItemList<BackupTrack> local = new ItemList<>();
        local.add(known);
        local.add(fresh);
        try (SQLiteDatabase write = this.db.getWritableDatabase()) {
            // Three rows exist: a.mp3 (status 3, old_path z.mp3), kept.mp3 (deferredstatus 2) and
            // gone.mp3 (deferredstatus 0); only a.mp3 matches a local track.
            write.execSQL("INSERT INTO backup (path, status, deferredstatus, old_path) VALUES ('/m/a.mp3', 3, 0, '/m/z.mp3'), ('/m/kept.mp3', 1, 2, NULL), ('/m/gone.mp3', 1, 0, NULL)");
        }
        // Queueing is checked with backup enabled.
        BackupConfig.backupManager.enabled = true;
        this.db.syncBackupStatus(local);

        assertEquals(3, known.status);
        assertEquals("/m/z.mp3", known.oldPath);
        assertEquals(3, fresh.status);
        assertEquals(1, fresh.deferredStatus);
        // The sync copies status and old path onto the known track and registers new.mp3 with
        // status 3 and deferredstatus 1. gone.mp3 is deleted, while kept.mp3, which is not on the
        // device but has deferredstatus 2, stays.
        assertEquals("/m/a.mp3,3,0;/m/kept.mp3,1,2;/m/new.mp3,3,1;", rows("SELECT path, status, deferredstatus FROM backup ORDER BY path"));
        final Object[] queued = BackupConfig.backupManager.queue.toArray();
        assertEquals(3, queued.length);
        assertEquals(known, queued[0]);
        // The kept row is queued as a track built from its path, between the two local tracks.
        assertEquals("/m/kept.mp3", ((BackupTrack)queued[1]).path);
        assertEquals(fresh, queued[2]);
    }

    @Test
    public void backupEntriesFollowARenameAndAreRewrittenWhole() {
        try (SQLiteDatabase write = this.db.getWritableDatabase()) {
            write.execSQL("INSERT INTO backup (path, status, deferredstatus, old_path) VALUES ('/m/a.mp3', 1, 0, '/m/z.mp3')");
        }
        final BackupTrack renamed = track("/m/b.mp3");
        renamed.oldPath = "/m/a.mp3";
        // Upserting with oldPath a.mp3 replaces that row with b.mp3 at status 3 and keeps its
        // stored old_path z.mp3.
        this.db.upsertBackupEntry(renamed);
        assertEquals("/m/b.mp3,3,0,/m/z.mp3;", rows("SELECT * FROM backup"));

        renamed.status = 1;
        renamed.oldPath = null;
        this.db.updateBackupEntry(renamed);
        // A path with no row is inserted, storing the track's unset status, which shows as -1.
        this.db.updateBackupEntry(track("/m/c.mp3"));
        assertEquals("/m/b.mp3,1,0,null;/m/c.mp3,-1,0,null;", rows("SELECT * FROM backup ORDER BY path"));

        final ItemList<BackupTrack> items = new ItemList<>();
        items.add(track("/m/d.mp3"));
        items.get(0).status = 2;
        items.add(track("/m/e.mp3"));
        // saveBackup rewrites the table whole: d.mp3 with status 2 is written, while e.mp3 with
        // its unset status is not.
        this.db.saveBackup(items);
        assertEquals("/m/d.mp3,2,0;", rows("SELECT path, status, deferredstatus FROM backup"));
        this.db.removeBackupEntry("/m/d.mp3");
        assertEquals("", rows("SELECT * FROM backup"));
    }

    @Test
    public void downloadTablesKeepLinksOfFilesStillThereAndDropTheRest() throws Exception {
        final File dir = this.context.getFilesDir();
        final File first = new File(dir, "one.mp3");
        final File copy = new File(dir, "copy.mp3");
        assertTrue(first.createNewFile() && copy.createNewFile());
        final FeedItem song = new FeedItem(2, "One", null, "https://example.invalid/1");
        song.songId = "s1";
        song.localPath = first.getPath();
        this.db.saveDownloadedSong(song);
        try (SQLiteDatabase write = this.db.getWritableDatabase()) {
            // s2's uri joins a missing path and the existing copy with "+++"; s3 points at a file
            // that does not exist.
            write.execSQL("INSERT INTO dnldsongsfromsrvr3 VALUES ('s2', ?), ('s3', '/gone.mp3')", new Object[]{"/x.mp3+++" + copy.getPath()});
        }
        final ItemList<BackupTrack> local = new ItemList<>();
        local.add(track(first.getPath()));
        local.add(track(copy.getPath()));
        // Cleanup keeps s1 and s2, since s2 has at least one joined path in the local list, and
        // drops s3.
        assertTrue(this.db.cleanUpDownloadTables(local));
        assertEquals("s1,s2;", rows("SELECT group_concat(songid) FROM dnldsongsfromsrvr3 ORDER BY songid"));

        assertTrue(first.delete());
        song.path = first.getPath();
        // With its file deleted, updateTrackLinks sets state 5, clears localPath and removes s1's
        // row.
        this.db.updateTrackLinks(song);
        assertEquals(5, song.state);
        assertNull(song.localPath);
        assertEquals("s2;", rows("SELECT group_concat(songid) FROM dnldsongsfromsrvr3"));
        // Removing an unknown cache key must not bring back or change the download rows.
        this.db.removeCacheEntry("nothing");
        assertFalse(rows("SELECT uri FROM dnldsongsfromsrvr3").contains("one.mp3"));
    }

    @Test
    public void fileChangesReachTheDatabaseThroughTheHelperFoundByName() throws Exception {
        try (SQLiteDatabase write = this.db.getWritableDatabase()) {
            write.execSQL(this.db.createTableStatement("dnldsongsfromsrvr3"));
            write.execSQL("INSERT INTO dnldsongsfromsrvr3 VALUES ('s1', '/m/a.mp3')");
            write.execSQL("INSERT INTO backup (path, status) VALUES ('/m/a.mp3', 1)");
        }
        // The class is loaded by its name and its methods are called reflectively on a new
        // instance, each taking a Context.
        final Class<?> helper = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
        final Object tables = helper.newInstance();
        final BackupTrack copy = track("/m/copy.mp3");
        helper.getDeclaredMethod("addNewPathToDownloadedTable", Context.class, String.class, String.class, BackupTrack.class).invoke(tables, this.context, "/m/a.mp3", copy.path, copy);
        // Adding a copy appends its path to the existing uri after "+++".
        assertEquals("/m/a.mp3+++/m/copy.mp3;", rows("SELECT uri FROM dnldsongsfromsrvr3"));
        final BackupTrack moved = track("/n/a.mp3");
        helper.getDeclaredMethod("changePath", Context.class, String.class, BackupTrack.class).invoke(tables, this.context, "/m/a.mp3", moved);
        // changePath rewrites only the matching part of the joined uri and moves the backup row to
        // the new path with status 3.
        assertEquals("/n/a.mp3+++/m/copy.mp3;", rows("SELECT uri FROM dnldsongsfromsrvr3"));
        assertEquals("/n/a.mp3,3;", rows("SELECT path, status FROM backup"));
        // deleteTrack removes the track's rows from both the backup and download tables.
        helper.getDeclaredMethod("deleteTrack", Context.class, BackupTrack.class).invoke(tables, this.context, moved);
        assertEquals("", rows("SELECT * FROM backup"));
        assertEquals("", rows("SELECT * FROM dnldsongsfromsrvr3"));
    }
}
