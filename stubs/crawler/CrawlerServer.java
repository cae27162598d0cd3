/*
 * Stand-in for the crawler job API, which can't be had here: a small local HTTP server (the JDK's,
 * on 127.0.0.1 at a free port). A POST to /job with {"params": {"video_url": ...}} opens a job
 * and answers its token under the root and token keys it is given; a POST to /job/<token> starts
 * it, and each GET of /job/<token> answers its state. A started job reads the page of its link and
 * takes the page's download link as the media file's address: state "done" with that address as
 * its first format, or "failed" when the page can't be read or has no link. pendingPolls keeps a
 * started job "pending" for that many polls first.
 */
package crawler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrawlerServer
{
    private static final Pattern LINK = Pattern.compile("class=\"download\" href=\"([^\"]+)\"");
    public final HttpServer server;
    /** Polls a started job answers "pending" before it reads the page. */
    public volatile int pendingPolls;
    private final String rootKey;
    private final String tokenKey;
    private final String stateKey;
    private final String formatsKey;
    private final String urlKey;
    /** Each job's link, and its polls left while pending. */
    private final HashMap<String, String> links = new HashMap<>();
    private final HashMap<String, Integer> started = new HashMap<>();

    public CrawlerServer(final String rootKey, final String tokenKey, final String stateKey, final String formatsKey, final String urlKey) throws IOException {
        this.rootKey = rootKey;
        this.tokenKey = tokenKey;
        this.stateKey = stateKey;
        this.formatsKey = formatsKey;
        this.urlKey = urlKey;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/job", exchange -> {
            try {
                this.handle(exchange);
            } catch (final Exception e) {
                reply(exchange, 400, String.valueOf(e));
            }
        });
        this.server.start();
    }

    /** Where jobs are opened. */
    public String endpoint() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/job";
    }

    /** What a token is appended to. */
    public String jobPrefix() {
        return this.endpoint() + "/";
    }

    public void stop() {
        this.server.stop(0);
    }

    private synchronized void handle(final HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getPath();
        final boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/job") && post) {
            final String link = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("params").getString("video_url");
            final String token = "j" + (this.links.size() + 1);
            this.links.put(token, link);
            reply(exchange, 200, new JSONObject().put(this.rootKey, new JSONObject().put(this.tokenKey, token)).toString());
            return;
        }
        final String token = path.substring(path.lastIndexOf('/') + 1);
        if (!this.links.containsKey(token)) {
            reply(exchange, 404, "");
            return;
        }
        if (post) {
            this.started.put(token, this.pendingPolls);
            reply(exchange, 200, "{}");
            return;
        }
        final Integer left = this.started.get(token);
        final JSONObject job = new JSONObject().put(this.stateKey, "pending").put(this.formatsKey, new JSONArray());
        if (left != null && left > 0) {
            this.started.put(token, left - 1);
        }
        else if (left != null) {
            final String media = this.crawl(this.links.get(token));
            job.put(this.stateKey, media == null ? "failed" : "done");
            if (media != null) {
                job.getJSONArray(this.formatsKey).put(new JSONObject().put(this.urlKey, media));
            }
        }
        reply(exchange, 200, new JSONObject().put(this.rootKey, job).toString());
    }

    /** The page's download link made absolute, or null. */
    private String crawl(final String page) {
        try (InputStream in = new URL(page).openStream()) {
            final Matcher link = LINK.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return link.find() ? new URL(new URL(page), link.group(1)).toString() : null;
        } catch (final IOException e) {
            return null;
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
