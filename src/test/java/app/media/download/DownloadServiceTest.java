/*
 * Robolectric tests that drive the download service end to end against local servers. setUp opens
 * the main activity and starts a media host that serves the app's external "host" folder. It also
 * starts a crawler server and a catalogue server whose item pages lead back to that host, stores
 * the download folder under "d_path", and registers plenty of free space. A test writes bytes to
 * the host and hands a FeedItem to DownloadService.download; startService then builds the service
 * from the start intent the app queued, and the test polls the item's state or error message.
 * tearDown destroys the service only if one was built, then stops all three servers.
 */
package app.media.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.zz.invenio.carmen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import app.media.crawl.CrawlerResolver;
import app.media.crawl.LoaderManager;
import app.music.db.MusicDatabase;
import app.net.fetch.ApiFetcher;
import app.net.fetch.OnlineSearchActivity;
import app.net.fetch.OnlineSearchActivityTest;
import app.player.license.LicenseManager;
import app.player.model.FeedItem;
import app.player.util.FeatureFlags;
import app.player.util.StorageManager;
import catalogue.CatalogueServer;
import crawler.CrawlerServer;
import f.a.a.a.a.a.u.captcha.CaptchaHandlerRegistry;
import media.MediaHost;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
    private App app;
    private MainActivity main;
    private MediaHost media;
    private CrawlerServer crawler;
    private CatalogueServer catalogue;
    /**
     * Stored under the "d_path" key in setUp; finished files are expected here unless a test
     * removes that key.
     */
    private File downloads;
    /**
     * Stays null until startService runs, which is why tearDown checks it before destroying.
     */
    private ServiceController<DownloadService> service;

    /** The crawler stand-in, with the crawler settings pointing at it. */
    public static CrawlerServer startCrawler() throws Exception {
        final CrawlerResolver.CrawlerKeys keys = new CrawlerResolver.CrawlerKeys();
        // The server is built with the same JSON keys the resolver reads, so its replies have the
        // shape the app parses.
        final CrawlerServer crawler = new CrawlerServer(keys.jsonRootKey, keys.jsonUrlKey, keys.jsonStateKey, keys.jsonFormatsKey, keys.urlKey);
        // These writes go into the static LoaderManager.config, so every crawl made after this in
        // the process goes to this server.
        LoaderManager.config.crawlerEndpoint = crawler.endpoint();
        LoaderManager.config.crawlerJobPrefix = crawler.jobPrefix();
        return crawler;
    }

    /** A file of random bytes on the media host. */
    public static byte[] song(final File folder, final String name, final int size) throws Exception {
        final byte[] data = new byte[size];
        // Seeding with the size makes the content a function of the size alone. For example, two
        // calls with 70000 write identical bytes, so a test's own copy and download()'s rewrite of
        // the same file agree.
        new Random(size).nextBytes(data);
        // Creates the folder on first use; an existing folder is left as it is.
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), data);
        return data;
    }

    @Before
    public void setUp() throws Exception {
        this.app = App.instance;
        this.main = Host.startMainActivity(this.app);
        // The host serves this folder, and song() and download() write into the same path, so a
        // file written here can be reached under the host's "media/" address.
        final File hosted = new File(this.app.getExternalFilesDir(null), "host");
        this.media = new MediaHost(hosted);
        this.crawler = startCrawler();
        final ApiFetcher fetcher = new ApiFetcher();
        CaptchaHandlerRegistry.getInstance().currentHandler = fetcher;
        // Item pages point at the media host's "page/" path, so results found in the catalogue
        // resolve to files this test wrote.
        this.catalogue = OnlineSearchActivityTest.startCatalogue(fetcher, OnlineSearchActivityTest.songs(), this.media.url() + "page/");
        this.downloads = new File(this.app.getExternalFilesDir(null), "Downloads/new");
        // commit() writes synchronously, so the path is in the store before any download reads it.
        LicenseManager.getInstance().store.edit().putString("d_path", this.downloads.getPath()).commit();
        // Registers ample free space for the primary path so the space check passes; the
        // failure-report test re-registers tiny numbers to make it fail.
        ShadowStatFs.registerStats(StorageManager.getInstance().getPrimaryPath(false), 1000000, 1000000, 1000000);
    }

    @After
    public void tearDown() {
        if (this.service != null) {
            this.service.destroy();
        }
        this.media.stop();
        this.crawler.stop();
        this.catalogue.stop();
    }

    /** Starts the download service the app asked for. */
    private void startService() throws InterruptedException {
        // getNextStartedService consumes the queued intent, so each call needs a start request
        // that has not been taken yet.
        Host.waitFor(300, () -> shadowOf(this.app).peekNextStartedService() != null);
        final Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate and startCommand(0, 1) delivers the intent with flags 0 and start
        // id 1.
        this.service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private FeedItem download(final String name, final int size) throws Exception {
        // The size is also the random seed, so a test that called song() with the same name and
        // size first sees its bytes unchanged.
        song(new File(this.app.getExternalFilesDir(null), "host"), name, size);
        // Source type 3 matches what catalogue results carry, and the page address points at the
        // media host.
        final FeedItem item = new FeedItem(3, name, "", this.media.url() + "page/" + name);
        // Sets the direct media address on the item before it is handed to the service.
        item.url = this.media.url() + "media/" + name;
        DownloadService.download(this.app, item);
        // Only the first download in a test builds the service; later calls reuse it and leave
        // their start intents unconsumed.
        if (this.service == null) {
            this.startService();
        }
        return item;
    }

    /**
     * Formats the same message the app shows, e.g. failure(301) holds 301, so tests can compare it
     * with errorMessage.
     */
    private String failure(final int code) {
        return this.app.getString(R.string.download_failed, code);
    }

    @Test
    public void aTappedResultIsResolvedDownloadedAndRecorded() throws Exception {
        final byte[] data = song(new File(this.app.getExternalFilesDir(null), "host"), "song7.wav", 64000);
        // Opens the server menu and picks the online search entry, the same path a user takes to
        // reach OnlineSearchActivity.
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_online_search));
        final OnlineSearchActivity search = Robolectric.buildActivity(OnlineSearchActivity.class, shadowOf(this.main).getNextStartedActivity()).setup().visible().get();
        search.search("Song 7");
        Host.waitFor(250, () -> search.results.size() == 1);
        final FeedItem item = search.results.get(0);
        final ListView list = search.findViewById(R.id.search_results);
        // Tapping the single result is what queues the download request picked up by startService.
        shadowOf(list).performItemClick(0);
        this.startService();
        Host.waitFor(500, () -> item.state == 2);

        // The item's url was rewritten from the catalogue's page address to the host's media
        // address during resolution.
        assertEquals(this.media.url() + "media/song7.wav", item.url);
        // The file name comes from the result's title plus ".webm", not from the hosted
        // "song7.wav".
        final File file = new File(this.downloads, "Song 7.webm");
        assertEquals(file.getPath(), item.localPath);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        try (SQLiteDatabase db = MusicDatabase.getInstance(this.app).getReadableDatabase();
             Cursor row = db.rawQuery("SELECT count(*) FROM dnldsongsfromsrvr3 WHERE uri = ?", new String[]{file.getPath()})) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        assertNotNull(this.app.library.getTrack(file.getPath()));
        assertTrue(this.app.library.feedItems.contains(item));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // Progress for the item's id must have reached 100 on the search screen that started it.
        assertEquals(100, (int) search.progress.get(item.id));

        // Idling the main looper runs the posted notification updates before the notification is
        // read by the item's id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Notification done = shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) item.id);
        assertEquals(this.app.getString(R.string.download_done), shadowOf(done).getContentText());
        final Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(file.getPath(), open.getData().getPath());
    }

    @Test
    public void aDroppedConnectionIsResumedWhereTheFileStopped() throws Exception {
        // The host drops the connection after 30000 of the 70000 bytes, so the byte-for-byte match
        // holds only if the worker resumes from where the file stopped.
        this.media.cutAfter = 30000;
        final byte[] data = song(new File(this.app.getExternalFilesDir(null), "host"), "cut.wav", 70000);
        final FeedItem item = this.download("cut.wav", 70000);
        Host.waitFor(500, () -> item.state == 2);
        assertArrayEquals(data, Files.readAllBytes(new File(item.localPath).toPath()));
    }

    @Test
    public void anUnexpectedEndOfStreamIsResumedWhereTheFileStopped() throws Exception {
        // The host pauses after 20000 bytes until release(), which gives the test time to swap the
        // worker's stream.
        this.media.holdAfter = 20000;
        final byte[] data = song(new File(this.app.getExternalFilesDir(null), "host"), "broken.wav", 70000);
        final FeedItem item = this.download("broken.wav", 70000);
        // Waits until the worker holding this item has read exactly the 20000 bytes sent before
        // the pause.
        Host.waitFor(300, () -> Arrays.stream(DownloadManager.instance.workers).anyMatch(worker -> worker.currentTrack == item && worker.totalRead == 20000));
        // The host's HTTP stack ends a cut stream with -1; Android's throws this, as the test does.
        for (final DownloadManager.DownloadWorker worker : DownloadManager.instance.workers) {
            if (worker.currentTrack == item) {
                // Every read now throws, so the worker's next read fails mid-file and it must
                // reopen the transfer at byte 20000 once the host continues.
                worker.input = new BufferedInputStream(new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("unexpected end of stream");
                    }
                });
            }
        }
        this.media.release();
        Host.waitFor(500, () -> item.state == 2);
        assertArrayEquals(data, Files.readAllBytes(new File(item.localPath).toPath()));
    }

    @Test
    public void aStoppedDownloadLeavesNoFile() throws Exception {
        this.media.holdAfter = 20000;
        // A 90000-byte file held at 20000 bytes keeps the download running (state 1) long enough
        // to stop it.
        final FeedItem item = this.download("slow.wav", 90000);
        Host.waitFor(300, () -> item.state == 1);
        DownloadService.stop(item);
        this.media.release();
        Host.waitFor(300, () -> item.state == 0);
        // Neither the ".webm" name nor the plain name may remain after stopping.
        assertFalse(new File(this.downloads, "slow.wav.webm").exists());
        assertEquals(-1, Arrays.asList(this.downloads.list()).indexOf("slow.wav"));

        // Run again on each worker in turn, the one that stopped it among them.
        for (int run = 0; run < DownloadManager.instance.workers.length; run++) {
            // Puts the item back to 0, the state the stop left it in, before each new request.
            item.state = 0;
            DownloadService.download(this.app, item);
            Host.waitFor(300, () -> item.state == 2);
        }
        // After the reruns the finished file exists under the plain name "slow.wav".
        assertTrue(new File(this.downloads, "slow.wav").exists());
    }

    @Test
    public void withNoFolderChosenADownloadGoesToThePublicDownloadFolder() throws Exception {
        // With the key removed, the file is expected in the public Downloads directory under its
        // plain name.
        LicenseManager.getInstance().store.edit().remove("d_path").commit();
        final FeedItem item = this.download("first.wav", 40000);
        Host.waitFor(500, () -> item.state == 2);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "first.wav").getPath(), item.localPath);
        assertTrue(new File(item.localPath).exists());
    }

    @Test
    public void tooSmallNoNetworkAndNoSpaceAreReported() throws Exception {
        final FeedItem small = this.download("small.wav", 5000);
        // A 5000-byte file is reported with code -1, and an "EventLogger" log line starting with
        // "419: " is expected.
        Host.waitFor(300, () -> this.failure(-1).equals(small.errorMessage));
        Host.waitFor(100, () -> ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(log -> log.msg.startsWith("419: ")));

        // Registers 100 blocks with only 10 free and available, so the same download size now
        // fails with code 301.
        ShadowStatFs.registerStats(StorageManager.getInstance().getPrimaryPath(false), 100, 10, 10);
        final FeedItem full = this.download("full.wav", 50000);
        Host.waitFor(300, () -> this.failure(301).equals(full.errorMessage));

        // Clearing the active network makes the next download fail with code 401.
        shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final FeedItem offline = this.download("offline.wav", 50000);
        Host.waitFor(300, () -> this.failure(401).equals(offline.errorMessage));
    }

    @Test
    public void everyFailureCodeOfTheWorkersIsReported() throws Exception {
        final FeedItem item = this.download("codes.wav", 40000);
        // One finished download first ensures DownloadManager.instance and its handler exist for
        // the messages sent below.
        Host.waitFor(300, () -> item.state == 2);
        final DownloadManager manager = DownloadManager.instance;
        for (final int code : new int[]{400, 407, 412, 413, 415, 416, 417, 418}) {
            // Each worker code arrives with an Object[] of the item and a string. handleMessage
            // returns true and sets errorMessage to failure(code).
            assertTrue(manager.handleMessage(manager.handler.obtainMessage(code, new Object[]{item, "w"})));
            assertEquals(this.failure(code), item.errorMessage);
        }
        // Code 409 is handled with no payload, while 200 with a bare item returns false.
        assertTrue(manager.handleMessage(manager.handler.obtainMessage(409)));
        assertFalse(manager.handleMessage(manager.handler.obtainMessage(200, item)));
    }

    @Test
    public void withTranscodeSetADownloadBecomesAnMp3() throws Exception {
        // The flag lives in the shared FeatureFlags map; the finally block removes it so later
        // tests run without transcoding.
        FeatureFlags.getInstance().flags.put("transcode", "true");
        try {
            final File hosted = new File(this.app.getExternalFilesDir(null), "host");
            hosted.mkdirs();
            Songs.write(new File(hosted, "tone.wav"), 3);
            final FeedItem item = new FeedItem(3, "tone", "", this.media.url() + "page/tone.wav");
            item.url = this.media.url() + "media/tone.wav";
            DownloadService.download(this.app, item);
            this.startService();
            // The wait is longer than in the other tests because the file is also converted.
            Host.waitFor(1500, () -> item.state == 2);
            assertEquals(new File(this.downloads, "tone.mp3").getPath(), item.localPath);
            // The output is an ".mp3" larger than 10000 bytes, and no extension-less intermediate
            // named "tone" is left behind.
            assertTrue(new File(item.localPath).length() > 10000);
            assertFalse(new File(this.downloads, "tone").exists());
        } finally {
            FeatureFlags.getInstance().flags.remove("transcode");
        }
    }
}
