package app.music.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.player.model.FeedItem;
import app.player.ui.model.Album;
import app.player.ui.model.Artist;
import app.player.ui.model.Genre;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;

/**
 * The in-memory library: the device's audio files from MediaStore, grouped into albums, artists,
 * genres and folders, and the playlists of the app database and of MediaStore.
 */
public class MediaSource
{
    public final ItemList<BackupTrack> tracks = new ItemList<>();
    public final ItemList<Album> albums = new ItemList<>();
    public final ItemList<Artist> artists = new ItemList<>();
    public final ItemList<Genre> genres = new ItemList<>();
    public final ItemList<MediaItem> folders = new ItemList<>();
    public final ItemList<Playlist> playlists = new ItemList<>();
    public final ArrayList<FeedItem> feedItems = new ArrayList<>();
    public Context context;

    /** Loads (again) every list from MediaStore; a provider that answers nothing leaves them empty. */
    /** A new file joins the tracks: 201 when added, 0 when it was there. */
    public int addTrack(final BackupTrack track) {
        if (this.getTrack(track.path) != null) {
            return 0;
        }
        this.tracks.add(track);
        return 201;
    }

    public void reload(final Context context) {
        this.context = context.getApplicationContext();
        final ItemList<BackupTrack> found = new ItemList<>();
        final HashMap<Long, Album> albumsById = new HashMap<>();
        final HashMap<Long, Artist> artistsById = new HashMap<>();
        final HashMap<Long, Genre> genresById = new HashMap<>();
        final HashMap<String, MediaItem> foldersByPath = new HashMap<>();
        final ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title")) {
            while (c != null && c.moveToNext()) {
                final BackupTrack track = new BackupTrack(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("_data")));
                track.artist = c.getString(c.getColumnIndexOrThrow("artist"));
                track.album = c.getString(c.getColumnIndexOrThrow("album"));
                track.albumId = c.getLong(c.getColumnIndexOrThrow("album_id"));
                track.artistId = c.getLong(c.getColumnIndexOrThrow("artist_id"));
                track.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
                final int genre = c.getColumnIndex("genre_id");
                track.genreId = genre < 0 || c.isNull(genre) ? -1 : c.getLong(genre);
                found.add(track);
                count(albumsById.computeIfAbsent(track.albumId, id -> new Album(id, track.album, track.artist)));
                count(artistsById.computeIfAbsent(track.artistId, id -> new Artist(id, track.artist)));
                if (track.genreId >= 0) {
                    count(genresById.computeIfAbsent(track.genreId, id -> new Genre(id, c.getString(c.getColumnIndexOrThrow("genre")))));
                }
                if (track.path != null) {
                    final String folder = FileUtils.getParentPath(track.path);
                    count(foldersByPath.computeIfAbsent(folder, path -> {
                        // The id follows the path, so a folder keeps its picture across reloads.
                        final MediaItem item = new MediaItem(0, path.hashCode() & 0xffffffffL, FileUtils.getFileName(path, null));
                        item.path = path;
                        return item;
                    }));
                }
            }
        }
        // The app's own playlists, then those only MediaStore holds.
        final ItemList<Playlist> lists = new ItemList<>();
        final java.util.HashSet<String> names = new java.util.HashSet<>();
        final MusicDatabase musicDb = MusicDatabase.getInstance(this.context);
        try (android.database.sqlite.SQLiteDatabase db = musicDb.getReadableDatabase();
             Cursor c = db.query(musicDb.playlistsTableName, new String[]{musicDb.idenColumn, musicDb.nameColumn}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                lists.add(new Playlist(c.getLong(0), c.getString(1)));
                names.add(c.getString(1));
            }
        }
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, "name")) {
            while (c != null && c.moveToNext()) {
                if (names.add(c.getString(c.getColumnIndexOrThrow("name")))) {
                    lists.add(new Playlist(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("name"))));
                }
            }
        }
        replace(this.tracks, found);
        replace(this.albums, albumsById.values());
        replace(this.artists, artistsById.values());
        replace(this.genres, genresById.values());
        replace(this.folders, foldersByPath.values());
        replace(this.playlists, lists);
    }

    private static void count(final MediaItem group) {
        group.count++;
    }

    private static <T extends MediaItem> void replace(final ItemList<T> list, final java.util.Collection<T> items) {
        list.clear();
        list.addAll(items);
        list.sort((a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)));
    }

    /** The tracks of a group item: its own tracks for a folder, album, artist or genre, the stored order for a playlist. */
    public ItemList<Track> getTracks(final MediaItem group, final Object filter) {
        final ItemList<Track> result = new ItemList<>();
        if (group.type == 4) {
            result.addAll(MusicDatabase.getInstance(this.context).getPlaylistSongs(group, null));
            if (result.isEmpty()) {
                final Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", group.id);
                try (Cursor c = this.context.getContentResolver().query(members, null, null, null, "play_order")) {
                    while (c != null && c.moveToNext()) {
                        final Track track = this.getTrack(c.getLong(c.getColumnIndexOrThrow("audio_id")));
                        if (track != null) {
                            result.add(track);
                        }
                    }
                }
            }
            return result;
        }
        if (group.type == 3 || group.type == 5) {
            result.add((Track)group);
            return result;
        }
        for (final BackupTrack track : this.tracks) {
            if ((group.type == 0 && track.path != null && FileUtils.getParentPath(track.path).equals(group.path))
                    || (group.type == 1 && track.albumId == group.id)
                    || (group.type == 2 && track.artistId == group.id)
                    || (group.type == 6 && track.genreId == group.id)) {
                result.add(track);
            }
        }
        return result;
    }

    /** The library track with a MediaStore id, or null. */
    public Track getTrack(final long id) {
        for (final BackupTrack track : this.tracks) {
            if (track.id == id) {
                return track;
            }
        }
        return null;
    }

    /** The library track of a file, or null. */
    public Track getTrack(final String path) {
        for (final BackupTrack track : this.tracks) {
            if (track.path != null && track.path.equals(path)) {
                return track;
            }
        }
        return null;
    }

    /** Each page kind's sort mode. */
    public final android.util.SparseIntArray sortModes = new android.util.SparseIntArray();

    /**
     * Sorts a page's list again by the sort mode, and keeps the page's mode: 2 puts the newest
     * file first, 3 the largest, any other mode sorts by name.
     */
    public void reload(final ItemList<? extends MediaItem> list, final int kind, final int sortMode) {
        this.sortModes.put(kind, sortMode);
        if (sortMode == 2 || sortMode == 3) {
            list.sort(java.util.Comparator.comparingLong((MediaItem item) -> {
                final File file = new File(String.valueOf(item.path));
                return sortMode == 2 ? file.lastModified() : file.length();
            }).reversed());
            return;
        }
        list.sort((a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)));
    }

    /**
     * Deletes an item from the device: the files of its tracks and their MediaStore rows, and a
     * playlist's MediaStore row. The lists follow on the next reload.
     */
    public void delete(final MediaItem item, final ItemList<Track> tracks) {
        final ContentResolver resolver = this.context.getContentResolver();
        for (final Track track : tracks) {
            if (track.path != null) {
                new File(track.path).delete();
            }
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{String.valueOf(track.id)});
        }
        // The app's playlist ids are its own, so its MediaStore copy is found by name.
        if (item.type == 4) {
            resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name=?", new String[]{item.name});
        }
    }

    /** Where an item goes in a list sorted by name (albums, kind 0, or artists, kind 2). */
    public class BinarySearch
    {
        public int find(final MediaItem item, final java.util.ArrayList<? extends MediaItem> list, final int kind) {
            int low = 0;
            int high = list.size();
            while (low < high) {
                final int middle = (low + high) >>> 1;
                if (String.valueOf(list.get(middle).name).compareToIgnoreCase(String.valueOf(item.name)) < 0) {
                    low = middle + 1;
                }
                else {
                    high = middle;
                }
            }
            return low;
        }
    }

    /** The default play queue: every track of the library. */
    public ItemList<Track> queueFor(final Track selected, final Object unused) {
        final ItemList<Track> queue = new ItemList<>(this.tracks.size());
        queue.addAll(this.tracks);
        return queue;
    }
}
