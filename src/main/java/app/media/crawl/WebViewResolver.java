/*
 * Resolves a media page URL by loading a web page in a hidden WebView on the main thread,
 * injecting a script that fills and submits the page's form, and reading the result from console
 * messages. fetchResult waits on the resolver's monitor for up to 50 s. The console handler stores
 * the link on the FeedItem, or a failure message in resultUrl, and calls notify to wake it.
 * scriptLog and traceLog collect progress and console output for the log when no link is found.
 * One WebSession and its WebView are created on first use and reused, and release blanks the page
 * after each attempt or on stop.
 */
package app.media.crawl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zz.invenio.carmen.R;

import app.player.util.AppConfig;
import app.player.model.FeedItem;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import app.util.ResourceStrings;

public class WebViewResolver extends BaseLoader {
    public ScriptConfig scriptConfig;
    /**
     * Holds the message fetchResult returns; it stays null on success, because the link itself
     * goes to the FeedItem.
     */
    public String resultUrl;
    public String scriptLog;
    /**
     * Console messages seen since the last release, each followed by a looked-up separator.
     */
    public String traceLog;
    /**
     * Created lazily on the main thread by execWebScript and kept for later calls.
     */
    public WebSession webSession;

    /**
     * pageUrl is the URL that WebSession.start loads.
     */
    public static class ScriptConfig {

        public String pageUrl;

        public ScriptConfig() {
            this.pageUrl = ResourceStrings.getInstance().lookup("AIVCFdWDMJ0ZFE1YfQUXI0FQLhFUdI0XPAFEDpAGOtkGOolV");
        }
    }

    public WebViewResolver(LoaderManager.AppContext config) {
        super(config, 4);
        this.resultUrl = null;
        this.webSession = null;
        this.scriptConfig = new ScriptConfig();
    }

    @Override
    public void stop() {
        super.stop();
        // Only a session still loading is released; an idle one is left as it is.
        WebSession session = this.webSession;
        if (session != null && session.loading) {
            WebSession.release(session);
        }
    }

    /**
     * WebView objects are created and used on the main thread, so the session start is posted
     * there: through the activity when one exists, otherwise through a main-looper handler after
     * 100 ms.
     */
    private void execWebScript(FeedItem task, Activity activity) {
        final FeedItem feedItem = task;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (WebViewResolver.this.webSession == null) {
                    WebViewResolver.this.webSession = WebViewResolver.this.new WebSession();
                }
                WebViewResolver.this.webSession.start(feedItem, WebViewResolver.this.scriptConfig.pageUrl);
            }
        };

        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(runnable, 100L);
        }
    }

    @Override
    public String fetchResult(FeedItem videoTask, String monitorId) {
        // Clearing cancelled, resultUrl and traceLog first keeps a previous attempt's outcome out
        // of this one.
        this.cancelled = false;
        AppConfig.getInstance();
        videoTask.extension = ".webm";
        this.resultUrl = null;
        this.traceLog = null;
        scriptLog = ResourceStrings.getInstance().lookup("BUlUVYGDaYBMWZwNfchXfdAQHJgUdIEWexFRDtAHYI0GOgVA");

        Activity activity = App.instance.activity;
        scriptLog = scriptLog + "QlgXJBGWfYEMaBgZfAhCK0FQAlFUdIEUMU1FDFVHI50TOsFA";

        execWebScript(videoTask, activity);

        scriptLog = scriptLog + "RJAXJFmXaMBabZFZfUUWIQAQBdVBdIkCaFwTD1gFI10ScdFA";

        // currentTime lets the code below tell a full 50 s timeout from an early notify.
        long currentTime = System.currentTimeMillis();
        // Wait until the page script reports a result or the timeout passes.
        synchronized (this) {
            // The wait ends on a notify from the console handler, on interruption, or after 50000
            // ms; an interrupt returns the cancelled message at once.
            try {
                wait(50000L);
            } catch (Exception e10) {
                if (this.resultUrl == null) {
                    this.resultUrl = ResourceStrings.getInstance().lookup("XdAWF1WCaURaalwYfMUUXRAQGFVUdIUWeNgTDBlSZIkSct1B");
                }
                this.resultUrl = this.config.cancelled;
                return this.resultUrl;
            } finally {

                // Runs on every exit from the wait, including the interrupted return, and posts
                // the release to the main thread where the WebView lives.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        WebSession session = WebViewResolver.this.webSession;
                        if (session != null && session.loading) {
                            WebSession.release(session);
                        }
                    }
                });
            }
        }

        long elapsedTime = System.currentTimeMillis() - currentTime;
        // Example: with no notify within 50 s, elapsedTime is about 50000 and the timeout message
        // replaces resultUrl; an "eeeeeeee" message after 8 s keeps the failure text. Either way
        // the log gets the page URL, the message and both logs.
        if (videoTask.getDirectUrl() == null && this.resultUrl != this.config.cancelled) {
            if (elapsedTime >= 50000L) {
                this.resultUrl = this.config.timeoutMessage;
            }
            log.append(videoTask.mediaUrl).append(this.config.newLine).append(this.resultUrl).append(this.config.newLine).append(this.scriptLog).append(this.config.newLine).append(this.traceLog);
        }
        return this.resultUrl;
    }

    public final class WebSession {
        public FeedItem task;
        public boolean loading = false;
        public WebView webView = null;

        WebSession() {}

        /**
         * Builds the WebView once, with JavaScript and DOM storage on and the resolver's user
         * agent, wiring both clients, then loads the page. loading marks an attempt in progress
         * for stop and for fetchResult's cleanup.
         */
        final void start(FeedItem task, String url) {
            getOuter().scriptLog = getOuter().scriptLog + "BY1CTImDLZBaHY1afMkWWRAQXcQUdIkCbdgQDxQGClBTOwgB";
            this.task = task;
            try {
                if (this.webView == null) {
                    this.webView = new WebView(App.instance);
                    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    this.webView.getSettings().setJavaScriptEnabled(true);
                    this.webView.getSettings().setDomStorageEnabled(true);
                    this.webView.getSettings().setAllowFileAccess(true);
                    this.webView.getSettings().setGeolocationEnabled(false);
                    this.webView.getSettings().setUserAgentString(getOuter().config.agentProvider.getUserAgent());
                    this.webView.setWebChromeClient(this.chromeClient);
                    this.webView.setWebViewClient(this.webViewClient);
                }
                this.webView.loadUrl(url);
                this.loading = true;

		getOuter().scriptLog = getOuter().scriptLog + ResourceStrings.getInstance().lookup("RJAWAd2WMd0MUZgMfIUUfxFQWAFVdIkWIc1FDBVGMxBSadlA");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Blanks the page rather than destroying the WebView, so the next start can reuse it;
         * errors while stopping are ignored.
         */
        static void release(WebSession session) {
            session.getOuterPrivate().traceLog = null;
            session.loading = false;
            try {
                session.webView.stopLoading();
                session.webView.loadUrl("about:blank");
            } catch (Exception ef) {}
            System.gc();
        }

        /**
         * Every console message is appended to traceLog, but only two 8-character prefixes act.
         * "zzzzzzzz" carries the link, so "zzzzzzzzabc" stores "abc" on the task, stops the page
         * and wakes fetchResult. "eeeeeeee" carries the page's error text, which goes to scriptLog
         * while resultUrl gets the failure string. Every message returns true.
         */
        public WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String tag = getOuter().simpleName;
                cm.message();
                if (getOuter().traceLog == null) {
                    getOuter().traceLog = ResourceStrings.getInstance().lookup("XdAWF1WCaURaalwYfMUUXRAQGFVUdIUWeNgTDBlSZIkSct1B");
                }
                getOuter().traceLog = getOuter().traceLog + cm.message() + ResourceStrings.getInstance().lookup("HQFCJNTWdIBYQhwZfAkWYRAQERwBdI0WLMFQDplFO9xFZ5FU");

                String q = cm.message();

                // The injected page script reports the found link with this prefix.
                if (q.startsWith("zzzzzzzz")) {

		    getOuter().scriptLog = getOuter().scriptLog + "BQwXDRjCbQUNHU1NfUkWPwFQTYVVdIECLAQFD9wGO9hGclwW";


                    q = cm.message().substring(8);
                    if (q == null) {
			getOuter().resultUrl = ResourceStrings.getInstance().lookup("EQACGFmCfEEZTJVMfoUDd1FQDNlBdIECYZFFD11TDlkGVpgU") + q;

                    } else {
                        WebSession.this.task.url = q;
                    }
                    WebSession.this.loading = false;
                    WebSession.this.webView.stopLoading();
                    // notify must hold the resolver's monitor, the same one fetchResult waits on.
                    synchronized (getOuter()) {
                        try {
                            getOuter().notify();
                        } catch (Exception ef) {}
                    }
                    return true;
                } else if (q.startsWith("eeeeeeee")) {
                    getOuter().scriptLog = getOuter().scriptLog + ResourceStrings.getInstance().lookup("CgwDFdmCMJxMUZwNfIkCa1FQLdVUdIEXdZlTDlFGO5BGe5gW") + cm.message().substring(8);
                    getOuter().resultUrl = App.instance.getString(R.string.rrero);
                    synchronized (getOuter()) {
                        try {
                            getOuter().notify();
                        } catch (Exception ef) {}
                    }
                    return true;
                }
                return true;
            }
        };
        public WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String tag = getOuter().simpleName;
                getOuter().scriptLog = getOuter().scriptLog + "KAAXBRmVcExNFAwYfIUDadAQDdwWdIEWPEARD1ATcs0HOslV";
                if (getOuter().cancelled) {
                    getOuter().resultUrl = getOuter().config.cancelled;
                    return;
                }

                getOuter().scriptLog = getOuter().scriptLog + "RRFWTQWDccUaTZgNfY0CIQAQUAQBdIUUWRwQDpwHDp0FallU";

		WebSession session = WebSession.this;
		WebView webView = session.webView;
		String string = session.task.mediaUrl;
                // Escape the page URL so it stays inside the quoted script literal.
                String escaped = string == null ? null : string.replace("\\", "\\\\").replace("'", "\\'");
		
              // The script gives the first "form-control" input an id, appends the escaped page
              // URL to its value, fires an input event and clicks the submit button after 10 ms.
              // Every 1000 ms it checks the first "btn btn-primary" element: with an href it logs
              // it behind "zzzzzzzz" and stops; without one it logs "JJJJJ" and clicks it. A
              // visible "invalid-feedback" element is logged behind "eeeeeeee" and also stops the
              // timer.
              webView.loadUrl("javascript: (function() {document.getElementsByClassName(\"form-control\")[0].id=\"formaa\";var inp = document.getElementById('formaa');\n  var ev = new Event('input');\n  inp.value =inp.value + '" + escaped + "';\n  inp.dispatchEvent(ev);document.getElementsByClassName(\"btn btn-primary rounded-right\")[0].id=\"subbb\";setTimeout(function() { document.getElementById(\"subbb\").click(); }, 10);var myVar = setInterval(myTimer, 1000);\nfunction myTimer() {\n   var kk=document.getElementsByClassName(\"btn btn-primary\")[0];   if(kk!=null){       kk.id=\"llll\";       var zz=kk.getAttribute(\"href\");       if(zz!=null){console.log(\"zzzzzzzz\"+zz); clearInterval(myVar);}       else { console.log(\"JJJJJ\"); kk.click(); }   }   var ff=document.getElementsByClassName(\"invalid-feedback\");   if(ff.length>0 && ff[0].offsetParent!=null){console.log(\"eeeeeeee\"+ff[0].innerHTML); clearInterval(myVar)}}}) ();");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String tag = getOuter().simpleName;
                // Returns the default decision, so the WebView itself handles each navigation.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        /**
         * Used by release, which is static and so reaches the resolver only through the session
         * passed to it.
         */
        private WebViewResolver getOuterPrivate() {
            return WebViewResolver.this;
        }

        private WebViewResolver getOuter() {
            return WebViewResolver.this;
        }
    }
}
