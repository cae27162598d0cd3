/*
 * Covers the screen that lists one group's tracks, opened from an album or playlist row on the
 * main screen, along with how playlists are kept in MediaStore and the app database. Setup puts
 * three generated songs on the device and starts the main activity. As the tests use them, page 1
 * lists albums, 2 artists, 3 tracks and 4 playlists. open taps a group row and builds the screen
 * from the intent started for a result, and rows reads each laid-out row's upper_text to compare
 * order. Image picks, settings requests and results back to the main activity are answered by
 * hand.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.xziaj;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.music.db.MusicDatabase;
import app.player.prefs.Preferences;
import app.player.ui.track.BackupTrack;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.Playlist;
import app.player.ui.model.MediaItem;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntityActivityTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3", "Music/Evening/Ana/Light/2", "Download/Rain/Ben/Weather/4");
        this.main = Host.startMainActivity(this.app);
    }

    private static RecyclerView laidOut(final RecyclerView list) {
        // Rows exist only after a measure and layout pass, which Robolectric does not run on its
        // own.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private RecyclerView page(final int index) {
        this.main.pager.setCurrentItem(index, false);
        idle();
        return laidOut(this.main.pages.getRenderer(false, index).list);
    }

    /** Taps a group's row on the main screen and follows it to its screen. */
    private EntityActivity open(final int page, final int row) {
        page(page).getChildAt(row).performClick();
        // A group row starts its screen for a result, so the screen is built from that intent and
        // the main activity can later take its result.
        final Intent intent = shadowOf(this.main).getNextStartedActivityForResult().intent;
        final EntityActivity entity = Robolectric.buildActivity(EntityActivity.class, intent).setup().visible().get();
        idle();
        laidOut(entity.listView);
        return entity;
    }

    private static String rows(final RecyclerView list) {
        laidOut(list);
        final StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only bound children are read. At 800 pixels high, every row of these small lists
            // fits.
            out.append(i > 0 ? ", " : "").append(((TextView)list.getChildAt(i).findViewById(R.id.upper_text)).getText());
        }
        return out.append(']').toString();
    }

    @Test
    public void aGroupOpensWithItsTracksAndMarksThePlayingOne() {
        // Row 0 of the albums page is Light, which holds Evening and Morning.
        final EntityActivity album = open(1, 0);
        assertEquals("Light", ((CollapsingToolbarLayout)album.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("[Evening, Morning]", rows(album.listView));
        // Tapping Morning plays it, and the adapter marks index 1 as current.
        album.listView.getChildAt(1).performClick();
        idle();
        assertTrue(this.app.playerService.isPlaying());
        assertEquals("Morning", this.app.playerService.getTrack().title);
        assertEquals(1, album.adapter.currentIndex);
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private static void chooseFromRowMenu(final RecyclerView list, final int row, final int item) {
        laidOut(list).getChildAt(row).findViewById(R.id._settings).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void theListIsFilteredAndSorted() {
        final EntityActivity album = open(1, 0);
        // Typing filters the list without regard to case.
        album.queryListener.onQueryTextChange("MOR");
        assertEquals("[Morning]", rows(album.listView));
        album.queryListener.onQueryTextChange("");
        // With no active network, submitting a query only shows a toast and leaves the list whole.
        shadowOf(album.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        album.queryListener.onQueryTextSubmit("eve");
        assertEquals("without a network a search is not sent", album.getString(R.string.nooonecn_cnti), ShadowToast.getTextOfLatestToast());
        assertEquals("[Evening, Morning]", rows(album.listView));

        // The options item opens a single-choice sort dialog. Item 2 with OK puts the larger file
        // first. The dialog reopens with item 2 checked, and cancel discards the new pick.
        shadowOf(album).clickMenuItem(R.id.action_servmenu);
        AlertDialog sort = dialog();
        shadowOf(sort.getListView()).performItemClick(2);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("the largest file first", "[Morning, Evening]", rows(album.listView));
        shadowOf(album).clickMenuItem(R.id.action_servmenu);
        sort = dialog();
        assertEquals(2, sort.getListView().getCheckedItemPosition());
        shadowOf(sort.getListView()).performItemClick(0);
        sort.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancel keeps the order", "[Morning, Evening]", rows(album.listView));
    }

    private Playlist walk() {
        // Tracks 0, 2 and 1 are Evening, Rain and Morning, so the playlist holds them in that
        // order.
        final Playlist walk = this.main.createPlaylist("Walk");
        for (final int track : new int[]{0, 2, 1}) {
            this.main.addAudioToPlaylist(this.app.library.tracks.get(track), walk);
        }
        return walk;
    }

    private int members(final Playlist playlist) {
        // Counts the playlist's member rows in MediaStore rather than in the app's own lists.
        try (Cursor c = this.app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void tracksAreMovedAndRemovedInAPlaylist() {
        final Playlist walk = walk();
        final EntityActivity playlist = open(4, 0);
        assertEquals("[Evening, Rain, Morning]", rows(playlist.listView));
        final RecyclerView list = playlist.listView;
        // onMove is called directly with the holders at 0 and 1. This swaps Evening and Rain, and
        // the library order follows at once.
        playlist.new DragCallback(playlist.adapter).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertEquals("[Rain, Evening, Morning]", titles(this.app.library.getTracks(walk, null)));

        // Row 0 is Rain after the move. Removing it updates the screen, the library and
        // MediaStore.
        chooseFromRowMenu(list, 0, R.id.menu_remove_from_playlist);
        assertEquals("[Evening, Morning]", rows(list));
        assertEquals("[Evening, Morning]", titles(this.app.library.getTracks(walk, null)));
        assertEquals(2, members(walk));

        // A long click starts multi-select with Morning checked, and the group button removes
        // every checked row.
        laidOut(list).getChildAt(1).performLongClick();
        playlist.findViewById(R.id.remove_from_playlist_multichecked_group).performClick();
        idle();
        assertEquals("[Evening]", rows(list));
        assertEquals(1, members(walk));
    }

    @Test
    public void aNewPlaylistIsMediaStoresOwnAndADownloadedSongLeavesItThere() {
        final Playlist walk = this.main.createPlaylist("Walk");
        // The created playlist's id is the _id of its MediaStore row.
        try (Cursor c = this.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name=?", new String[]{"Walk"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getLong(0), walk.id);
        }
        // A downloaded song joins the library under the id its file was registered with.
        final String path = this.app.library.tracks.get(2).path;
        final BackupTrack rain = new BackupTrack(ItemRegistry.getInstance().find(new File(path).lastModified(), path), "Rain", path);
        // Adding and then removing the track moves MediaStore's member count from 1 to 0.
        this.main.addAudioToPlaylist(rain, walk);
        assertEquals(1, members(walk));
        this.main.removeTrackFromPlaylist(rain, walk);
        assertEquals(0, members(walk));
    }

    @Test
    public void theTiledBackgroundShowsWhenChosen() {
        // The preference is restored in finally, so a failed assertion does not leave the tiled
        // background for later tests.
        Preferences.getInstance().setBackgroundImageId(R.drawable.repeat_background);
        try {
            final EntityActivity album = open(1, 0);
            assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView)album.findViewById(R.id.background_image)).getScaleType());
        }
        finally {
            Preferences.getInstance().setBackgroundImageId(-2);
        }
    }

    @Test
    public void aTrackAddedToAnotherPlaylistStaysInTheList() {
        walk();
        // Run is created second, so it is playlists index 1 and the dialog's row 1.
        this.main.createPlaylist("Run");
        final EntityActivity playlist = open(4, 0);
        chooseFromRowMenu(playlist.listView, 0, R.id.menu_add_to_playlist);
        shadowOf((ListView)dialog().findViewById(R.id.listView)).performItemClick(1);
        idle();
        assertEquals("[Evening]", titles(this.app.library.getTracks(this.app.library.playlists.get(1), null)));
        // Adding a track to another playlist leaves this list and the library's track count as
        // they were.
        assertEquals("[Evening, Rain, Morning]", rows(playlist.listView));
        assertEquals(3, this.app.library.tracks.size());
    }

    private static String titles(final java.util.List<? extends MediaItem> items) {
        final StringBuilder out = new StringBuilder("[");
        for (final MediaItem item : items) {
            // Any length past 1 means a title has already been added after "[", so a separator is
            // needed.
            out.append(out.length() > 1 ? ", " : "").append(item.title);
        }
        return out.append(']').toString();
    }

    /** Answers the image pick as the host's picker would, with a picture file. */
    private static void pick(final Activity host) throws Exception {
        // The pick must use request code 147 and ACTION_GET_CONTENT. It is answered with a 4x4 PNG
        // as a file URI.
        final ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(147, asked.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        final File image = new File(host.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private void waitFor(final File file) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, for a file written in the background.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(file.exists());
    }

    @Test
    public void anItemTakesAPickedImage() throws Exception {
        final EntityActivity album = open(1, 0);
        album.findViewById(R.id.upload_image_button_content).performClick();
        pick(album);
        waitFor(new File(this.app.getFilesDir(), "pictures/1-" + album.entry.id + ".png"));
        assertEquals(-4, shadowOf(album).getResultCode());

        final MediaItem artist = this.app.library.artists.get(0);
        // The artist's row menu on the main screen starts the same pick from the main activity.
        chooseFromRowMenu(page(2), 0, R.id.menu_change_image);
        pick(this.main);
        waitFor(new File(this.app.getFilesDir(), "pictures/2-" + artist.id + ".png"));
    }

    /**
     * The host's dialog exposes its edit view as dialog.view and its AlertDialog as dialog.dialog.
     */
    private static void rename(final BaseActivity host, final String name) {
        ((EditText)host.dialog.view).setText(name);
        host.dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPlaylistAndAFileAreRenamed() throws Exception {
        walk();
        chooseFromRowMenu(page(4), 0, R.id.menu_rename);
        // An empty name is ignored, so the playlist keeps its old name.
        rename(this.main, "");
        assertEquals("an empty name changes nothing", "Walk", this.app.library.playlists.get(0).name);
        chooseFromRowMenu(page(4), 0, R.id.menu_rename);
        rename(this.main, "Run");
        assertEquals("[Run]", rows(page(4)));
        final MusicDatabase db = MusicDatabase.getInstance(this.app);
        // The new name must reach both the app database and MediaStore.
        try (SQLiteDatabase read = db.getReadableDatabase(); Cursor c = read.query(db.playlistsTableName, new String[]{db.nameColumn}, null, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Run", c.getString(0));
        }
        try (Cursor c = this.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"name"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("Run", c.getString(0));
        }

        final EntityActivity album = open(1, 0);
        final File evening = new File(this.app.library.tracks.get(0).path);
        ItemRegistry.getInstance().find(1L, evening.getPath());
        chooseFromRowMenu(album.listView, 0, R.id.menu_rename);
        rename(album, "Dusk");
        // Renaming a track renames its file and keeps the .wav extension.
        assertFalse(evening.exists());
        assertTrue(new File(evening.getParentFile(), "Dusk.wav").exists());
        assertEquals("[Dusk, Morning]", rows(album.listView));
        // The album's result is passed back against the intent the main activity started, so the
        // tracks page reloads and shows Dusk.
        shadowOf(this.main).receiveResult(shadowOf(this.main).getNextStartedActivityForResult().intent, shadowOf(album).getResultCode(), null);
        idle();
        assertEquals("Dusk", ((TextView)page(3).getChildAt(0).findViewById(R.id.upper_text)).getText().toString());
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceTheAppMayWriteSettings() {
        final EntityActivity album = open(1, 0);
        final Uri morning = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.app.library.tracks.get(1).id);
        // With the WRITE_SETTINGS app op errored, entry 2 of the assign list sends the user to the
        // write-settings screen for this package, with request code 234.
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(album.listView, 1, R.id.menu_assign_to);
        shadowOf(dialog().getListView()).performItemClick(2);
        final ShadowActivity.IntentForResult asked = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + this.app.getPackageName() + " 234", asked.intent.getAction() + " " + asked.intent.getData() + " " + asked.requestCode);
        // A result that comes back while the op is still denied shows the denial toast and sets no
        // alarm tone.
        shadowOf(album).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(album.getString(R.string.settings_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(album, RingtoneManager.TYPE_ALARM));
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, even a cancelled result applies the alarm tone, so it is the
        // permission that is checked, not the result code.
        shadowOf(album).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(morning, RingtoneManager.getActualDefaultRingtoneUri(album, RingtoneManager.TYPE_ALARM));

        chooseFromRowMenu(album.listView, 1, R.id.menu_assign_to);
        // With the permission granted, entry 0 sets the ringtone at once.
        shadowOf(dialog().getListView()).performItemClick(0);
        assertEquals(morning, RingtoneManager.getActualDefaultRingtoneUri(album, RingtoneManager.TYPE_RINGTONE));
    }
}
