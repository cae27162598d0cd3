/*
 * Stand-in for the Dropbox servers, which can't be had here: a small local HTTP server (the JDK's,
 * on 127.0.0.1 at a free port) serving the API routes the backup calls over files it really keeps
 * in a folder, with Dropbox's error replies for a bad token and a full quota. requestor() is an
 * HttpRequestor for DropboxBackup.httpRequestor that sends the SDK's https calls here.
 */
package dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DropboxServer
{
    /** Entries a listing gives per page. */
    private static final int PAGE = 20;
    public final HttpServer server;
    /** The folder that holds the stored files under their Dropbox paths. */
    public final File root;
    /** The tokens the server accepts. */
    public final HashSet<String> tokens = new HashSet<>();
    /** The account's space in bytes. */
    public long quota = 1L << 30;

    public DropboxServer(final File root) throws IOException {
        this.root = root;
        root.mkdirs();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            try {
                this.handle(exchange);
            } catch (final Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        });
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    /** Sends the SDK's calls, whatever their host, to this server. */
    public HttpRequestor requestor() {
        final String local = "http://127.0.0.1:" + this.server.getAddress().getPort();
        return new HttpRequestor() {
            @Override
            public Response doGet(final String url, final Iterable<Header> headers) throws IOException {
                return StandardHttpRequestor.INSTANCE.doGet(url.replaceFirst("^https://[^/]+", local), headers);
            }

            @Override
            public Uploader startPost(final String url, final Iterable<Header> headers) throws IOException {
                return StandardHttpRequestor.INSTANCE.startPost(url.replaceFirst("^https://[^/]+", local), headers);
            }

            @Override
            public Uploader startPut(final String url, final Iterable<Header> headers) throws IOException {
                return StandardHttpRequestor.INSTANCE.startPut(url.replaceFirst("^https://[^/]+", local), headers);
            }
        };
    }

    /** The stored file at a Dropbox path, matched without case. */
    public File find(final String path) {
        for (final File file : this.files(this.root, true)) {
            if (this.pathOf(file).equalsIgnoreCase(path)) {
                return file;
            }
        }
        return null;
    }

    private void handle(final HttpExchange exchange) throws Exception {
        final String route = exchange.getRequestURI().getPath();
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !this.tokens.contains(auth.replace("Bearer ", ""))) {
            error(exchange, 401, "invalid_access_token", new JSONObject().put(".tag", "invalid_access_token"));
            return;
        }
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        final JSONObject arg = argHeader != null ? new JSONObject(argHeader)
                : body.length == 0 || new String(body, StandardCharsets.UTF_8).equals("null") ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (route) {
            case "/2/users/get_current_account":
                json(exchange, this.account());
                break;
            case "/2/users/get_space_usage":
                json(exchange, new JSONObject().put("used", this.used()).put("allocation", new JSONObject().put(".tag", "individual").put("allocated", this.quota)));
                break;
            case "/2/auth/token/revoke":
                this.tokens.remove(auth.replace("Bearer ", ""));
                reply(exchange, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8), null);
                break;
            case "/2/files/list_folder":
                // The path argument is ignored, so a listing always starts at the stored root;
                // limit is ignored too, with 20 entries a page and a cursor that is just the next
                // offset and the recursive flag.
                this.list(exchange, 0, arg.optBoolean("recursive"));
                break;
            case "/2/files/list_folder/continue":
                final String[] cursor = arg.getString("cursor").split(":");
                this.list(exchange, Integer.parseInt(cursor[0]), Boolean.parseBoolean(cursor[1]));
                break;
            case "/2/files/delete_v2":
            case "/2/files/delete":
                final File gone = this.find(arg.getString("path"));
                if (gone == null) {
                    error(exchange, 409, "path_lookup/not_found/", new JSONObject().put(".tag", "path_lookup").put("path_lookup", new JSONObject().put(".tag", "not_found")));
                    return;
                }
                final JSONObject metadata = this.metadata(gone);
                // File.delete leaves a non-empty folder in place, yet its metadata is returned as
                // deleted, where Dropbox removes the folder with its contents.
                gone.delete();
                json(exchange, new JSONObject().put("metadata", metadata));
                break;
            case "/2/files/delete_batch":
                // The deletes are done before the reply, which still gives an async job id; a
                // delete_batch/check call then falls to the default 404.
                final JSONArray entries = arg.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    final File file = this.find(entries.getJSONObject(i).getString("path"));
                    if (file != null) {
                        file.delete();
                    }
                }
                json(exchange, new JSONObject().put(".tag", "async_job_id").put("async_job_id", "job-" + System.nanoTime()));
                break;
            case "/2/files/upload":
                this.upload(exchange, arg.getString("path"), body);
                break;
            case "/2/files/download":
                final File file = this.find(arg.getString("path"));
                if (file == null) {
                    error(exchange, 409, "path/not_found/", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found")));
                    return;
                }
                reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), this.metadata(file).toString());
                break;
            default:
                reply(exchange, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void upload(final HttpExchange exchange, final String path, final byte[] body) throws Exception {
        final File old = this.find(path);
        // The write mode is ignored and an existing file is always overwritten, where Dropbox's
        // default add mode reports a conflict when the content differs.
        final File target = old != null ? old : new File(this.root, path);
        if (this.used() - (old != null ? old.length() : 0) + body.length > this.quota) {
            error(exchange, 409, "path/insufficient_space/", new JSONObject().put(".tag", "path")
                    .put("reason", new JSONObject().put(".tag", "insufficient_space")).put("upload_session_id", "session-" + System.nanoTime()));
            return;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);
        json(exchange, this.metadata(target));
    }

    private void list(final HttpExchange exchange, final int from, final boolean recursive) throws Exception {
        final List<File> all = this.files(this.root, recursive);
        final JSONArray entries = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) {
            entries.put(this.metadata(all.get(i)));
        }
        final boolean more = from + PAGE < all.size();
        json(exchange, new JSONObject().put("entries", entries).put("cursor", (from + PAGE) + ":" + recursive).put("has_more", more));
    }

    /** The files, and without recursion the folders, under a folder. */
    private List<File> files(final File dir, final boolean recursive) {
        final ArrayList<File> found = new ArrayList<>();
        final File[] children = dir.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (final File child : children) {
                // A recursive listing gives only files, without the folder entries Dropbox also
                // lists.
                if (child.isFile() || !recursive) {
                    found.add(child);
                }
                if (child.isDirectory() && recursive) {
                    found.addAll(this.files(child, true));
                }
            }
        }
        return found;
    }

    private String pathOf(final File file) {
        return file.getPath().substring(this.root.getPath().length());
    }

    private long used() {
        long used = 0;
        for (final File file : this.files(this.root, true)) {
            used += file.length();
        }
        return used;
    }

    private JSONObject metadata(final File file) throws Exception {
        final String path = this.pathOf(file);
        final JSONObject metadata = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path).put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        if (file.isFile()) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String date = format.format(new Date(file.lastModified()));
            metadata.put("client_modified", date).put("server_modified", date).put("rev", String.format("%015x", file.lastModified())).put("size", file.length());
        }
        return metadata;
    }

    private JSONObject account() throws Exception {
        return new JSONObject().put("account_id", "dbid:" + String.format("%035d", 1)).put("email", "user@localhost").put("email_verified", true).put("disabled", false)
                .put("name", new JSONObject().put("given_name", "Local").put("surname", "User").put("familiar_name", "Local").put("display_name", "Local User").put("abbreviated_name", "LU"))
                .put("locale", "en").put("referral_link", "http://127.0.0.1/").put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private static void error(final HttpExchange exchange, final int code, final String summary, final JSONObject error) throws Exception {
        json(exchange, code, new JSONObject().put("error_summary", summary).put("error", error));
    }

    private static void json(final HttpExchange exchange, final JSONObject body) throws IOException {
        json(exchange, 200, body);
    }

    private static void json(final HttpExchange exchange, final int code, final JSONObject body) throws IOException {
        reply(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void reply(final HttpExchange exchange, final int code, final String type, final byte[] body, final String result) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (result != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", result);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
