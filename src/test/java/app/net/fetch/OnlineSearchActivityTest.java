/*
 * Robolectric tests for the online search screen, run against a local catalogue server. songs()
 * writes 23 tab-separated catalogue lines, and startCatalogue builds a server from the fetcher's
 * config keys and points the config's search and page addresses at it. setUp opens the screen
 * through the main menu popup. The tests cover paging, the empty-result and network-error toasts,
 * and how ApiFetcher.startQuery builds its URL for each list kind and page.
 */
package app.net.fetch;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;


import com.zz.invenio.carmen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import catalogue.CatalogueServer;
import f.a.a.a.a.a.u.captcha.CaptchaHandlerRegistry;
import mediastore.Host;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchActivityTest
{
    private ApiFetcher fetcher;
    private CatalogueServer server;
    private OnlineSearchActivity screen;

    /** A catalogue of 23 songs. */
    public static File songs() throws Exception {
        final List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 23; i++) {
            // Fields are title, band, link, image, length and file; song 1 has length 61, which
            // describe() shows as "1:01".
            lines.add("Song " + i + "\tBand " + i + "\tlink-" + i + "\timg-" + i + "\t" + (60 + i) + "\tsong" + i + ".wav");
        }
        final File data = File.createTempFile("catalogue", ".tsv");
        Files.write(data.toPath(), lines);
        return data;
    }

    /** A catalogue server, and the fetcher's settings pointing at it and its items' pages at the given address. */
    public static CatalogueServer startCatalogue(final ApiFetcher fetcher, final File data, final String pages) throws Exception {
        final ApiFetcher.ApiConfig c = fetcher.config;
        // The server answers with the same JSON keys the fetcher parses.
        final CatalogueServer server = new CatalogueServer(data, c.hostB, c.hostC, c.resultsKey, c.titleKey, c.subtitleKey, c.linkKey, c.imageKey, c.lengthKey, c.sourceKey);
        c.hostAlt = server.url();
        // A search URL is the server address, "search", "?q=", the query and then "&offset=" with
        // the page offset.
        c.fullUrlTemplate = server.url() + "search";
        c.defaultHost = "?q=";
        c.suffix = "";
        c.tailParam = "&offset=";
        c.spaceReplacement = " ";
        // An item's page address replaces "{id}" with its file name, e.g. "page/song1.wav".
        c.baseUrlAlt = pages + "{id}";
        c.replaceToken = "{id}";
        return server;
    }

    @Before
    public void setUp() throws Exception {
        final App app = App.instance;
        this.fetcher = new ApiFetcher();
        CaptchaHandlerRegistry.getInstance().currentHandler = this.fetcher;
        // The page address here is only compared as text and is never fetched.
        this.server = startCatalogue(this.fetcher, songs(), "http://127.0.0.1/page/");
        final MainActivity main = Host.startMainActivity(app);
        shadowOf(main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_online_search));
        this.screen = Robolectric.buildActivity(OnlineSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    private void search(final String query) {
        final EditText field = this.screen.findViewById(R.id.search_query);
        field.setText(query);
        // Fires the keyboard's search action, the same trigger a user uses.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void waitForToast(final String text) throws InterruptedException {
        // Clearing the last toast first means an earlier toast cannot satisfy the wait.
        ShadowToast.reset();
        Host.waitFor(250, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchesTheCatalogueAndPagesOn() throws Exception {
        this.search("song");
        // The first page holds 20 of the 23 songs, and the more button loads the other 3.
        Host.waitFor(250, () -> this.screen.results.size() == 20);
        assertEquals("Song 1\nBand 1  1:01", OnlineSearchActivity.describe(this.screen.results.get(0), null));
        assertEquals("http://127.0.0.1/page/song1.wav", this.screen.results.get(0).mediaUrl);
        assertEquals(3, this.screen.results.get(0).sourceType);
        final View more = this.screen.findViewById(R.id.search_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Host.waitFor(250, () -> this.screen.results.size() == 23);
        assertEquals("Song 23", this.screen.results.get(22).title);
    }

    @Test
    public void anEmptyResultAndANetworkErrorShowTheirMessages() throws Exception {
        this.search("nothing like it");
        this.waitForToast(this.screen.getString(R.string.no_results));
        assertTrue(this.screen.results.isEmpty());
        // With the server stopped, the next search fails and shows the network error toast.
        this.server.stop();
        this.search("song");
        this.waitForToast(this.screen.getString(R.string.network_error));
    }

    @Test
    public void urlsFollowTheListKindAndThePage() throws Exception {
        final ApiFetcher.ApiConfig c = this.fetcher.config;
        // Indexes 0 to 7 map to the path pieces in this order.
        final String[] paths = {c.errorPath, c.detailPath, c.listPath, "?q=", c.primaryHost, c.primaryHost, c.primaryHost, "?q="};
        for (int index = 0; index < paths.length; index++) {
            this.fetcher.startQuery("a b+", index);
            // The trailing "+" is removed from the query, so "a b+" is sent as "a+b".
            assertEquals(c.fullUrlTemplate + paths[index] + URLEncoder.encode("a b", "UTF-8"), this.fetcher.url);
        }
        // A null query repeats the last one with the offset advanced by 20 per call: 20, then 40.
        this.fetcher.startQuery(null, 0);
        assertEquals(c.fullUrlTemplate + "?q=" + "a+b" + "&offset=20", this.fetcher.url);
        this.fetcher.startQuery(null, 0);
        assertTrue(this.fetcher.url.endsWith("&offset=40"));
        // Index 10001 builds a fixed path with no query attached.
        this.fetcher.startQuery("x", 10001);
        assertEquals(c.fullUrlTemplate + c.pathSuffix + c.searchPath, this.fetcher.url);
        // With environment set to 0, the URL starts from defaultBase instead of the full template.
        c.environment = 0;
        this.fetcher.startQuery("x", 7);
        assertEquals(c.defaultBase + "?q=x", this.fetcher.url);
    }
}
