/*
 * Resolves a feed item's link by loading a start page in a WebView and injecting JavaScript that
 * submits the item's media URL to the page's first form, then polls the page every second for a
 * download link. The outcome comes back through console messages. fetchResult posts the WebView
 * work to the UI thread and blocks on this loader's monitor for up to 40 seconds; the session's
 * chrome client wakes it with notify after writing the resolved link into the item or setting
 * result. isValid checks the link over HTTP beforehand, and stop resets a session that is still
 * loading.
 */
package app.media.crawl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import app.locale.HttpClient;
import app.player.config.BaseWebViewClient;
import app.player.model.FeedItem;
import app.util.ResourceStrings;

/**
 * Resolves links by driving a web page inside a WebView and reading the result from its console messages.
 */
public class WebLoader extends BaseLoader {

    /**
     * Set by the page callbacks or the wait failure path and returned by fetchResult; a resolved
     * link is written into the item rather than here.
     */
    public String result = null;
    /**
     * Collects every console message seen during one fetch so the log entry shows what the page
     * printed.
     */
    public String consoleOutput;
    /**
     * Step markers appended as fetchResult and the callbacks progress, logged when the fetch ends
     * without a direct URL.
     */
    public String trace;
    /**
     * Created on the first fetch and reused afterwards, so its WebView survives across calls.
     */
    public PageSession session = null;

    /**
     * Configuration for this crawler.
     */
    public class Config {

        /**
         * Page loaded at the start of every fetch.
         */
        public String startUrl = ResourceStrings.getInstance().lookup("HQACGdGXIB0YWVgNfAxDexFQABlUdI0CIU1ED9wSNpEGLswU");
        /**
         * When the final URL after redirects contains this, isValid issues a second request using
         * a query parameter of that URL.
         */
        public final String linkMarker = ResourceStrings.getInstance().lookup("GkQWUMWWYUhZXFlZfAUUXRAQBB1UdIEDe1FED1gHCxkSVhFA");
    }

    public Config pageConfig = new Config();

    public WebLoader(final LoaderManager.AppContext config) {
        // Mode 3 is what describe() prefixes to this loader's log.
        super(config, 3);
    }

    @Override
    public void stop() {
        super.stop();
        // Local copy, so the null check and the reset act on the same session even if the field is
        // reassigned meanwhile.
        final PageSession session = this.session;
        if (session != null && session.loading == true) {
            PageSession.reset(session);
        }
    }

    /**
     * Checks that the link answers with HTTP 200, following a redirect that carries the link marker.
     */
    @Override
    public boolean isValid(final FeedItem v) {
        client.setBody(new HttpClient.FormBody(1, v.url));
        boolean ok = true;
        try {
            client.setFollowRedirects(true);
            client.execute();
            // Records the first response's code and length in the log before the branch below
            // picks the outcome.
            log.append(config.newLine).append("ch_link: ").append(client.getResponseCode()).append("; cl: ").append(client.getContentLength());
            client.getResponseCode();
            // Example: a final URL containing the marker with query a=xyz gives linkId "xyz"; if a
            // is absent, the v parameter is used instead.
            if (client.getUrl() != null && client.getUrl().toString().contains(pageConfig.linkMarker)) {
                final Uri url = Uri.parse(client.getUrl().toString());
                String linkId = url.getQueryParameter("a");
                if (linkId == null) {
                    linkId = url.getQueryParameter("v");
                }
                // The first response is closed before the same client is reused for the second
                // request.
                try {
                    client.close();
                } catch (final Exception ex) {
                    // Not catastrophic for this.
                }
                client.setBody(new HttpClient.FormBody(1, linkId));
                client.setFollowRedirects(true);
                client.execute();
                // Only a 200 on the second request rewrites the item's url to linkId, so later
                // steps use the resolved value.
                ok = client.getResponseCode() == (200);
                if (ok) {
                    v.url = linkId;
                }
            } else {
                // Without the marker, the link is valid only if the redirects end in a 200.
                ok = client.getResponseCode() == (200);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // Any exception from either request makes the link invalid.
            ok = false;
        } finally {
            // Runs on every path, so the client is closed whichever branch was taken.
            try {
                client.close();
            } catch (final Exception e) {
                // Ignore.
            }
        }
        return ok;
    }

    /**
     * WebView session that submits the link to the page and reports the result through console messages.
     */
    public final class PageSession {

        /**
         * Item whose url the chrome client overwrites when the page reports a link.
         */
        public FeedItem request;
        public WebView webView = null;
        /**
         * Set after loadUrl succeeds and cleared when a link arrives or on reset; stop and the
         * wait failure path check it to decide whether to reset.
         */
        public boolean loading = false;

        /**
         * Gives the static reset access to the enclosing loader's fields.
         */
        private WebLoader outer() {
            return WebLoader.this;
        }

        public PageSession() {
        }

        /**
         * Clears the console output, marks the session idle and blanks the page; WebView errors
         * are swallowed. fetchResult posts it to the main looper because WebView calls belong on
         * the UI thread.
         */
        public static void reset(final PageSession session) {
            session.outer().consoleOutput = null;
            session.loading = false;
            try {
                session.webView.stopLoading();
                session.webView.loadUrl("about:blank");
            } catch (final Exception e) {
                // not relevant
            }

            System.gc();
        }

        /**
         * Each message is appended to consoleOutput; returning true marks every message handled.
         */
        public WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage cmsg) {
                if (consoleOutput == null) {
                    consoleOutput = ResourceStrings.getInstance().lookup("XdAWF1WCaURaalwYfMUUXRAQGFVUdIUWeNgTDBlSZIkSct1B");
                }
                consoleOutput += cmsg.message() + ResourceStrings.getInstance().lookup("HQFCJNTWdIBYQhwZfAkWYRAQERwBdI0WLMFQDplFO9xFZ5FU");

                final String message = cmsg.message();
                if (message.startsWith("zzzzzzz")) {
                    trace = trace + "BQwXDRjCbQUNHU1NfUkWPwFQTYVVdIECLAQFD9wGO9hGclwW";
                    final String mixer = cmsg.message().substring(7);
                    if (mixer == null) {
                        result = ResourceStrings.getInstance().lookup("EQACGFmCfEEZTJVMfoUDd1FQDNlBdIECYZFFD11TDlkGVpgU") + mixer;
                    } else {
                        request.url = mixer;
                    }
                    // The page is stopped and loading cleared before waking fetchResult, so stop
                    // will not reset a finished session.
                    loading = false;
                    webView.stopLoading();
                    // notify needs the loader's monitor, the same one fetchResult waits on.
                    synchronized (WebLoader.this) {
                        try { WebLoader.this.notify(); } catch(Exception x) {}
                    }
                    return true;
                }

                // This tag means the page showed its no-result box: result becomes the not-found
                // message and the waiter is woken.
                if (message.contains("wtfffff")) {
                    trace = trace + "HYwWQQzVNZ0YFIVYfUEXbRAQHVAVdIUUYRwTD91GL50SfhVV";
                    result = config.notFoundMessage;
                    synchronized (WebLoader.this) {
                        try { WebLoader.this.notify(); } catch(Exception x) {}
                    }
                    return true;
                }
                return true;
            }
        };

        public WebViewClient pageClient = new BaseWebViewClient() {
            @Override
            public void onPageFinished(final WebView webview, final String realUrl) {
                // Runs after every page load, including pages reached after the injected form
                // submit.
                trace = trace + "KAAXBRmVcExNFAwYfIUDadAQDdwWdIEWPEARD1ATcs0HOslV";
                // On cancellation the result is set and no script is injected.
                if (cancelled) {
                    result = config.cancelled;
                    return;
                } else {
                    trace = trace + "RRFWTQWDccUaTZgNfY0CIQAQUAQBdIUUWRwQDpwHDp0FallU";
                }
                // Escaped so the link stays inside the JS string literal.
                final String source = String.valueOf(request.mediaUrl).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
                // Submit the link into the page form, then poll for the download link.
                webView.loadUrl("javascript: "
                        + "(function() {var form = document.getElementsByTagName('form')[0];" +
                        "document.getElementsByTagName('input')[0].value= \""+source+"\";form.submit(); var myVar = setInterval(myTimer, 1000);\n" +
                        "function myTimer() {\n" +
                        "var link = document.getElementsByClassName(\"def-btn-box\")[0];\n" +
                        "if(link !=null){var kkk = link.getElementsByTagName('a')[0];\n" +
                        "if(kkk != null){var href = kkk.getAttribute(\"href\");" +
                        "if(href != null){ " +
                        "if(href.includes(\"https://converter.savefrom.net/joiner?\")){" +
                        "var linkGroup = document.getElementsByClassName(\"drop-down-box\")[0].getElementsByClassName(\"link-group\")[0];" +
                        "if(linkGroup!=null){var kk = linkGroup.getElementsByTagName('a');" +
                        "for (var i = 0; i < kk.length; i++){" +
                        "var zz = kk[i].getAttribute(\"href\");" +
                        "if(zz.includes(\"https://converter.savefrom.net/joiner?\")){}else{console.log(\"zzzzzzz\"+zz); clearInterval(myVar);break;}" +
                        "}" +
                        "}" +
                        "} else {console.log(\"zzzzzzz\"+href); " +
                        "clearInterval(myVar)}" +
                        "}" +
                        "}" +
                        "}" +  // end if
                        "if(document.getElementsByClassName(\"result-box simple center\")[0] != null){console.log(\"wtfffff\");  clearInterval(myVar);}" +
                        "}" +
                        "}" +
                        ") ();");
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning false lets the WebView load every navigation itself, including the
                // form submission.
                return false;
            }
        };
    }

    /**
     * Loads the page in a WebView and waits up to 40 seconds for the resolved link.
     */
    @Override
    public String fetchResult(final FeedItem item, final String link) {
        // Cleared so a loader stopped earlier can fetch again.
        this.cancelled = false;
        item.extension = ".webm";

        // Per-fetch state is cleared so an earlier fetch's result or messages don't leak into this
        // one.
        result = null;
        consoleOutput = null;
        trace = ResourceStrings.getInstance().lookup("BUlUVYGDaYBMWZwNfchXfdAQHJgUdIEWexFRDtAHYI0GOgVA");
        final Activity androidActivity = App.instance.activity;
        trace = trace + "QlgXJBGWfYEMaBgZfAhCK0FQAlFUdIEUMU1FDFVHI50TOsFA";
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // The session is created lazily on the UI thread.
                if (session == null) {
                    session = new PageSession();
                }
                // open webview and begin signal load with the appropriate url
                session.request = item;
                final String url = pageConfig.startUrl;
                trace = trace + "BY1CTImDLZBaHY1afMkWWRAQXcQUdIkCbdgQDxQGClBTOwgB";
                // Set up web.
                try {
                    // The WebView is built once, with JavaScript on, images blocked and both
                    // session clients attached, then reused.
                    if (session.webView == null) {
                        session.webView = new WebView(App.instance);
                        session.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        session.webView.getSettings().setJavaScriptEnabled(true);
                        session.webView.getSettings().setAllowFileAccess(true);
                        session.webView.getSettings().setBlockNetworkImage(true);
                        session.webView.getSettings().setGeolocationEnabled(false);
                        session.webView.setWebChromeClient(session.chromeClient);
                        session.webView.setWebViewClient(session.pageClient);
                    }
                    session.webView.loadUrl(url);
                    session.loading = true;
                    trace = trace + ResourceStrings.getInstance().lookup("RJAWAd2WMd0MUZgMfIUUfxFQWAFVdIkWIc1FDBVGMxBSadlA");
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Without an activity, the work goes to the main looper after 100 ms instead.
        if (androidActivity != null) {
            androidActivity.runOnUiThread(r);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(r, 100);
        }
        trace = trace + "RJAXJFmXaMBabZFZfUUWIQAQBdVBdIkCaFwTD1gFI10ScdFA";
        // A start timestamp, used below to measure how long the wait took.
        final long elapsedTime = System.currentTimeMillis();
        synchronized (this) {
            try {
                // Returns early when the chrome client calls notify, otherwise after 40000 ms.
                wait(40000L);
            } catch (final Exception e) {
                // If the wait is interrupted, a still-loading session is reset on the main thread
                // and the fetch reports cancellation.
                if (session != null && session.loading == true) {
                    new Handler(Looper.getMainLooper()).post(() -> PageSession.reset(session));
                }
                if (result == null) {
                    result = ResourceStrings.getInstance().lookup("XdAWF1WCaURaalwYfMUUXRAQGFVUdIUWeNgTDBlSZIkSct1B");
                }
                return result = config.cancelled;
            }
        }
        // Example: waking at 40012 ms counts as a timeout below, while a notify at 5000 ms keeps
        // the result the callback set.
        final long time = System.currentTimeMillis() - elapsedTime;
        // A log entry is written only when the item has no direct URL and the result is not the
        // cancelled value.
        if (item.getDirectUrl() == null && result != config.cancelled) {
            // Reaching 40000 ms means no callback woke the wait, so the result becomes the timeout
            // message.
            if (time >= 40000L) {
                result = config.timeoutMessage;
            }
            log.append(item.mediaUrl).append(config.newLine).append(result).append(config.newLine).append(trace).append(config.newLine).append(consoleOutput).append(config.newLine)
                    .append(" time:").append(time);
        }
        return result;
    }

    @Override
    public long getTimeoutMs() {
        // Reports 2000 ms in place of the base class's 30-minute default.
        return 2000;
    }
}
