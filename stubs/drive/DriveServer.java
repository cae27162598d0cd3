/*
 * Stand-in for the Google Drive v3 servers, which can't be had here: a small local HTTP server
 * (the JDK's, on 127.0.0.1 at a free port) serving the requests the Drive backup makes (files
 * list with its query, create, resumable and multipart upload and update, get with alt=media,
 * delete, batch delete, about storageQuota) over files it really keeps in a folder (their
 * metadata in memory), with Drive's JSON error replies, such as storageQuotaExceeded for a full
 * quota and, through failNext, rateLimitExceeded. rootUrl() and initializer() are what
 * GoogleDrive.rootUrl and GoogleDrive.requestInitializer take to send its calls here with a token.
 */
package drive;

import com.google.api.client.http.HttpRequestInitializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Drive, which returns only the fields a request names, the server ignores the fields
 * parameter and answers with each file's whole stored metadata.
 */
public final class DriveServer
{
    /** Files a listing gives per page. */
    private static final int PAGE = 20;
    public final HttpServer server;
    /** The folder that holds each stored file's content under its id. */
    public final File root;
    /** Each file's metadata by id: name, mimeType, parents, appProperties, trashed. */
    public final LinkedHashMap<String, JSONObject> files = new LinkedHashMap<>();
    /** The tokens the server accepts. */
    public final HashSet<String> tokens = new HashSet<>();
    /** The account's space in bytes. */
    public long quota = 1L << 30;
    /** A reason the next request is refused with, such as rateLimitExceeded; null for none. */
    public String failNext;
    private final HashMap<String, JSONObject> sessions = new HashMap<>();
    private int nextId = 1;

    public DriveServer(final File root) throws IOException {
        this.root = root;
        root.mkdirs();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            try {
                this.handle(exchange);
            } catch (final Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    /** Gives each request the token, as the signed-in account's credential would. */
    public static HttpRequestInitializer initializer(final String token) {
        return request -> request.getHeaders().setAuthorization("Bearer " + token);
    }

    /** The id of the untrashed file of that name in the folder of that name, or null. */
    public synchronized String find(final String folder, final String name) {
        for (final Map.Entry<String, JSONObject> file : this.files.entrySet()) {
            final JSONObject parents = file.getValue().optJSONArray("parents") == null ? null : this.files.get(file.getValue().optJSONArray("parents").optString(0));
            if (name.equals(file.getValue().optString("name")) && !file.getValue().optBoolean("trashed") && parents != null && folder.equals(parents.optString("name"))) {
                return file.getKey();
            }
        }
        return null;
    }

    public File content(final String id) {
        return new File(this.root, id);
    }

    private synchronized void handle(final HttpExchange exchange) throws Exception {
        // Media downloads may come under /download.
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/download/", "/");
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // A batch carries the token in each of its requests.
        if (!path.equals("/batch/drive/v3") && (auth == null || !this.tokens.contains(auth.replace("Bearer ", "")))) {
            error(exchange, 401, "authError", "Invalid Credentials");
            return;
        }
        if (this.failNext != null) {
            final String reason = this.failNext;
            this.failNext = null;
            error(exchange, 403, reason, "Refused: " + reason);
            return;
        }
        final String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override") ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
        final byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
        if (path.equals("/drive/v3/about")) {
            json(exchange, new JSONObject().put("storageQuota", new JSONObject().put("limit", String.valueOf(this.quota)).put("usage", String.valueOf(this.used()))));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            this.list(exchange, query);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            json(exchange, this.store(null, new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
        } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
            // Drive answers 404 for an unknown id and also removes a folder's descendants; here
            // the reply is 204 for any id, and only that one entry and its content file go.
            this.delete(path.substring("/drive/v3/files/".length()));
            reply(exchange, 204, "text/plain", new byte[0]);
        } else if (path.startsWith("/drive/v3/files/") && "media".equals(query.get("alt"))) {
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(this.content(path.substring("/drive/v3/files/".length())).toPath()));
        } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
            final String id = path.length() > "/upload/drive/v3/files/".length() ? path.substring("/upload/drive/v3/files/".length()) : null;
            final String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            // Only a resumable upload that sends its length is checked against the quota;
            // multipart uploads and plain creates are stored whatever the space, unlike Drive.
            if (length != null && this.used() + Long.parseLong(length) > this.quota) {
                error(exchange, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
                return;
            }
            final String session = "s" + this.nextId++;
            this.sessions.put(session, new JSONObject().put("id", id).put("metadata", new JSONObject(new String(body, StandardCharsets.UTF_8))));
            exchange.getResponseHeaders().set("Location", this.rootUrl() + "upload/session/" + session);
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if (path.startsWith("/upload/session/")) {
            this.chunk(exchange, path.substring("/upload/session/".length()), body);
        } else if (path.startsWith("/upload/drive/v3/files") && "multipart".equals(query.get("uploadType"))) {
            final String id = path.length() > "/upload/drive/v3/files/".length() ? path.substring("/upload/drive/v3/files/".length()) : null;
            final List<byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            json(exchange, this.store(id, new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8)), parts.get(1)));
        } else if (path.equals("/batch/drive/v3")) {
            this.batch(exchange, body);
        } else {
            // A metadata-only update (PATCH on /drive/v3/files/{id}, which Drive accepts) ends
            // here as 404.
            reply(exchange, 404, "text/plain", ("Unknown request " + method + " " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One chunk of a resumable upload: 308 with the range so far, then the file. */
    private void chunk(final HttpExchange exchange, final String session, final byte[] body) throws Exception {
        final JSONObject upload = this.sessions.get(session);
        final File part = new File(this.root, session + ".part");
        try (OutputStream out = new java.io.FileOutputStream(part, true)) {
            out.write(body);
        }
        final String range = exchange.getRequestHeaders().getFirst("Content-Range");
        final String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || part.length() < Long.parseLong(total)) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            reply(exchange, 308, "text/plain", new byte[0]);
            return;
        }
        this.sessions.remove(session);
        final JSONObject file = this.store(upload.isNull("id") ? null : upload.getString("id"), upload.getJSONObject("metadata"), Files.readAllBytes(part.toPath()));
        part.delete();
        json(exchange, file);
    }

    /** Creates a file (no id) or updates one: the given metadata over the stored, and the content if any. */
    private JSONObject store(final String id, final JSONObject metadata, final byte[] content) throws Exception {
        final String key = id != null ? id : "f" + this.nextId++;
        final JSONObject file = this.files.containsKey(key) ? this.files.get(key) : new JSONObject().put("id", key).put("kind", "drive#file").put("mimeType", "application/octet-stream");
        // Each given key replaces the stored value whole, so a new appProperties object overwrites
        // all the stored ones, where Drive merges them key by key and drops keys set to null.
        for (final java.util.Iterator<String> names = metadata.keys(); names.hasNext(); ) {
            final String name = names.next();
            file.put(name, metadata.get(name));
        }
        this.files.put(key, file);
        if (content != null) {
            Files.write(this.content(key).toPath(), content);
        }
        return file;
    }

    private void delete(final String id) {
        this.files.remove(id);
        this.content(id).delete();
    }

    private void list(final HttpExchange exchange, final Map<String, String> query) throws Exception {
        final List<JSONObject> found = new ArrayList<>();
        for (final JSONObject file : this.files.values()) {
            if (matches(file, query.getOrDefault("q", ""))) {
                found.add(file);
            }
        }
        // The page token is a plain offset and pageSize is ignored: pages hold at most 20 files,
        // where Drive defaults to 100.
        final int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        final JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + PAGE); i++) {
            page.put(found.get(i));
        }
        final JSONObject list = new JSONObject().put("files", page);
        if (from + PAGE < found.size()) {
            list.put("nextPageToken", String.valueOf(from + PAGE));
        }
        json(exchange, list);
    }

    /** The query's clauses joined by "and": name, mimeType, trashed and "'id' in parents". */
    private static boolean matches(final JSONObject file, final String q) {
        // Only and-joined equality clauses are understood: a clause on any other term matches
        // every file, and "name contains" is taken as name equality, unlike Drive's query
        // language.
        for (final String clause : q.split(" and ")) {
            final String c = clause.trim();
            final String value = c.contains("'") ? c.substring(c.indexOf('\'') + 1, c.lastIndexOf('\'')) : c.substring(c.indexOf('=') + 1).trim();
            if (c.endsWith("in parents") && (file.optJSONArray("parents") == null || !value.equals(file.optJSONArray("parents").optString(0)))
                    || c.startsWith("name") && !value.equals(file.optString("name"))
                    || c.startsWith("mimeType") && !value.equals(file.optString("mimeType"))
                    || c.startsWith("trashed") && Boolean.parseBoolean(value) != file.optBoolean("trashed")) {
                return false;
            }
        }
        return true;
    }

    /** Each part is one request; the DELETEs are carried out and each answers 204. */
    private void batch(final HttpExchange exchange, final byte[] body) throws IOException {
        final List<byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        final StringBuilder answer = new StringBuilder();
        for (final byte[] part : parts) {
            final String request = new String(part, StandardCharsets.UTF_8);
            final int at = request.indexOf("DELETE ");
            final String token = request.replaceAll("(?s).*[Aa]uthorization: Bearer (\\S+).*", "$1");
            // Only DELETE parts are carried out; other requests in a batch still get 204 without
            // being done, where Drive runs each part and returns its own result.
            if (at >= 0 && this.tokens.contains(token)) {
                final String target = request.substring(at + 7, request.indexOf(' ', at + 7));
                this.delete(target.substring(target.lastIndexOf('/') + 1).split("\\?")[0]);
            }
            final String status = this.tokens.contains(token) ? "204 No Content" : "401 Unauthorized";
            answer.append("--reply\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 " + status + "\r\n\r\n\r\n");
        }
        answer.append("--reply--\r\n");
        reply(exchange, 200, "multipart/mixed; boundary=reply", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The bodies of a multipart message, each after its headers. */
    private static List<byte[]> parts(final String type, final byte[] body) {
        final String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final List<byte[]> parts = new ArrayList<>();
        for (final String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            final int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && !part.startsWith("--")) {
                String content = part.substring(start + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.add(content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private long used() {
        long used = 0;
        for (final String id : this.files.keySet()) {
            used += this.content(id).length();
        }
        return used;
    }

    private static Map<String, String> query(final String raw) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void error(final HttpExchange exchange, final int code, final String reason, final String message) throws Exception {
        // Every error gets domain usageLimits, including the 401 authError that Drive reports
        // under domain global.
        final JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("domain", "usageLimits").put("reason", reason).put("message", message)));
        reply(exchange, code, "application/json; charset=UTF-8", new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void json(final HttpExchange exchange, final JSONObject body) throws IOException {
        reply(exchange, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(final HttpExchange exchange, final int code, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
