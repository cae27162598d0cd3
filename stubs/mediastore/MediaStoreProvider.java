/*
 * Serves audio, playlist and playlist-member rows from SQLite through content URIs under the
 * authority "media". UriMatcher maps each URI to a table and, for item and member URIs, to an id
 * taken from the path. Inserts into the audio table fill in missing names, their ids and a WAV
 * duration first, and every insert, update and delete notifies observers of the URI.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Stand-in for the device's MediaStore, not the real one: the host (Robolectric) has no media
 * provider, so the start example and the tests register this one under the authority "media". A
 * small ContentProvider over SQLite serving the audio files (media), playlists and playlist members
 * that the app reads and writes, with MediaStore's column names. Like the device's scanner it fills
 * a file's title, album, artist and genre ids and, for a WAV file, its duration.
 */
public class MediaStoreProvider extends ContentProvider
{
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {null, "audio", "audio", "playlists", "playlists", "members"};

    static {
        URIS.addURI("media", "*/audio/media", 1);
        URIS.addURI("media", "*/audio/media/#", 2);
        URIS.addURI("media", "*/audio/playlists", 3);
        URIS.addURI("media", "*/audio/playlists/#", 4);
        URIS.addURI("media", "*/audio/playlists/#/members", 5);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper gets a null name, so the database lives in memory and every row is lost with
        // the provider, while the device's MediaStore keeps its rows on disk.
        this.helper = new SQLiteOpenHelper(this.getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, album TEXT, genre TEXT, artist_id INTEGER, album_id INTEGER, genre_id INTEGER, duration INTEGER, "
                        + "_size INTEGER, mime_type TEXT, is_music INTEGER, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    /** The table's where clause: a row or a playlist's members, then the caller's selection. */
    private static String where(final Uri uri, final String selection) {
        final int match = URIS.match(uri);
        final String scope = match == 2 || match == 4 ? "_id=?" : match == 5 ? "playlist_id=?" : null;
        if (scope == null) {
            return selection;
        }
        return selection == null ? scope : scope + " AND (" + selection + ")";
    }

    private static String[] args(final Uri uri, final String[] args) {
        final int match = URIS.match(uri);
        if (match != 2 && match != 4 && match != 5) {
            return args;
        }
        final String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = uri.getPathSegments().get(3);
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final Cursor cursor = this.helper.getReadableDatabase().query(TABLES[URIS.match(uri)], projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues given) {
        final int match = URIS.match(uri);
        final SQLiteDatabase db = this.helper.getWritableDatabase();
        final ContentValues values = new ContentValues(given);
        if (match == 1) {
            this.scan(db, values);
        }
        else if (match == 5) {
            final String playlist = uri.getPathSegments().get(3);
            values.put("playlist_id", playlist);
            if (!values.containsKey("play_order")) {
                values.put("play_order", android.database.DatabaseUtils.queryNumEntries(db, "members", "playlist_id=?", new String[]{playlist}));
            }
        }
        final long id = db.insert(TABLES[match], null, values);
        this.getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** What the device's scanner reads from a file: the names it lacks, their ids and a WAV file's duration. */
    private void scan(final SQLiteDatabase db, final ContentValues values) {
        final File file = new File(values.getAsString("_data"));
        final String name = file.getName();
        if (values.get("title") == null) {
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        if (values.get("artist") == null) {
            values.put("artist", "<unknown>");
        }
        if (values.get("album") == null) {
            values.put("album", file.getParentFile() == null ? "" : file.getParentFile().getName());
        }
        values.put("artist_id", idOf(db, "artist", values.getAsString("artist")));
        values.put("album_id", idOf(db, "album", values.getAsString("album")));
        if (values.get("genre") != null) {
            values.put("genre_id", idOf(db, "genre", values.getAsString("genre")));
        }
        // Only WAV files get a duration here, computed from the header's byte rate at offset 28
        // and a fixed 44-byte header; the device's scanner reads the duration of other audio
        // formats too.
        if (values.get("duration") == null && name.toLowerCase().endsWith(".wav")) {
            try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                wav.seek(28);
                final long byteRate = Integer.reverseBytes(wav.readInt()) & 0xffffffffL;
                values.put("duration", (wav.length() - 44) * 1000 / byteRate);
            }
            catch (Exception ex) {
                values.put("duration", 0);
            }
        }
    }

    private static long idOf(final SQLiteDatabase db, final String kind, final String name) {
        final ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put("name", name);
        db.insertWithOnConflict("names", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query("names", new String[]{"_id"}, "kind=? AND name=?", new String[]{kind, name}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int count = this.helper.getWritableDatabase().delete(TABLES[URIS.match(uri)], where(uri, selection), args(uri, selectionArgs));
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final int count = this.helper.getWritableDatabase().update(TABLES[URIS.match(uri)], values, where(uri, selection), args(uri, selectionArgs));
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** An audio file's type, from its name. */
    @Override
    public String getType(final Uri uri) {
        if (URIS.match(uri) != 2) {
            return null;
        }
        try (Cursor c = this.query(uri, new String[]{"_data"}, null, null, null)) {
            return c.moveToFirst() ? java.net.URLConnection.guessContentTypeFromName(c.getString(0)) : null;
        }
    }
}
