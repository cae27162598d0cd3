/*
 * Robolectric tests for the backup screen against two local servers, one in place of Dropbox and
 * one in place of Google Drive, both kept in a temporary folder. startTheApp points the static
 * hooks of DropboxBackup and GoogleDrive at those servers. It also resets the static state the
 * screen reads: the Google sign-in storage, BackupConfig.backupManager, the stored token and
 * AuthActivity.result. This keeps picks, tokens and queues from carrying over between tests, and
 * stopTheServer shuts both servers after each test. The helpers open, signedIn and onDrive reach
 * the screen through the main menu, and backUpRock picks the Rock folder and waits for the
 * backup's toast.
 */
package player.activity;

import android.accounts.Account;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.zz.invenio.carmen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.dropbox.AuthPrefs;
import app.dropbox.backup.BackupConfig;
import app.dropbox.backup.DropboxBackup;
import app.music.db.ItemList;
import app.music.db.MusicDatabase;
import app.player.prefs.Preferences;
import app.player.ui.MediaDeleteTask;
import app.player.ui.model.MediaItem;
import app.ui.select.SelectAdapter;
import dropbox.DropboxServer;
import drive.DriveServer;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.octya.wrcnx.GoogleDrive;

import static mediastore.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest
{
    /**
     * Both servers keep their files under this folder, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();
    private App app;
    private MainActivity main;
    private DropboxServer server;
    private DriveServer drive;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        // Three songs are put on the device: two in the Rock folder and one in Jazz. On the
        // folders page Jazz sorts first, so row 1 is Rock. The tracks page lists Moon, Rain, Sun,
        // so rows 1 and 2 are Rain and Sun.
        Songs.putOnDevice(this.app, "Rock/Rain/Ana/Wet/1", "Rock/Sun/Ana/Wet/1", "Jazz/Moon/Bo/Night/1");
        this.server = new DropboxServer(this.cloud.newFolder("dropbox"));
        // "tok" is the only token the Dropbox server accepts. Clearing this set makes it refuse a
        // stored token.
        this.server.tokens.add("tok");
        DropboxBackup.httpRequestor = this.server.requestor();
        this.drive = new DriveServer(this.cloud.newFolder("drive"));
        this.drive.tokens.add("gtok");
        // The Drive client is sent to the local server with "gtok", the token that server holds.
        GoogleDrive.rootUrl = this.drive.rootUrl();
        GoogleDrive.requestInitializer = DriveServer.initializer("gtok");
        // With the stored Google account cleared, Drive starts signed out unless onDrive saves an
        // account.
        Storage.getInstance(this.app).clear();
        // The host has no Play services: as on a device with Google's fallback sign-in module, the
        // sign-in client works locally (state 3 of its implementation probe).
        final java.lang.reflect.Field implementation = GoogleSignInClient.class.getDeclaredField("zba");
        // The field is static, hence the null target, so the value stays for the rest of the run.
        // Each test sets it again anyway.
        implementation.setAccessible(true);
        implementation.setInt(null, 3);
        // A new BackupConfig drops the picks, queue and free space left by an earlier test. Tests
        // also replace it before reopening the screen to begin from what is stored on disk.
        BackupConfig.backupManager = new BackupConfig();
        // An empty token means signed out. Log out and a refused token both leave "" here as well.
        AuthPrefs.instance.setToken("");
        // With no result set, the Dropbox auth screen gives the backup screen nothing until a test
        // fills AuthActivity.result.
        AuthActivity.result = null;
        this.main = Host.startMainActivity(this.app);
    }

    @After
    public void stopTheServer() {
        this.server.stop();
        this.drive.stop();
    }

    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        // Sign-in, backup, restore and delete results show up only after a wait, so their asserts
        // poll through Host.waitFor instead of checking once.
        Host.waitFor(250, done);
    }

    /** The main screen's options item, then its Backup entry. */
    private ActivityController<PlayerActivity> open() {
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_backup));
        // Unlike the theme screen, the backup screen is started without a request code, so it is
        // taken from getNextStartedActivity.
        final ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(this.main).getNextStartedActivity()).setup().visible();
        idle();
        return screen;
    }

    /** Opened with a stored token: signed in silently. */
    private PlayerActivity signedIn() throws InterruptedException {
        // With the token stored before opening, the screen signs in without the auth screen. The
        // helper returns once the backup reports full sign-in.
        AuthPrefs.instance.setToken("tok");
        final PlayerActivity screen = this.open().get();
        waitFor(screen.backup::isSignInFully);
        return screen;
    }

    private static RecyclerView page(final PlayerActivity screen, final int kind) {
        // false skips the scroll animation. kind is the page index; the tests use 0 for folders
        // and 3 for tracks.
        screen.pager.setCurrentItem(kind, false);
        idle();
        // The list is laid out by hand at 480 by 800 so its rows exist as children and can be
        // clicked.
        return (RecyclerView)layout(screen.pages.pages[kind].list);
    }

    private static View layout(final View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private static String text(final PlayerActivity screen, final int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private void backUpRock(final PlayerActivity screen) throws InterruptedException {
        // The toast is reset so the wait below matches this backup's "Backup done" and not one
        // left by an earlier backup.
        ShadowToast.reset();
        // Tapping a group that is already partly picked clears it. So the Rock row is clicked only
        // when Rain is unpicked, and a second call keeps a pick such as Rain alone.
        if (!screen.selectedTracks.contains(this.app.library.tracks.get(1))) {
            page(screen, 0).getChildAt(1).performClick();
        }
        screen.findViewById(R.id.backup_now).performClick();
        waitFor(() -> "Backup done".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tracksArePickedByGroupByPanelAndOneByOne() {
        final PlayerActivity screen = this.open().get();
        final RecyclerView folders = page(screen, 0);
        assertEquals("Jazz, Rock", screen.pages.pages[0].adapter.items.get(0).data.name + ", " + screen.pages.pages[0].adapter.items.get(1).data.name);
        // Tapping a group row picks every track in it.
        folders.getChildAt(1).performClick();
        assertEquals("[Rain, Sun]", titles(screen.selectedTracks));
        assertEquals("2 selected", text(screen, R.id.selection_count));
        assertEquals(View.VISIBLE, screen.selectionControls.getVisibility());

        // A long click opens the selection panel for Jazz. Its root is laid out so its views hold
        // their text.
        folders.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, screen.panelContainer.getVisibility());
        layout(screen.selectionPanel.root);
        // The panel counts only its own group, so it shows 0 even though both Rock tracks are
        // picked.
        assertEquals(screen.getString(R.string.bl_c_tstaietakrt) + " (0)", screen.selectionPanel.selectedText.getText().toString());
        screen.selectionPanel.root.findViewById(R.id.btn_select).performClick();
        // Select in the panel replaces the whole pick with the group's tracks, Moon alone.
        assertEquals("select all takes the group's tracks alone", "[Moon]", titles(screen.selectedTracks));
        assertEquals(screen.getString(R.string.bl_c_tstaietakrt) + " (1)", screen.selectionPanel.selectedText.getText().toString());
        screen.selectionPanel.root.findViewById(R.id.btn_select).performClick();
        assertEquals("[]", titles(screen.selectedTracks));
        assertEquals("deselecting clears the rows too", screen.getString(R.string.bl_c_tstaietakrt) + " (0)", screen.selectionPanel.selectedText.getText().toString());
        // A third press picks Moon again before the panel closes. The tracks page then shows Moon
        // checked in row 0, and tapping row 1 adds Rain.
        screen.selectionPanel.root.findViewById(R.id.btn_select).performClick();
        screen.selectionPanel.root.findViewById(R.id.btn_home).performClick();
        assertEquals(View.GONE, screen.panelContainer.getVisibility());

        final RecyclerView tracks = page(screen, 3);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertTrue("the tracks page shows the pick", ((SelectAdapter)tracks.getAdapter()).items.get(0).checked);
        tracks.getChildAt(1).performClick();
        assertEquals("[Moon, Rain]", titles(screen.selectedTracks));
        ((TextView)screen.findViewById(R.id.backup_search)).setText("Sun");
        layout(tracks);
        assertEquals(View.VISIBLE, tracks.getChildAt(2).findViewById(R.id.add_to_playlist).getVisibility());
        assertEquals(View.GONE, tracks.getChildAt(1).findViewById(R.id.add_to_playlist).getVisibility());
    }

    @Test
    public void aPartlyPickedGroupIsClearedByATap() {
        final PlayerActivity screen = this.open().get();
        page(screen, 3).getChildAt(1).performClick();
        final RecyclerView folders = page(screen, 0);
        // Picking Rain alone on the tracks page leaves Rock with a count of 1 of its 2 tracks. The
        // first tap then clears Rock and the second picks both tracks.
        assertEquals(1, screen.pages.pages[0].adapter.items.get(1).count);
        folders.getChildAt(1).performClick();
        assertEquals("[]", titles(screen.selectedTracks));
        folders.getChildAt(1).performClick();
        assertEquals("[Rain, Sun]", titles(screen.selectedTracks));
    }

    @Test
    public void signInGoesThroughDropboxsScreenAndIsSilentNextTime() throws Exception {
        final ActivityController<PlayerActivity> controller = this.open();
        final PlayerActivity screen = controller.get();
        screen.findViewById(R.id.backup_sign_in).performClick();
        idle();
        assertEquals(AuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The auth screen's answer is placed where it is read, and pause and resume bring the
        // screen back to read it. ACCESS_SECRET carries the token, which is then stored.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "tok").putExtra("UID", "1");
        controller.pause().resume();
        waitFor(() -> text(screen, R.id.backup_status).contains("user@localhost"));
        assertEquals("tok", AuthPrefs.instance.getToken());
        screen.finish();

        BackupConfig.backupManager = new BackupConfig();
        assertTrue(this.signedIn().backup.isSignInFully());

        BackupConfig.backupManager = new BackupConfig();
        // With the server's tokens cleared, the stored "tok" is refused. The screen clears it to
        // "" and shows the failure toast.
        this.server.tokens.clear();
        final PlayerActivity refused = this.open().get();
        waitFor(() -> "".equals(AuthPrefs.instance.getToken()));
        waitFor(() -> refused.getString(R.string.o_gi_a_nunrmlreodserlcrcoesdt).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.backup.isSignInFully());
    }

    private String backupRows() {
        final StringBuilder rows = new StringBuilder();
        try (android.database.Cursor c = MusicDatabase.getInstance(this.app).getReadableDatabase().rawQuery("SELECT path FROM backup ORDER BY path", null)) {
            while (c.moveToNext()) {
                // Only file names are kept, each followed by a space, so one backed-up Rain reads
                // "Rain.wav ".
                rows.append(new File(c.getString(0)).getName()).append(' ');
            }
        }
        return rows.toString();
    }

    @Test
    public void backingUpOrRestoringFirstLeadsToSignIn() {
        final PlayerActivity screen = this.open().get();
        page(screen, 0).getChildAt(1).performClick();
        for (final int action : new int[]{R.id.backup_now, R.id.backup_restore}) {
            // Signed out, both backup and restore start the auth screen instead of acting, so the
            // backup table stays empty and no toast appears.
            screen.findViewById(action).performClick();
            idle();
            assertEquals(AuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("nothing is marked done", "", this.backupRows());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePicksAreKeptForTheNextStartAndAnUnpickedTrackLosesItsRow() throws Exception {
        PlayerActivity screen = this.signedIn();
        this.backUpRock(screen);
        // Row 2 on the tracks page is Sun. Unpicking it before the second backup leaves only
        // Rain's row in the backup table.
        page(screen, 3).getChildAt(2).performClick();
        this.backUpRock(screen);
        assertEquals("Rain.wav ", this.backupRows());
        screen.finish();

        BackupConfig.backupManager = new BackupConfig();
        // A new main screen and a new BackupConfig make the reopened screen read the picks from
        // storage.
        this.main = Host.startMainActivity(this.app);
        screen = this.open().get();
        assertEquals("[Rain]", titles(screen.selectedTracks));
    }

    @Test
    public void picksAreBackedUpAndStaleCloudFilesGo() throws Exception {
        new File(this.server.root, "Old").mkdirs();
        // A file that no pick covers is put on the server before the backup. The backup is
        // expected to delete it.
        Files.write(new File(this.server.root, "Old/gone.wav").toPath(), new byte[]{1});
        final PlayerActivity screen = this.signedIn();
        this.backUpRock(screen);
        final File rain = new File(this.app.library.folders.get(1).path, "Rain.wav");
        assertArrayEquals(Files.readAllBytes(rain.toPath()), Files.readAllBytes(this.server.find("/Rock/Rain.wav").toPath()));
        assertNotNull(this.server.find("/Rock/Sun.wav"));
        assertNull(this.server.find("/Jazz/Moon.wav"));
        assertNull("a file no pick holds is removed", this.server.find("/Old/gone.wav"));
        assertNotNull(this.server.find("/invenioPreferences"));
        // appInfo on the server holds lastBackupDate as decimal text.
        assertEquals(String.valueOf(screen.backup.lastBackupDate), new String(Files.readAllBytes(this.server.find("/appInfo").toPath())));
        assertEquals(100, ((android.widget.ProgressBar)screen.findViewById(R.id.backup_progress)).getProgress());
        assertTrue(text(screen, R.id.backup_status).contains(", 2 files"));
        final MusicDatabase db = MusicDatabase.getInstance(this.app);
        try (android.database.Cursor rows = db.getReadableDatabase().rawQuery("SELECT path, status, deferredstatus FROM backup ORDER BY path", null)) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            // The rows are sorted by path, so Rain comes first. Both its status and deferredstatus
            // are 0 after the backup.
            assertEquals(rain.getPath() + " 0 0", rows.getString(0) + " " + rows.getInt(1) + " " + rows.getInt(2));
        }
    }

    @Test
    public void theBackedUpFilesAndTheFreeSpaceAreListed() throws Exception {
        final PlayerActivity screen = this.signedIn();
        this.backUpRock(screen);
        screen.findViewById(R.id.backup_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        final AlertDialog list = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals(new File(this.app.library.folders.get(1).path, "Rain.wav").getPath(), String.valueOf(list.getListView().getAdapter().getItem(0)));
        // Free space is the quota minus both tracks, counted as twice Rain's length, minus appInfo
        // and the settings file. For example, a quota of 1000 with Rain at 100, appInfo at 13 and
        // settings at 50 gives 1000 - 200 - 13 - 50 = 737.
        final long free = this.server.quota - this.server.find("/Rock/Rain.wav").length() * 2 - this.server.find("/appInfo").length() - this.server.find("/invenioPreferences").length();
        assertEquals(free, BackupConfig.backupManager.freeSpace);
        assertTrue(text(screen, R.id.backup_status).contains(android.text.format.Formatter.formatFileSize(screen, free)));
    }

    @Test
    public void aRestoreBringsBackTheFilesAndTheSettings() throws Exception {
        // The background id is 5 at backup time and 7 just before the restore. Getting 5 back
        // shows that the settings file is restored too.
        Preferences.getInstance().setBackgroundImageId(5);
        final PlayerActivity screen = this.signedIn();
        this.backUpRock(screen);
        final File rain = new File(this.app.library.folders.get(1).path, "Rain.wav");
        final byte[] bytes = Files.readAllBytes(rain.toPath());
        // The whole Rock folder is removed, so the restore has to recreate the folder as well as
        // the files.
        assertTrue("the whole folder goes", rain.delete() && new File(rain.getParentFile(), "Sun.wav").delete() && rain.getParentFile().delete());
        this.app.getSharedPreferences("settings", 0).edit().putInt("background", 7).commit();
        screen.findViewById(R.id.backup_restore).performClick();
        waitFor(() -> "Restore done".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(bytes, Files.readAllBytes(rain.toPath()));
        assertEquals(5, this.app.getSharedPreferences("settings", 0).getInt("background", 0));
        assertEquals("2/3", text(screen, R.id.selection_count));
    }

    @Test
    public void aTrackDeletedInTheAppLeavesTheCloud() throws Exception {
        final PlayerActivity screen = this.signedIn();
        this.backUpRock(screen);
        final ItemList<MediaItem> items = new ItemList<>();
        items.add(this.app.library.folders.get(1));
        // Deleting the Rock folder with flag true is expected to remove its tracks from the cloud
        // and from the picks, while appInfo stays.
        new MediaDeleteTask(this.main, items, true).run();
        waitFor(() -> this.server.find("/Rock/Rain.wav") == null && this.server.find("/Rock/Sun.wav") == null);
        assertNotNull(this.server.find("/appInfo"));
        assertTrue("deleted tracks are picked no more", BackupConfig.backupManager.tracks.isEmpty());
    }

    @Test
    public void logOutRevokesTheToken() throws Exception {
        final PlayerActivity screen = this.signedIn();
        screen.findViewById(R.id.backup_log_out).performClick();
        waitFor(() -> !screen.backup.isSignInFully());
        // Log out revokes the token on the server as well as clearing it locally.
        assertTrue(this.server.tokens.isEmpty());
        assertEquals("", AuthPrefs.instance.getToken());
        assertEquals(screen.getString(R.string.xrbdpoo), text(screen, R.id.backup_status));
    }

    /** Switched to Google Drive with an account stored, as Google's sign-in leaves it: signed in silently. */
    private PlayerActivity onDrive() throws InterruptedException {
        // The account is saved the way Google's sign-in leaves it. Tapping the provider icon then
        // switches to Drive, which signs in silently.
        Storage.getInstance(this.app).saveDefaultGoogleSignInAccount(GoogleSignInAccount.fromAccount(new Account("user@localhost", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN);
        final PlayerActivity screen = this.open().get();
        screen.findViewById(R.id.backup_provider_icon).performClick();
        waitFor(screen.backup::isSignInFully);
        return screen;
    }

    private String inFolder(final String name) {
        // Drive files are looked up by name inside the Music_Backup folder. The result is the
        // file's id, or null when there is none.
        return this.drive.find("Music_Backup", name);
    }

    @Test
    public void driveSignsInThroughGooglesScreenAndSilentlyNextTime() throws Exception {
        final PlayerActivity screen = this.open().get();
        screen.findViewById(R.id.backup_provider_icon).performClick();
        assertEquals(screen.getString(R.string.ogielvde_ogr), text(screen, R.id.backup_status));
        screen.findViewById(R.id.backup_sign_in).performClick();
        final ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GoogleDrive.REQUEST_CODE_SIGN_IN, started.requestCode);
        shadowOf(screen).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("user@localhost", "com.google"))));
        waitFor(() -> text(screen, R.id.backup_status).contains("user@localhost"));
        screen.finish();

        BackupConfig.backupManager = new BackupConfig();
        assertTrue(this.onDrive().backup.isSignInFully());
    }

    @Test
    public void picksAreBackedUpToDriveListedRestoredAndDeleted() throws Exception {
        final PlayerActivity screen = this.onDrive();
        this.backUpRock(screen);
        final String rain = this.inFolder("Rain.wav");
        // Each track uploaded to Drive carries its source folder and a backupVersion of "1" in
        // appProperties.
        assertEquals("Rock", this.drive.files.get(rain).getJSONObject("appProperties").getString("folder"));
        assertEquals("1", this.drive.files.get(rain).getJSONObject("appProperties").getString("backupVersion"));
        assertEquals(String.valueOf(screen.backup.lastBackupDate), new String(Files.readAllBytes(this.drive.content(this.inFolder("appInfo")).toPath())));
        assertNotNull(this.inFolder("invenioPreferences"));
        this.backUpRock(screen);
        // A second backup keeps the same file id, so the existing Drive file is updated rather
        // than duplicated.
        assertEquals("a file already there is updated", rain, this.inFolder("Rain.wav"));
        assertEquals("the folder, two tracks, the settings and the summary", 5, this.drive.files.size());

        screen.findViewById(R.id.backup_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("the tracks alone", 2, ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // This is the same sum as for Dropbox, read from the Drive server's stored content.
        final long free = this.drive.quota - this.drive.content(rain).length() * 2 - this.drive.content(this.inFolder("appInfo")).length() - this.drive.content(this.inFolder("invenioPreferences")).length();
        assertEquals(free, BackupConfig.backupManager.freeSpace);

        final File local = new File(this.app.library.folders.get(1).path, "Rain.wav");
        assertTrue(local.delete());
        screen.findViewById(R.id.backup_restore).performClick();
        waitFor(() -> "Restore done".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(this.drive.content(rain).toPath()), Files.readAllBytes(local.toPath()));

        final ItemList<MediaItem> items = new ItemList<>();
        items.add(this.app.library.folders.get(1));
        new MediaDeleteTask(this.main, items, true).run();
        // Deleting the folder in the app removes both tracks from Drive.
        waitFor(() -> this.inFolder("Rain.wav") == null && this.inFolder("Sun.wav") == null);
    }

    @Test
    public void driveLogsOut() throws Exception {
        final PlayerActivity screen = this.onDrive();
        screen.findViewById(R.id.backup_log_out).performClick();
        waitFor(() -> !screen.backup.isSignInFully());
        assertEquals(screen.getString(R.string.ogielvde_ogr), text(screen, R.id.backup_status));
        assertNull(Storage.getInstance(this.app).getSavedDefaultGoogleSignInAccount());
    }

    private static String titles(final ItemList<? extends MediaItem> items) {
        final StringBuilder names = new StringBuilder();
        for (final MediaItem item : items) {
            // Names are joined with ", " inside brackets, so an empty pick reads "[]".
            names.append(names.length() == 0 ? "" : ", ").append(item.name);
        }
        return "[" + names + "]";
    }
}
