/*
 * Robolectric tests for MediaSource, the library the app builds from MediaStore when it starts.
 * deviceWithSongs puts three songs on the device from path strings and inserts a fourth row,
 * "Storm.wav" with the genre "Jazz", directly. It then launches LaunchActivity, which loads
 * app.library. The tests check how tracks are grouped into artists, albums, folders and genres,
 * how tracks are looked up per group, that folder ids survive a reload, and that playlist order
 * stored in MusicDatabase wins over MediaStore member order.
 */
package app.music.db;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.musicapp.player.main.core.base.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;
import app.player.ui.model.Track;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest
{
    private MediaSource library;

    @Before
    public void deviceWithSongs() throws Exception {
        final App app = App.instance;
        // The assertions below read each string as folder, title, artist, album and a number:
        // "Evening" gets artist Ana, album Light, folder Music, and its "2" shows up as duration
        // 2000.
        Songs.putOnDevice(app, "Music/Morning/Ana/Light/3", "Music/Evening/Ana/Light/2", "Download/Rain/Ben/Weather/1");
        final ContentValues song = new ContentValues();
        song.put("_data", app.getExternalFilesDir(null) + "/Music/Storm.wav");
        song.put("genre", "Jazz");
        // Writes a real file at the inserted path so the row points at an existing song.
        Songs.write(new java.io.File(song.getAsString("_data")), 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        // Launching LaunchActivity is what fills app.library, so it must run after every insert
        // above.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        this.library = app.library;
    }

    /**
     * Reduces any media list to its titles so order can be compared as one string.
     */
    private static ArrayList<String> titles(final ArrayList<? extends MediaItem> items) {
        final ArrayList<String> titles = new ArrayList<>();
        for (final MediaItem item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void theAppStartLoadsTheDeviceSongsGrouped() {
        // Tracks come sorted by title; Storm's title comes from its file name because its row has
        // no title.
        assertEquals("[Evening, Morning, Rain, Storm]", titles(this.library.tracks).toString());
        assertEquals(2000, this.library.tracks.get(0).duration);
        // "<unknown>" sorts first and belongs to Storm, whose row has no artist.
        assertEquals("[<unknown>, Ana, Ben]", titles(this.library.artists).toString());
        // Storm's album shows as "Music", its folder's name.
        assertEquals("[Light, Music, Weather]", titles(this.library.albums).toString());
        // Album Light counts two tracks, Morning and Evening.
        assertEquals(2, this.library.albums.get(0).count);
        assertEquals("[Download, Music]", titles(this.library.folders).toString());
        assertEquals("[Jazz]", titles(this.library.genres).toString());

        assertEquals("[Evening, Morning]", titles(this.library.getTracks(this.library.albums.get(0), null)).toString());
        assertEquals("[Evening, Morning]", titles(this.library.getTracks(this.library.artists.get(1), null)).toString());
        // The Music folder also holds Storm, which sits directly under it.
        assertEquals("[Evening, Morning, Storm]", titles(this.library.getTracks(this.library.folders.get(1), null)).toString());
        assertEquals("[Storm]", titles(this.library.getTracks(this.library.genres.get(0), null)).toString());
        final Track rain = this.library.tracks.get(2);
        assertSame(rain, this.library.getTrack(rain.path));
        assertNull(this.library.getTrack("/nowhere.wav"));
        // A null group gives a queue of all four tracks.
        assertEquals(4, this.library.queueFor(null, null).size());
    }

    @Test
    public void aFolderKeepsItsIdWhenAFolderFoundBeforeItJoins() {
        // The Download folder's id is taken while it is still first in the list.
        final long download = this.library.folders.get(0).id;
        final ContentValues song = new ContentValues();
        song.put("_data", App.instance.getExternalFilesDir(null) + "/Alpha/Aria.wav");
        song.put("title", "Aria");
        App.instance.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        this.library.reload(App.instance);
        // "Alpha" sorts ahead, so Download moves from index 0 to 1, yet it keeps its earlier id.
        assertEquals("[Alpha, Download, Music]", titles(this.library.folders).toString());
        assertEquals(download, this.library.folders.get(1).id);
    }

    @Test
    public void playlistsKeepTheStoredOrderOverMediaStoreOrder() {
        final App app = App.instance;
        final ContentValues list = new ContentValues();
        list.put("name", "Walk");
        final Uri uri = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list);
        final long id = Long.parseLong(uri.getLastPathSegment());
        // Adds Evening (index 0) and Rain (index 2) as members, in that order.
        for (final Track track : new Track[]{this.library.tracks.get(0), this.library.tracks.get(2)}) {
            final ContentValues member = new ContentValues();
            member.put("audio_id", track.id);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        this.library.reload(app);
        final Playlist walk = this.library.playlists.get(0);
        assertEquals("Walk", walk.name);
        assertEquals("[Evening, Rain]", titles(this.library.getTracks(walk, null)).toString());

        // Saves Rain before Morning in the database; the next lookup follows this order without
        // any reload.
        MusicDatabase.getInstance(app).savePlaylistSongs(walk, new long[]{this.library.tracks.get(2).id, this.library.tracks.get(1).id});
        assertEquals("[Rain, Morning]", titles(this.library.getTracks(walk, null)).toString());
    }
}
