/*
 * Robolectric tests for the main screen with three songs on the device. They cover page order and
 * rows, playback from the bottom bar, polling of the bar's position, a missing player service,
 * adding to playlists, the licence check on delete, multi-select, search, sharing and details,
 * removing a row, and the delete worker. The page helper switches the pager and lays out a page's
 * list so its rows can be clicked. chooseFromRowMenu opens a row's popup menu and picks an item,
 * and dialog returns the latest dialog once pending work has run.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import app.dropbox.backup.BackupConfig;
import app.player.AppBase;
import app.player.ui.PlayerControlView;
import com.musicapp.player.main.core.base.LaunchActivity;
import app.music.db.ItemList;
import app.player.ui.MediaDeleteTask;
import app.player.ui.model.Genre;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;
import app.ui.adapter.SelectableAdapter;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.Track;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        // Each song is given as folder, title, artist and album, among other fields, as the
        // asserts read them back. The tracks page sorts them as Evening, Morning, Rain, and the
        // folders page as Download, Music.
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3", "Music/Evening/Ana/Light/2", "Download/Rain/Ben/Weather/4");
        this.main = Host.startMainActivity(this.app);
    }

    private RecyclerView page(final int index) {
        this.main.pager.setCurrentItem(index, false);
        idle();
        // The renderer's list is laid out at 480 by 800 so its rows exist as children for
        // getChildAt.
        final RecyclerView list = this.main.pages.getRenderer(false, index).list;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String rowTitle(final RecyclerView list, final int row) {
        return ((TextView)list.getChildAt(row).findViewById(R.id.upper_text)).getText().toString();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private void chooseFromRowMenu(final RecyclerView list, final int row, final int item) {
        // The row's _settings view opens its popup menu. The menu item is then chosen through the
        // menu's listener.
        list.getChildAt(row).findViewById(R.id._settings).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void thePagesFollowTheTabOrderWithTheirRows() {
        // There are five pages. Page 3 holds the tracks, page 0 the folders with Download first,
        // and page 1 the albums with Light first.
        assertEquals(5, this.main.pages.getCount());
        assertEquals(this.main.getString(R.string.bl_c_tstaietakrt), this.main.pages.getPageTitle(3));
        assertEquals("Download", rowTitle(page(0), 0));
        assertEquals("Light", rowTitle(page(1), 0));
        final RecyclerView tracks = page(3);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Evening", rowTitle(tracks, 0));
    }

    @Test
    public void tappingATrackPlaysItAndTheBarShowsIt() {
        page(3).getChildAt(2).performClick();
        idle();
        assertTrue(this.app.playerService.isPlaying());
        final View bar = this.main.findViewById(R.id.player_holder);
        assertEquals("Rain", ((TextView)bar.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Ben", ((TextView)bar.findViewById(R.id.tvArtist)).getText().toString());
        // Playback follows the tracks page order, so previous from Rain is Morning and next from
        // Morning is Rain again.
        bar.findViewById(R.id.btn_prev).performClick();
        idle();
        assertEquals("Morning", ((TextView)bar.findViewById(R.id.tvTitle)).getText().toString());
        // The play button toggles between pausing and resuming the same track.
        bar.findViewById(R.id.btn_play).performClick();
        assertFalse(this.app.playerService.isPlaying());
        bar.findViewById(R.id.btn_play).performClick();
        idle();
        assertTrue(this.app.playerService.isPlaying());
        assertEquals("Morning", this.app.playerService.getTrack().title);
        bar.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals("Rain", ((TextView)bar.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void theBarPollsThePlayingPositionWhileItIsShown() {
        page(3).getChildAt(2).performClick();
        idle();
        final PlayerControlView bar = this.app.playerView;
        // The handler holds message 22 while the bar is attached. Detaching the bar removes it and
        // reattaching queues it again.
        assertTrue(bar.progressHandler.hasMessages(22));
        this.main.playerHolder.removeAllViews();
        assertFalse("a bar off screen stops polling", bar.progressHandler.hasMessages(22));
        this.main.playerHolder.addView(bar);
        assertTrue(bar.progressHandler.hasMessages(22));
    }

    @Test
    public void withoutThePlayerServiceTheScreenGoesBackToTheStart() {
        final Track rain = this.app.library.tracks.get(2);
        final AppBase.PlayerService service = this.app.playerService;
        this.app.playerService = null;
        try {
            // With no player service, both a track update and a new PlayerControlView are expected
            // to send the app back to LaunchActivity and finish this screen.
            this.main.onTracksUpdated(new MediaItem[]{rain});
            new PlayerControlView(this.app);
            assertEquals(LaunchActivity.class.getName(), shadowOf(this.main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(this.main.isFinishing());
        }
        finally {
            // The service is put back in finally so a failed assert does not leave the app without
            // it.
            this.app.playerService = service;
        }
    }

    @Test
    public void aTrackIsAddedToANewPlaylistFromItsRowMenu() {
        final RecyclerView tracks = page(3);
        chooseFromRowMenu(tracks, 1, R.id.menu_add_to_playlist);
        // The first dialog's positive button leads to the naming dialog. Confirming that with an
        // empty name creates no playlist.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog named = dialog();
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("an empty name makes no playlist", 0, this.app.library.playlists.size());

        chooseFromRowMenu(tracks, 1, R.id.menu_add_to_playlist);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        named = dialog();
        // The name field is found by searching the dialog's view tree for its first EditText.
        findEdit(named.getWindow().getDecorView()).setText("Walk");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Walk", this.app.library.playlists.get(0).name);
        assertEquals("[Morning]", titles(this.app.library.getTracks(this.app.library.playlists.get(0), null)));

        chooseFromRowMenu(tracks, 2, R.id.menu_add_to_playlist);
        // Once a playlist exists, the first dialog lists it. Picking item 0 adds Rain after
        // Morning.
        final ListView picker = dialog().findViewById(R.id.listView);
        shadowOf(picker).performItemClick(0);
        idle();
        assertEquals("[Morning, Rain]", titles(this.app.library.getTracks(this.app.library.playlists.get(0), null)));
    }

    private static EditText findEdit(final View view) {
        // The search is depth-first and returns the first EditText, or null when the tree has
        // none.
        if (view instanceof EditText) {
            return (EditText)view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup)view).getChildCount(); i++) {
            final EditText found = findEdit(((android.view.ViewGroup)view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String titles(final java.util.List<? extends MediaItem> items) {
        final StringBuilder out = new StringBuilder("[");
        for (final MediaItem item : items) {
            // The check compares against 1 because the builder already holds "[", so only later
            // titles get a separator.
            out.append(out.length() > 1 ? ", " : "").append(item.title);
        }
        return out.append(']').toString();
    }

    @Test
    public void deletingNeedsTheLicenceOrAnItemOfTheAppsOwn() throws Exception {
        final RecyclerView tracks = page(3);
        chooseFromRowMenu(tracks, 2, R.id.menu_delete);
        // Without the licence, delete only shows the upgrade message and all three tracks stay.
        assertEquals(this.main.getString(R.string.upgrade_message), ((TextView)dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(3, this.app.library.tracks.size());

        final Track rain = this.app.library.tracks.get(2);
        // After Rain's path is looked up in ItemRegistry under 1L, the same delete goes through,
        // as the asserts below show.
        ItemRegistry.getInstance().find(1L, rain.path);
        chooseFromRowMenu(tracks, 2, R.id.menu_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The loop polls at most 50 times 20 ms, about one second, for the track count to drop
        // from 3.
        for (int i = 0; i < 50 && this.app.library.tracks.size() == 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(new File(rain.path).exists());
        assertEquals(2, this.app.library.tracks.size());
        assertEquals(2, page(3).getAdapter().getItemCount());
        // Removing Download's only track removes the Download folder too.
        assertEquals("[Music]", titles(this.app.library.folders));
    }

    @Test
    public void rowsAreMultiSelectedAndTheBarActsOnThem() {
        final RecyclerView tracks = page(3);
        final View bar = this.main.findViewById(R.id.floating_multiselect_control_view);
        // A long click starts multi-select with one row, and the next tap adds a second row,
        // giving a count of 2.
        tracks.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        tracks.getChildAt(1).performClick();
        assertEquals(this.main.getString(R.string.bl_c_tstaietakrt) + " (2)", ((TextView)bar.findViewById(R.id.multiselect_items_selected)).getText().toString());
        bar.findViewById(R.id.select_all).performClick();
        assertEquals(3, this.main.multiselectState.selection.size());
        bar.findViewById(R.id.add_to_playlist_multichecked_group).performClick();
        assertNotNull(dialog().findViewById(R.id.listView));
        dialog().dismiss();
        bar.findViewById(R.id.popupmenu).performClick();
        final PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.menu_share));
        final Intent send = shadowOf(this.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Sharing after select all sends all three tracks as streams in one ACTION_SEND_MULTIPLE
        // intent.
        assertEquals(3, ((java.util.ArrayList<?>)send.getSerializableExtra(Intent.EXTRA_STREAM)).size());
        bar.findViewById(R.id.close_multiselect).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(this.main.listActions.isSelectionActive());
    }

    @Test
    public void theSearchFiltersThePageOnShow() {
        final RecyclerView tracks = page(3);
        // "RAI" matches Rain only, so the search ignores case.
        this.main.queryListener.onQueryTextChange("RAI");
        assertEquals(1, tracks.getAdapter().getItemCount());
        this.main.queryListener.onQueryTextChange("");
        assertEquals(3, tracks.getAdapter().getItemCount());
    }

    @Test
    public void aTrackIsSharedAsAContentUriAndItsDetailsShow() {
        final RecyclerView tracks = page(3);
        chooseFromRowMenu(tracks, 0, R.id.menu_share);
        final Intent chooser = shadowOf(this.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        // The track is shared through the app's content provider under share/ plus the file name,
        // not as a file path.
        assertEquals("content://com.zz.invenio.carmen.provider/share/Evening.wav", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        chooseFromRowMenu(tracks, 0, R.id.file_details);
        assertTrue(((TextView)dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Evening\n"));
    }

    @Test
    public void aRowRemovedFromAPageIsRemovedOnce() {
        final RecyclerView folders = page(0);
        final SelectableAdapter adapter = (SelectableAdapter)folders.getAdapter();
        // handleChange gets the first folder, Download, together with the change values the test
        // sends. Afterwards the library and the adapter each hold exactly one folder, Music.
        adapter.handleChange(this.app.library.folders.get(0), -11, 2000, "test");
        assertEquals("[Music]", titles(this.app.library.folders));
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void theDeleteWorkerHandlesEachKindOfItem() {
        final Playlist walk = this.main.createPlaylist("Walk");
        final ItemList<MediaItem> items = new ItemList<>();
        // Album 0 is Light, whose two songs are deleted. The empty playlist and a genre that
        // matches no song are in the same list.
        items.add(this.app.library.albums.get(0));
        items.add(walk);
        items.add(new Genre(9, "None"));
        BackupConfig.backupManager = new BackupConfig();
        new MediaDeleteTask(this.main, items, true).run();
        idle();
        assertEquals("the album's two songs are gone", "[Rain]", titles(this.app.library.tracks));
        assertEquals(0, this.app.library.playlists.size());
        // Two entries are queued for the backup, one for each deleted song, and the first has a
        // deferredStatus of 2.
        assertEquals(2, BackupConfig.backupManager.queue.size());
        assertEquals(2, BackupConfig.backupManager.queue.peek().deferredStatus);
    }
}
