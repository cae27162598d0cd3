/*
 * Stores the music app's data in one SQLite file. It keeps playlists as dash-joined track id lists
 * and a backup table that tracks each path's status, deferred status and old path. There are also
 * a cache-restore id table, a search history table, and download tables, one per source type, that
 * map a song id to one or more file paths joined by "+++". Every public method takes its own
 * handle from the overridden getters and closes it before returning, except the helpers that
 * receive a caller's handle. Playlist reads resolve ids against App.instance.library, while backup
 * and download methods keep the rows in step with the in-memory BackupTrack and FeedItem objects
 * and with BackupConfig.backupManager.
 */
package app.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import f.a.a.a.a.a.u.captcha.CaptchaHandlerRegistry;
import app.dropbox.backup.BackupConfig;
import app.player.model.FeedItem;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;
import app.ui.adapter.UiHost;

import java.io.File;
import java.util.ArrayList;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Each public method is self-contained: it opens a handle, runs its queries, and releases the
 * handle, so callers never hold the database across calls.
 */
public class MusicDatabase extends SQLiteOpenHelper {

    /**
     * Set lazily by getInstance and reused for the life of the process.
     */
    public static MusicDatabase instance;

    public String audioIdColumn = "songid";
    public String uriColumn = "uri";
    /**
     * A download table's name is this prefix followed by a source type number, for example type 5
     * gives "dnldsongsfromsrvr5"; updateTrackLinks finds these tables by searching for this
     * prefix.
     */
    public String tablePrefix = "dnldsongsfromsrvr";
    public String emptyString = "";
    /**
     * Separator between ids in a playlist's audio list: the ids 4, 9 and 12 are stored as
     * "4-9-12".
     */
    public String comma = "-";
    public String playlistsTableName = "playlists";
    public String idenColumn = "id";
    public String nameColumn = "name";
    public String audioColumn = "audioidlist";
    public String backupTableName = "backup";
    public String pathColumn = "path";
    public String statusColumn = "status";
    public String deferredStatusColumn = "deferredstatus";
    public String oldPathColumn = "old_path";
    public String cacheRestoreTableName = "cacherestore";
    public String cacheRestoreIdColumn = "id";

    public String searchHistoryTableName = "srchhistory";
    public String searchTextColumn = "search";

    public String dataType = "text";
    public String intType = "integer";
    /**
     * Separator inside the CREATE statements below, not between stored values.
     */
    public String camma = ", ";
    /**
     * The id column has no primary key or unique constraint, so savePlaylistSongs keeps one row
     * per playlist by updating first and inserting only when nothing matched.
     */
    public String createPLTable = "CREATE TABLE IF NOT EXISTS " + playlistsTableName + " (" +
            idenColumn + " " + intType + camma +
            nameColumn + " " + dataType + camma + audioColumn + " " + dataType + " )";


    /**
     * Backup rows are keyed by path; deferredstatus falls back to 0 when an insert omits it, as
     * saveBackup's inserts do.
     */
    public String createBackupDbTable = "CREATE TABLE IF NOT EXISTS " + backupTableName + " (" +
            pathColumn + " primary key" + camma + statusColumn + " " + intType + camma +
            deferredStatusColumn + " " + intType + " DEFAULT 0 " + camma +
            oldPathColumn + " " + dataType + " )";

    public String createCacheRestoreTable = "CREATE TABLE IF NOT EXISTS " + cacheRestoreTableName + " (" +
            cacheRestoreIdColumn + " " + dataType + " primary key )";


    /**
     * Created on the first call and shared afterwards. Each method closes the database when done,
     * which gives back the reference that its get took: another thread's database stays open.
     */
    public static MusicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabase(context);
        }
        return instance;
    }

    public MusicDatabase(Context context) {
        // The database file is "musicplayerdb" at schema version 11; onUpgrade runs when a device
        // holds a lower version.
        super(context, "musicplayerdb", null, 11);

    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        final SQLiteDatabase db = super.getWritableDatabase();
        // SQLiteDatabase.close() releases one reference and shuts the connection at zero, so this
        // extra reference lets callers close freely while the helper's own reference keeps the
        // connection open.
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        final SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Writes the playlist's id, name and joined ids, for example {4, 9, 12} becomes "4-9-12",
     * while a null or empty array stores "". It updates by id and inserts only when the update hit
     * no row.
     */
    public void savePlaylistSongs(Playlist playlist, long[] songIds) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        // The id is narrowed to int for storage, but the where argument below uses the full long
        // value.
        cv.put(idenColumn, (int) playlist.id);
        cv.put(nameColumn, playlist.name);
        String audioIds = emptyString;

        if (songIds == null || songIds.length == 0)
            cv.put(audioColumn, audioIds);
        else {
            StringBuilder stringBuilder = new StringBuilder(emptyString);

            for (int i = 0; i < songIds.length; i++) {

                if (i == 0) {
                    stringBuilder.append(songIds[i]);
                } else {
                    stringBuilder.append(comma);
                    stringBuilder.append(songIds[i]);
                }
            }
            cv.put(audioColumn, stringBuilder.toString());
        }

        String wc = idenColumn + "=?";
        String[] whereArgs = new String[]{String.valueOf(playlist.id)};

        // update returns the number of rows changed, so 0 means the playlist has no row yet.
        int ret = db.update(playlistsTableName, cv, wc, whereArgs);

        if (ret == 0) {
            db.insert(playlistsTableName, null, cv);
        }
        db.close();


    }

    /**
     * Splits on "-", copies every id other than id into an array one slot shorter, and rejoins.
     * For example "4-9-12" with id 9 gives "4-12". The list must hold id exactly once, since the
     * array is sized for a single removal.
     */
    public final String removeIdFromList(String idList, long id) {
        String[] ids = idList.split(comma);
        String[] newIds = new String[ids.length - 1];
        int j = 0;
        for (String idValue : ids) {
            long idToCompare = Long.parseLong(idValue);
            if (idToCompare != id) {
                newIds[j] = idValue;
                j++;
            }
        }

        StringBuilder stringBuilder = new StringBuilder(emptyString);
        for (int i = 0; i < newIds.length; i++) {

            if (i == 0) {
                stringBuilder.append(newIds[i]);
            } else {
                stringBuilder.append(comma);
                stringBuilder.append(newIds[i]);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * For example type 5 maps to "dnldsongsfromsrvr5", and types 2 and 3 both map to
     * "dnldsongsfromsrvr3".
     */
    public final String getTableNameFromCaptchaType(int captcha) {
        // type 2 shares the table of type 3
        return tablePrefix + ((captcha == 2) ? 3 : captcha);
    }

    /**
     * Both songid and uri are text columns with no key, so the same song can appear in several
     * rows.
     */
    public final String createTableStatement(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                audioIdColumn + " " + dataType + camma + uriColumn + " " + dataType + " )";
    }

    /**
     * Reads the playlist row, splits its ids, and collects matching library tracks in list order.
     * When a host is given, it posts one UI update per match. Any exception is printed and the
     * tracks found so far are returned.
     */
    public ItemList<Track> getPlaylistSongs(MediaItem playlist, UiHost host) {

        ItemList<Track> songList = new ItemList<>();

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(playlistsTableName, null,
                    idenColumn + " = "
                            + String.valueOf(playlist.id),
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String idLineColumn = cursor.getString(cursor.getColumnIndex(audioColumn));
                // An empty stored list splits to a single "", which the length check below skips.
                String[] audioIds = idLineColumn.split(comma);

                MediaSource library = App.instance.library;

                for (String audioId : audioIds) {
                    // Every id is compared with every library track, so a track listed twice in
                    // the playlist is added twice.
                    for (Track track : library.tracks) {
                        if (audioId.length() > 0 && (Long.parseLong(audioId) == track.id)) {
                            songList.add(track);
                            if (host != null) {
                                host.activity.runOnUiThread(new UiHost.UiUpdateTask(host, track));
                            }
                        }

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        return songList;
    }

    /**
     * Reconciles each backup row with the items. A matched item takes the row's status, deferred
     * status and old path, and it goes to the backup manager when deferred or at status 3.
     * Unmatched rows are reported by path when deferred status is 2 and deleted otherwise. When
     * backup is on, items with no row are then queued.
     */
    public void syncBackupStatus(ItemList<BackupTrack> items) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(backupTableName, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                String path = cursor.getString(cursor.getColumnIndex(pathColumn));
                int status = cursor.getInt(cursor.getColumnIndex(statusColumn));
                int deferredStatus = cursor.getInt(cursor.getColumnIndex(deferredStatusColumn));
                String oldPath = cursor.getString(cursor.getColumnIndex(oldPathColumn));

                // Matching is by exact path and stops at the first item with that path.
                boolean isExistOnLocal = false;
                for (BackupTrack item : items) {
                    if (item.path.equals(path)) {
                        item.status = status;
                        item.deferredStatus = deferredStatus;
                        item.oldPath = oldPath;
                        if (deferredStatus > 0) {
                            BackupConfig.backupManager.updateBackupTrack(item, -1, null, false);
                        } else if (status == 3) {
                            BackupConfig.backupManager.updateBackupTrack(item, -1, null, false);
                        }


                        isExistOnLocal = true;
                        break;
                    }
                }

                if (!isExistOnLocal) {

                    if (deferredStatus == 2) {
                        // No item exists for this path, so the manager gets a null item with the
                        // deferred status and path instead.
                        BackupConfig.backupManager.updateBackupTrack(null, deferredStatus, path, false);
                    } else {
                        //No matching item, remove entry from local database.
                        String where = pathColumn + "=?";
                        String[] whereArgs = new String[]{path};
                        db.delete(backupTableName, where, whereArgs);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();

            // This block sits inside the moveToFirst branch, so with an empty backup table no item
            // is inserted or queued here.
            if (BackupConfig.backupManager.isEnabled()) {
                for (BackupTrack item : items) {
                    // Items still at -1 were not touched by any row above; they are stored as
                    // status 3 with deferred status 1 and handed to the manager.
                    if (item.status == -1) {
                        item.status = 3;
                        item.deferredStatus = 1;

                        ContentValues cv = new ContentValues();
                        cv.put(pathColumn, item.path);
                        cv.put(statusColumn, item.status);
                        cv.put(deferredStatusColumn, item.deferredStatus);
                        cv.putNull(oldPathColumn);

                        try {
                            // An insert failure is printed so the item is still passed to the
                            // manager.
                            db.insert(backupTableName, null, cv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        BackupConfig.backupManager.updateBackupTrack(item, -1, null, false);

                    }
                }


            }
        }
        // Covers the path where the query returned no rows and the loop's own close never ran.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        db.close();
    }

    /**
     * Looks up the name in sqlite_master; any row means the table exists. Query errors are printed
     * and reported as false.
     */
    public final boolean tableExists(SQLiteDatabase db, String tableName) {

        Cursor cursor = null;
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            cursor = db.rawQuery(query, new String[]{tableName});
            return (cursor != null)
                    && (cursor.getCount() > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * First reads the current handler's download table and collects every uri cell whose paths
     * include none of the given tracks' paths. It then deletes those rows, matching on the whole
     * cell text. It returns false for a locked or corrupt database and true otherwise, including
     * after other exceptions.
     */
    public boolean cleanUpDownloadTables(ItemList<BackupTrack> backupTrackList) {
        SQLiteDatabase db = null;
        //cursor will traves uri lines
        Cursor cursor = null;

        try {
            ArrayList<String> toDeleteFromDb = new ArrayList<>();

            db = getReadableDatabase();
            String dbTableName;
            try {
                db.beginTransaction();

                // The table comes from the active captcha handler's type, not from the tracks, so
                // only that one download table is cleaned.
                dbTableName = getTableNameFromCaptchaType(
                        CaptchaHandlerRegistry.getInstance().getCurrentHandler().getType());

                if (tableExists(db, dbTableName)) {
                    try {
                        cursor = db.query(dbTableName, null, null, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int uriColIndex = cursor.getColumnIndex(uriColumn);

                            while (!cursor.isAfterLast()) {

                                String uri = cursor.getString(uriColIndex);

                                boolean fileNotFound = true;
                                // A cell may hold several paths joined by "+++"; the row stays
                                // while one of them is a library file.
                                for (BackupTrack backupTrack : backupTrackList) {
                                    // For example "/a.mp3+++/b.mp3" stays when any track has path
                                    // "/b.mp3", and it is collected only when neither part
                                    // matches.
                                    if (java.util.Arrays.asList(uri.split("\\+\\+\\+")).contains(backupTrack.getPath())) {
                                        fileNotFound = false;
                                        break;
                                    }
                                }

                                if (fileNotFound) {
                                    toDeleteFromDb.add(uri);
                                }

                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            } finally {
                // This transaction only reads, so marking it successful in finally commits nothing
                // whether or not the block threw.
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // Skipping the second transaction when nothing was collected avoids taking the write
            // handle at all.
            if (toDeleteFromDb.size() > 0) {
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    for (String uri : toDeleteFromDb) {
                        // Each delete matches the exact cell text collected above, so every row
                        // holding that text is removed.
                        db.delete(dbTableName, uriColumn + "=?", new String[]{uri});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }


        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            return false;
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (db != null)
                db.close();
        }
        return true;
    }

    /**
     * Opens a transaction, lists every table whose name contains the prefix, then removes the
     * track's path from those tables within the same transaction. It commits only if the rewriting
     * finishes without throwing.
     */
    public void updateTrackLinks(MediaItem track) {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        //cursor which will contain all the table names
        Cursor cursor = null;

        ArrayList<String> downloadTables = new ArrayList<>();
        try {

            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tableName = cursor.getString(cursor.getColumnIndex("name"));
                    if (tableName.contains(tablePrefix)) {
                        downloadTables.add(tableName);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        try {

            if (downloadTables.size() > 0) {

                // Types 3 and 5 are single tracks and are cast directly, while any other item is
                // expanded into its tracks by the library.
                if (track.type == 3 || track.type == 5) {
                    replaceTrackPathInTables(db, (Track) track, downloadTables);

                } else {
                    for (Track item : App.instance.library.getTracks(track, null)) {
                        replaceTrackPathInTables(db, item, downloadTables);
                    }
                }

            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

    }


    /**
     * A failed delete is printed, and the handle is closed either way.
     */
    public void removeCacheEntry(String id) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.delete(cacheRestoreTableName, cacheRestoreIdColumn + "=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Removes the row for this exact path; a path with no row deletes nothing.
     */
    public void removeBackupEntry(String path) {
        SQLiteDatabase db = getWritableDatabase();

        String where = pathColumn + "=?";
        String[] whereArgs = new String[]{path};
        db.delete(backupTableName, where, whereArgs);
        db.close();
    }

    /**
     * In each table, handles the first row whose uri contains the removed path. It keeps the row's
     * other paths that still exist on disk, updates the row by song id, or deletes it when none
     * remain. For example "/a/x.mp3+++/b/x.mp3" with "/a/x.mp3" removed and "/b/x.mp3" present
     * becomes "/b/x.mp3".
     */
    public final void replaceTrackPathInTables(SQLiteDatabase db, Track removedTrack, ArrayList<String> downloadTables) {
        // Holds the last surviving path across all tables; null means no copy remains anywhere.
        String pathToUse = null;
        for (String table : downloadTables) {
            String wc = uriColumn + " LIKE ?";
            String[] paths = new String[]{"%" + removedTrack.path + "%"};

            Cursor cursor = db.query(table, null, wc, paths, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                String audioId = cursor.getString(cursor.getColumnIndex(audioIdColumn));
                String intact_paths = cursor.getString(cursor.getColumnIndex(uriColumn));
                String[] allFiles = intact_paths.split("\\+\\+\\+");
                StringBuilder filesToStore = new StringBuilder();
                for (String pathToCheck : allFiles) {
                    if (!pathToCheck.equals(removedTrack.getPath())) {
                        File file = new File(pathToCheck);
                        if (file.exists()) {
                            // The separator goes only between kept paths, so no cell starts or
                            // ends with "+++".
                            if (filesToStore.length() > 0) {
                                filesToStore.append("+++");
                            }
                            filesToStore.append(pathToCheck);
                            pathToUse = pathToCheck;
                        }
                    }
                }

                if (filesToStore.length() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(uriColumn, filesToStore.toString());

                    String whereClause = audioIdColumn + "=?";
                    String[] whereArgs = new String[]{audioId};

                    db.update(table, cv, whereClause, whereArgs);

                } else {
                    String whereClause = audioIdColumn + "=?";
                    String[] whereArgs = new String[]{audioId};

                    // With no surviving file the row would point nowhere, so it is removed.
                    db.delete(table, whereClause, whereArgs);
                }
            }
            if (cursor != null) cursor.close();


        }

        // A type 5 track is itself a feed item: it switches to the surviving path, or with none it
        // loses its local path and gets state 5.
        if (removedTrack.type == 5) {
            FeedItem item = ((FeedItem) removedTrack);
            if (pathToUse == null) {
                item.state = 5;
                item.localPath = null;
            } else {
                item.localPath = pathToUse;
            }

        } else if (removedTrack.type == 3) {
            //update the feed item that points to the removed path
            ArrayList<FeedItem> feedItems = App.instance.library.feedItems;
            if (feedItems != null && feedItems.size() > 0) {
                for (FeedItem feedItem : feedItems) {
                    // Only the first feed item whose local path equals the removed path is
                    // changed, because of the break below.
                    if (feedItem.localPath != null && feedItem.localPath.equals(removedTrack.path)) {
                        if (pathToUse != null) {
                            feedItem.localPath = pathToUse;
                        } else {
                            feedItem.localPath = null;
                            feedItem.state = 5;
                        }
                        break;
                    }

                }
            }
        }

    }

    /**
     * Replaces the whole backup table with one row per item whose status is not -1. Only path and
     * status are written, so deferred status resets to 0 and old path to null. A null list returns
     * before the database is opened.
     */
    public void saveBackup(ItemList<BackupTrack> items) {

        if (items == null) return;

        SQLiteDatabase db = getWritableDatabase();

        // Clearing first means rows for paths absent from items are dropped.
        db.execSQL("delete from " + backupTableName);

        for (BackupTrack item : items) {
            if (item.status != -1) {
                ContentValues cv = new ContentValues();
                cv.put(pathColumn, item.path);
                cv.put(statusColumn, item.status);

                db.insert(backupTableName, null, cv);
            }
        }
        db.close();
    }

    /**
     * Inside one transaction, creates the download table for the track's source type if it is
     * missing, then adds a row linking the song id to its local path. Each call adds a new row,
     * even for a song already stored.
     */
    public void saveDownloadedSong(FeedItem track) {

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {

            String dbTableName = getTableNameFromCaptchaType(track.sourceType);

            //check if table exists
            if (!tableExists(db, dbTableName)) {
                String createTableStatement = createTableStatement(dbTableName);
                db.execSQL(createTableStatement);
            }

            ContentValues cv = new ContentValues();

            cv.put(audioIdColumn, track.songId);
            // A null localPath is stored as the text "null".
            cv.put(uriColumn, String.valueOf(track.localPath));

            db.insert(dbTableName, null, cv);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }


    }


    /**
     * Runs only when the database file is first created, making all four base tables; download
     * tables are created on demand by saveDownloadedSong.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //create playlits, backup tables,resotre tables etc
        db.execSQL(createPLTable);

        db.execSQL(createBackupDbTable);
        db.execSQL(createCacheRestoreTable);

        // The search history id autoincrements, so every saved search gets a new id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + searchHistoryTableName + " (id INTEGER PRIMARY KEY   AUTOINCREMENT" + camma +
                searchTextColumn + " " + dataType + " )");
    }

    /**
     * Any upgrade that ends at version 11 re-runs every CREATE statement. IF NOT EXISTS leaves
     * existing tables and their columns unchanged, so only missing tables are added. Other target
     * versions do nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            if (newVersion == 11) {
                db.execSQL(createBackupDbTable);
                db.execSQL(createCacheRestoreTable);

                db.execSQL("CREATE TABLE IF NOT EXISTS " + searchHistoryTableName + " (id INTEGER PRIMARY KEY   AUTOINCREMENT" + camma +
                        searchTextColumn + " " + dataType + " )");
                db.execSQL(createPLTable);
            }
        }
    }


    /**
     * Finds the stored row under the track's old path when set, else its path, and merges it into
     * the track. It writes the result under the current path and deletes the row left at the old
     * key. Errors are printed and the handle still closes.
     */
    public void upsertBackupEntry(BackupTrack track) {
        SQLiteDatabase db = getWritableDatabase();

        try {

            String select = "SELECT * FROM " + backupTableName + " WHERE " + pathColumn + " =?";
            String[] parameters = new String[]{track.oldPath != null ? track.oldPath : track.path};
            Cursor c = db.rawQuery(select, parameters);

            int deferredStatus = track.deferredStatus;
            String oldLocalPath = track.oldPath;
            if (c != null && c.moveToFirst()) {
                // existing entry found, merge its data with the track
                deferredStatus = c.getInt(c.getColumnIndex(deferredStatusColumn));
                oldLocalPath = c.getString(c.getColumnIndex(oldPathColumn));

                track.status = 3;
                // The higher deferred status wins, but a track's 1 always overrides. For example,
                // stored 2 with track 1 stores 1, stored 0 with track 2 stores 2, and stored 2
                // with track 0 stores 2 and copies it to the track.
                if (track.deferredStatus > deferredStatus || track.deferredStatus == 1) {
                    deferredStatus = track.deferredStatus;
                } else {
                    track.deferredStatus = deferredStatus;
                }

                // A non-empty stored old path is kept and copied onto the track; otherwise the
                // track's own value is used.
                if (oldLocalPath == null || oldLocalPath.isEmpty()) {
                    oldLocalPath = track.oldPath;
                } else {
                    track.oldPath = oldLocalPath;
                }
            }
            if (c != null) c.close();

            ContentValues cv = new ContentValues();
            cv.put(pathColumn, track.path);
            cv.put(statusColumn, track.status);
            cv.put(deferredStatusColumn, deferredStatus);
            cv.put(oldPathColumn, oldLocalPath);

            // update returns a count of rows; when it is 0 the path has no row yet, so one is
            // inserted.
            long res = db.update(backupTableName, cv, pathColumn + "=?", new String[]{track.path});
            if (res <= 0) {
                db.insert(backupTableName, null, cv);
            }

            //delete the entry found under the old path, if it was not the new path
            if (!parameters[0].equals(track.path)) {
                db.delete(backupTableName, pathColumn + "=?", new String[]{parameters[0]});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Updates the status, deferred status and old path of the row at item.path, storing an
     * explicit null for a missing old path. When no row matched, the path is added to the values
     * and a new row is inserted.
     */
    public void updateBackupEntry(BackupTrack item) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(statusColumn, item.status);
        cv.put(deferredStatusColumn, item.deferredStatus);
        if (item.oldPath == null) {
            cv.putNull(oldPathColumn);
        } else {
            cv.put(oldPathColumn, item.oldPath);
        }

        String wc = pathColumn + "=?";
        String[] whereArgs = new String[]{item.path};

        long res = db.update(backupTableName, cv, wc, whereArgs);
        if (res == 0) {
            cv.put(pathColumn, item.path);
            db.insert(backupTableName, null, cv);
        }

        db.close();

    }

    /**
     * Sets the id list of an existing playlist using the caller's handle, which it neither opens
     * nor closes. When no row has this id, nothing is written.
     */
    public final void updatePlaylistSongs(SQLiteDatabase db, long id, String audioIds) {
        ContentValues cv = new ContentValues();
        cv.put(audioColumn, audioIds);
        db.update(playlistsTableName, cv, idenColumn + " = " + String.valueOf(id), null);
    }

}
