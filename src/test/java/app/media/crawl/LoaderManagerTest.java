/*
 * Tests LoaderManager's link resolution for feed items. The main activity is started, a MediaHost
 * serves a song from the app's files folder, and a crawler server is running. Each resolve call
 * builds a FeedItem with a mode and a page, and the callback records the error and sets resolved;
 * tests clear resolved before each new resolution and then wait on it. Modes 3 and 4 go through
 * web-view loaders, which the tests drive by hand by finishing the page and logging a console
 * message. Mode 5 goes through the crawler.
 */
package app.media.crawl;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.zz.invenio.carmen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import app.media.download.DownloadServiceTest;
import app.player.model.FeedItem;
import crawler.CrawlerServer;
import media.MediaHost;
import mediastore.Host;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoaderManagerTest
{
    private App app;
    private MediaHost media;
    private CrawlerServer crawler;
    /**
     * One manager is shared by all of a test's resolutions, so its loader field shows the loader
     * of the latest one.
     */
    private final LoaderManager loaders = new LoaderManager();
    /**
     * Set by the callback: null on success, otherwise the failure message.
     */
    private String error;
    private boolean resolved;

    @Before
    public void setUp() throws Exception {
        this.app = App.instance;
        Host.startMainActivity(this.app);
        final File hosted = new File(this.app.getExternalFilesDir(null), "host");
        DownloadServiceTest.song(hosted, "song.wav", 40000);
        this.media = new MediaHost(hosted);
        this.crawler = DownloadServiceTest.startCrawler();
        // Both pages point at the hosted song's page, so the first page a web loader opens is
        // served locally.
        LoaderManager.config.startPage = this.media.url() + "page/song.wav";
        LoaderManager.config.scriptPage = this.media.url() + "page/song.wav";
    }

    @After
    public void tearDown() {
        this.media.stop();
        this.crawler.stop();
    }

    private FeedItem resolve(final int mode, final String page) {
        final FeedItem item = new FeedItem(3, "Song", "", page);
        item.mode = mode;
        this.loaders.resolve(item, (done, message) -> {
            this.error = message;
            this.resolved = true;
        });
        return item;
    }

    /** Waits for the result, waking the crawler's pauses between polls. */
    private void waitForResult() throws InterruptedException {
        Host.waitFor(500, () -> {
            // notifyAll throws IllegalMonitorStateException unless the loader's monitor is held,
            // hence the synchronized block.
            synchronized (this.loaders.loader) {
                this.loaders.loader.notifyAll();
            }
            return this.resolved;
        });
    }

    /** Does the page's part: it loaded, and its script logged the message. */
    private static void pageLogs(final WebView view, final android.webkit.WebViewClient page, final android.webkit.WebChromeClient chrome, final String message) {
        page.onPageFinished(view, "");
        chrome.onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void webPagesHandTheLinkTheirScriptLogs() throws Exception {
        final String link = this.media.url() + "media/song.wav";
        final FeedItem first = this.resolve(3, "https://video.example/watch?v=1");
        // Waits until the manager has switched to a WebLoader whose session is loading, so the
        // session and its views exist before they are used.
        Host.waitFor(250, () -> this.loaders.loader instanceof WebLoader && ((WebLoader) this.loaders.loader).session != null && ((WebLoader) this.loaders.loader).session.loading);
        final WebLoader.PageSession session = ((WebLoader) this.loaders.loader).session;
        assertEquals(LoaderManager.config.startPage, shadowOf(session.webView).getLastLoadedUrl());
        // The logged message ends with the media link. After it, the web view is expected to load
        // the item's own page, and the item keeps the link with a .webm extension.
        pageLogs(session.webView, session.pageClient, session.chromeClient, "zzzzzzz" + link);
        assertTrue(shadowOf(session.webView).getLastLoadedUrl().contains("https://video.example/watch?v=1"));
        this.waitForResult();
        assertNull(this.error);
        assertEquals(link, first.url);
        assertEquals(".webm", first.extension);

        this.resolved = false;
        final FeedItem second = this.resolve(4, "https://video.example/watch?v=2");
        Host.waitFor(250, () -> this.loaders.loader instanceof WebViewResolver && ((WebViewResolver) this.loaders.loader).webSession != null && ((WebViewResolver) this.loaders.loader).webSession.loading);
        final WebViewResolver.WebSession script = ((WebViewResolver) this.loaders.loader).webSession;
        // The WebViewResolver's page logs text with no usable link in it, and the resolution fails
        // with the general error string.
        pageLogs(script.webView, script.webViewClient, script.chromeClient, "eeeeeeee" + "bad link");
        this.waitForResult();
        assertEquals(this.app.getString(R.string.rrero), this.error);

        this.resolved = false;
        this.resolve(3, "https://video.example/watch?v=3");
        Host.waitFor(250, () -> this.loaders.loader instanceof WebLoader && ((WebLoader) this.loaders.loader).session != null && ((WebLoader) this.loaders.loader).session.loading);
        final WebLoader.PageSession again = ((WebLoader) this.loaders.loader).session;
        // A message with no link ends in the not-found message. The second item, whose resolution
        // failed, was never given a URL.
        pageLogs(again.webView, again.pageClient, again.chromeClient, "wtfffff");
        this.waitForResult();
        assertEquals(LoaderManager.config.notFoundMessage, this.error);
        assertEquals(second.url, null);

        // A host is started and stopped at once to get a URL that nothing answers, so the logged
        // link points nowhere.
        final MediaHost gone = new MediaHost(this.app.getCacheDir());
        final String unreachable = gone.url() + "media/song.wav";
        gone.stop();
        this.resolved = false;
        this.resolve(3, "https://video.example/watch?v=5");
        Host.waitFor(250, () -> this.loaders.loader instanceof WebLoader && ((WebLoader) this.loaders.loader).session != null && ((WebLoader) this.loaders.loader).session.loading);
        final WebLoader.PageSession last = ((WebLoader) this.loaders.loader).session;
        pageLogs(last.webView, last.pageClient, last.chromeClient, "zzzzzzz" + unreachable);
        this.waitForResult();
        assertEquals("a link that can't be reached is not valid", LoaderManager.config.notFoundMessage, this.error);
    }

    @Test
    public void theSslSetupKeepsThePlatformsChecks() {
        // The default socket factory and hostname verifier are shared by the whole process, so
        // they are saved here and put back in finally whatever the test does.
        final SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        final HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            new CrawlerResolver(LoaderManager.config).usePlatformSslChecks();
            // A peer that shows no certificate is not taken for any host.
            final SSLSession anonymous = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class}, (proxy, method, args) -> {
                throw new SSLPeerUnverifiedException("no certificate");
            });
            // The session throws on every call, so the verifier can't get a certificate and has to
            // answer false.
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", anonymous));
        }
        finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            HttpsURLConnection.setDefaultHostnameVerifier(hosts);
        }
    }

    @Test
    public void aCrawlerJobEndsDoneFailedOrTimedOut() throws Exception {
        // Mode 5 hands the page to the crawler, and the item ends up with the hosted media URL of
        // the same file.
        final FeedItem done = this.resolve(5, this.media.url() + "page/song.wav");
        this.waitForResult();
        assertNull(this.error);
        assertEquals(this.media.url() + "media/song.wav", done.url);

        this.resolved = false;
        // A page for a file the host doesn't have fails with the general error string.
        this.resolve(5, this.media.url() + "page/gone.wav");
        this.waitForResult();
        assertEquals(this.app.getString(R.string.rrero), this.error);

        this.resolved = false;
        // 100 pending polls keep the crawler job unfinished long enough for the resolution to end
        // with the timeout message.
        this.crawler.pendingPolls = 100;
        this.resolve(5, this.media.url() + "page/song.wav");
        this.waitForResult();
        assertEquals(LoaderManager.config.timeoutMessage, this.error);
    }

    @Test
    public void aCancelEndsTheResolution() throws Exception {
        this.crawler.pendingPolls = 100;
        this.resolve(5, this.media.url() + "page/song.wav");
        // The pause gives the crawler job time to start before it is cancelled.
        Thread.sleep(300);
        this.loaders.cancel();
        Host.waitFor(250, () -> this.resolved);
        assertEquals(LoaderManager.config.cancelled, this.error);

        this.resolved = false;
        this.resolve(3, "https://video.example/watch?v=4");
        Host.waitFor(250, () -> this.loaders.loader instanceof WebLoader && ((WebLoader) this.loaders.loader).session != null && ((WebLoader) this.loaders.loader).session.loading);
        final WebView view = ((WebLoader) this.loaders.loader).session.webView;
        this.loaders.cancel();
        Host.waitFor(250, () -> this.resolved);
        assertEquals(LoaderManager.config.cancelled, this.error);
        // Cancelling a web resolution also leaves its web view at about:blank.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
