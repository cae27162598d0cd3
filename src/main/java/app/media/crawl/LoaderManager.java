package app.media.crawl;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.zz.invenio.carmen.R;

import app.player.model.FeedItem;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Turns an online item's link into a direct media link with the resolver of the item's mode
 * (3 WebLoader, 4 WebViewResolver, 5 CrawlerResolver), off the main thread.
 */
public class LoaderManager
{
    /** The resolvers' texts, user agent and page addresses. */
    public static class AppContext
    {
        public final String newLine = "\n";
        public final String cancelled;
        public final String timeoutMessage;
        public final String networkErrorMessage;
        public final String notFoundMessage;
        public final AgentProvider agentProvider = new AgentProvider();
        /** Page and crawler addresses; null keeps each resolver's own. */
        public String startPage;
        public String scriptPage;
        public String crawlerEndpoint;
        public String crawlerJobPrefix;

        public AppContext(final App app) {
            this.cancelled = app.getString(R.string.loader_cancelled);
            this.timeoutMessage = app.getString(R.string.loader_timeout);
            this.networkErrorMessage = app.getString(R.string.network_error);
            this.notFoundMessage = app.getString(R.string.loader_not_found);
        }
    }

    public static class AgentProvider
    {
        public String getUserAgent() {
            return WebSettings.getDefaultUserAgent(App.instance);
        }
    }

    /** Told on the main thread: null and the item holding its link, or a message. */
    public interface Callback
    {
        void onResolved(FeedItem item, String error);
    }

    public static final AppContext config = new AppContext(App.instance);
    public BaseLoader loader;
    private Thread running;

    public BaseLoader create(final int mode) {
        if (mode == 3) {
            final WebLoader web = new WebLoader(config);
            if (config.startPage != null) {
                web.pageConfig.startUrl = config.startPage;
            }
            return web;
        }
        if (mode == 4) {
            final WebViewResolver script = new WebViewResolver(config);
            if (config.scriptPage != null) {
                script.scriptConfig.pageUrl = config.scriptPage;
            }
            return script;
        }
        final CrawlerResolver crawler = new CrawlerResolver(config);
        if (config.crawlerEndpoint != null) {
            crawler.keyManager.endpoint = config.crawlerEndpoint;
            crawler.keyManager.urlPrefix = config.crawlerJobPrefix;
        }
        return crawler;
    }

    /** Resolves the item's link; a link that fails the resolver's check is not found. */
    public void resolve(final FeedItem item, final Callback callback) {
        this.cancel();
        final BaseLoader loader = this.loader = this.create(item.getMode());
        this.running = new Thread(() -> {
            String error = loader.fetchResult(item, String.valueOf(item.id));
            if (error == null && !loader.isValid(item)) {
                error = config.notFoundMessage;
            }
            final String result = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResolved(item, result));
        }, "resolve");
        this.running.start();
    }

    /** Stops the resolution under way; it then ends with the cancelled message. */
    public void cancel() {
        final Thread thread = this.running;
        if (thread != null && thread.isAlive()) {
            this.loader.stop();
            thread.interrupt();
        }
    }
}
