/*
 * Tests GoogleDrive backups against a local DriveServer whose files live in a temporary folder.
 * The setup writes a WAV track into a Rock folder and lets the server accept the token gtok. It
 * points GoogleDrive's static root URL and request initializer at that server, and stores a
 * signed-in Google account so silentSignIn can succeed without a UI. After each test the server
 * stops and the stored account is cleared. The tests check how server errors map to messages and
 * retry flags, which backup versions finishBackup deletes, and how cloud files are matched to
 * local ones.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.octya.wrcnx;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.zz.invenio.carmen.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.dropbox.backup.BackupConfig;
import app.dropbox.backup.CloudBackupBase;
import app.player.ui.track.BackupTrack;
import drive.DriveServer;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest
{
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();
    private DriveServer server;
    private GoogleDrive drive;
    private BackupTrack track;

    @Before
    public void signIn() throws Exception {
        this.track = new BackupTrack(1, "Rain", this.cloud.newFolder("Rock").getPath() + "/Rain.wav");
        Songs.write(new File(this.track.path), 1);
        this.server = new DriveServer(this.cloud.newFolder("drive"));
        this.server.tokens.add("gtok");
        // These fields are static, so every GoogleDrive made in the test talks to the local server
        // with the token it accepts.
        GoogleDrive.rootUrl = this.server.rootUrl();
        GoogleDrive.requestInitializer = DriveServer.initializer("gtok");
        // Saving an account in Play services storage is what lets the silent sign-in below find
        // it.
        Storage.getInstance(App.instance).saveDefaultGoogleSignInAccount(GoogleSignInAccount.fromAccount(new Account("user@localhost", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN);
        final BackupConfig config = new BackupConfig();
        this.drive = new GoogleDrive(Robolectric.buildActivity(Activity.class).setup().get(), config);
        // The config and the drive refer to each other, so the link is set after construction.
        config.backup = this.drive;
        this.drive.silentSignIn();
        assertTrue(this.drive.isSignInFully());
    }

    @After
    public void stopTheServer() {
        this.server.stop();
        Storage.getInstance(App.instance).clear();
    }

    @Test
    public void serverErrorsGiveTheirMessageAndRetry() {
        // A 100-byte quota is smaller than the written track, so the upload fails as
        // storageQuotaExceeded, which is neither retried nor unexpected.
        this.server.quota = 100;
        final CloudBackupBase.BackupResult full = this.drive.saveTrackToCloud(this.track);
        assertEquals("storageQuotaExceeded", full.code);
        assertEquals(App.instance.getString(R.string.orreogce_upnt_rech_sl_daunoo), full.message);
        assertFalse(full.retry || full.unexpected);

        // 1 << 30 is a 1 GiB quota; failNext makes only the next request fail with that reason,
        // and a rate limit is retried.
        this.server.quota = 1L << 30;
        this.server.failNext = "rateLimitExceeded";
        final CloudBackupBase.BackupResult busy = this.drive.saveTrackToCloud(this.track);
        assertEquals("rateLimitExceeded", busy.code);
        assertEquals(App.instance.getString(R.string.neuikuarftcar_bihnodc_pcs_lo_r), busy.message);
        assertTrue(busy.retry);

        this.server.failNext = "dailyLimitExceeded";
        // A daily limit is not retried.
        assertFalse(this.drive.saveTrackToCloud(this.track).retry);

        this.server.stop();
        // With the server stopped the request cannot connect, and the result is the BIC code with
        // retry set.
        final CloudBackupBase.BackupResult offline = this.drive.saveTrackToCloud(this.track);
        assertEquals("BIC", offline.code);
        assertTrue(offline.retry);
    }

    /**
     * Adds an audio file in the folder with id folder; a null version leaves out appProperties, so
     * the file has no backup version or folder tag.
     */
    private void put(final String id, final String name, final String version) throws Exception {
        final JSONObject file = new JSONObject().put("id", id).put("name", name).put("mimeType", "audio/*").put("parents", new JSONArray().put("folder"));
        if (version != null) {
            file.put("appProperties", new JSONObject().put("backupVersion", version).put("folder", "Rock"));
        }
        this.server.files.put(id, file);
    }

    @Test
    public void finishingRemovesOlderBackupVersions() throws Exception {
        this.server.files.put("folder", new JSONObject().put("id", "folder").put("name", "Music_Backup").put("mimeType", "application/vnd.google-apps.folder"));
        this.put("current", "a.wav", "1");
        this.put("newer", "b.wav", "2");
        this.put("older", "c.wav", "0");
        this.put("untagged", "d.wav", null);
        this.put("unreadable", "e.wav", "x");
        this.put("info", "appInfo", null);
        this.put("prefs", "invenioPreferences", null);
        // Versions 1 and 2 and the two named files without tags must stay; version 0, the untagged
        // file and the unreadable version x must be deleted.
        this.drive.finishBackup();
        assertEquals("[folder, current, newer, info, prefs]", this.server.files.keySet().toString());
    }

    @Test
    public void aCloudFileIsTheLocalOneByFolderAndName() {
        // Files match only when both folder and name are equal; a null folder matches nothing.
        assertTrue(this.drive.sameFile("Rock", "a.wav", "Rock", "a.wav"));
        assertFalse(this.drive.sameFile("Jazz", "a.wav", "Rock", "a.wav"));
        assertFalse(this.drive.sameFile(null, "a.wav", "Rock", "a.wav"));
        assertFalse(this.drive.sameFile("Rock", "a.wav", "Rock", "b.wav"));
    }
}
