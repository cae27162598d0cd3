/*
 * Tests DropboxBackup against a DropboxServer kept in a temporary folder, with one song put on the
 * device and loaded into the library before each test. Setup sends the backup's HTTP calls to that
 * server, stores the token "tok" in AuthPrefs and signs in silently, so each test starts fully
 * signed in. The server is stopped after each test. The tests check how upload failures are
 * classified, what finishing a backup deletes from the cloud, and how cloud folder names map to
 * local folders.
 */
package app.dropbox.backup;

import android.os.Environment;

import com.zz.invenio.carmen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.dropbox.AuthPrefs;
import app.player.ui.track.BackupTrack;
import dropbox.DropboxServer;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest
{
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();
    private DropboxServer server;
    private DropboxBackup backup;
    private File song;

    @Before
    public void signIn() throws Exception {
        Songs.putOnDevice(App.instance, "Rock/Rain/Ana/Wet/1");
        App.instance.library.reload(App.instance);
        // The song's path is read from the reloaded library, so later checks compare against
        // wherever the device put the song rather than a fixed path.
        this.song = new File(App.instance.library.tracks.get(0).path);
        this.server = new DropboxServer(this.cloud.newFolder("dropbox"));
        this.server.tokens.add("tok");
        DropboxBackup.httpRequestor = this.server.requestor();
        final BackupConfig config = new BackupConfig();
        this.backup = new DropboxBackup(config);
        // The config gets its backup after construction, so the backup and the config refer to
        // each other before sign-in.
        config.backup = this.backup;
        AuthPrefs.instance.setToken("tok");
        this.backup.silentSignIn();
        assertTrue(this.backup.isSignInFully());
    }

    @After
    public void stopTheServer() {
        this.server.stop();
    }

    /**
     * Writes a two-byte file at the given path under the server's root, making parent folders as
     * needed, so it shows up as existing cloud content.
     */
    private void put(final String path) throws Exception {
        final File file = new File(this.server.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2});
    }

    @Test
    public void failuresAreToldApartByKind() {
        final BackupTrack track = new BackupTrack(1, "Rain", this.song.getPath());
        // With a quota of 100, the server refuses the upload for lack of space. That result is
        // neither retried nor marked unexpected.
        this.server.quota = 100;
        final CloudBackupBase.BackupResult full = this.backup.saveTrackToCloud(track);
        assertEquals("insufficient_space", full.code);
        assertEquals(App.instance.getString(R.string.orreogce_upnt_rech_sl_daunoo), full.message);
        assertFalse(full.retry || full.unexpected);

        // With no token accepted, the server refuses the credentials, and the backup clears its
        // stored token to the empty string.
        this.server.tokens.clear();
        final CloudBackupBase.BackupResult refused = this.backup.saveTrackToCloud(track);
        assertEquals("INVCRED", refused.code);
        assertEquals("", AuthPrefs.instance.getToken());

        // A stopped server can't be reached: the upload is marked for retry, and a restore reports
        // the same code.
        this.server.stop();
        final CloudBackupBase.BackupResult offline = this.backup.saveTrackToCloud(track);
        assertEquals("BIC", offline.code);
        assertEquals(App.instance.getString(R.string.nooonecn_cnti), offline.message);
        assertTrue(offline.retry);
        assertEquals("a restore whose list can't be read says so", "BIC", this.backup.restoreData().code);
    }

    @Test
    public void finishingKeepsThePicksTheConfiguredFoldersAndTheAppsFiles() throws Exception {
        // Rock/Gone.wav is the only file that is none of these: the picked track, a file in the
        // configured Jazz folder, or one of the two app files. So it alone is expected to be
        // deleted.
        for (final String path : new String[]{"Rock/Rain.wav", "Rock/Gone.wav", "Jazz/Kept.wav", "appInfo", "invenioPreferences"}) {
            this.put(path);
        }
        this.backup.listener.tracks.add(new BackupTrack(1, "Rain", this.song.getPath()));
        final BackupConfig.ConfigFolder jazz = new BackupConfig.ConfigFolder();
        // The folder's last segment, Jazz, matches the cloud folder /Jazz, whose file is expected
        // to stay.
        jazz.folder = new File("/storage/Music/Jazz");
        this.backup.listener.configFolders.add(jazz);
        this.backup.finishBackup();
        assertNull(this.server.find("/Rock/Gone.wav"));
        for (final String path : new String[]{"/Rock/Rain.wav", "/Jazz/Kept.wav", "/appInfo", "/invenioPreferences"}) {
            assertNotNull(path, this.server.find(path));
        }
    }

    @Test
    public void cloudFoldersMapToLocalFolders() {
        assertEquals("Rock", this.backup.getParentFromFile("/storage/Music/Rock/a.mp3"));
        final String rock = this.song.getParent() + File.separator;
        assertEquals(rock, this.backup.getPathForTempFile("/Rock/"));
        // "/Rock/" and "rock" both map to the folder that holds the song, with a trailing
        // separator. So case and surrounding slashes don't matter in the match.
        assertEquals(rock, this.backup.getPathForTempFile("rock"));
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // A name with no local match falls back to a folder of that name under the public Music
        // directory.
        assertEquals(new File(music, "Pop").getPath() + File.separator, this.backup.getPathForTempFile("/Pop/"));
        // The root names no folder, so null comes back.
        assertNull("a file at the cloud's root", this.backup.getPathForTempFile("/"));
        assertEquals(music.getPath() + File.separator, this.backup.getDefaultPathForTempFile());
    }
}
