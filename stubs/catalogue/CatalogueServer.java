/*
 * Stand-in for the online catalogue's search API, which can't be had here: a small local HTTP
 * server (the JDK's, on 127.0.0.1 at a free port). A request without a body is the handshake and
 * gets the server's time, XOR-ed with the base key and Base64-encoded. A request with a gzip body
 * is a search: its seven form values are checked as the app signs them (the server time it handed
 * out, XOR-ed with the mirror key; the MD5 over the base key, the local time, the hour offset and
 * that server time; a local time that is a multiple of 47), and the address in the first value
 * gives the query (q) and the paging offset (offset). Its answer is the gzip JSON of the catalogue
 * entries whose title or info holds the query, 20 a page, under the keys it is given. A request
 * that fails the check gets 403. The catalogue is a tab-separated file of title, info, link,
 * image, length in seconds and source.
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CatalogueServer
{
    private static final int PAGE = 20;
    public final HttpServer server;
    private final byte[] baseKey;
    private final byte[] mirrorKey;
    private final String resultsKey;
    /** The JSON keys of title, info, link, image, length and source. */
    private final String[] itemKeys;
    private final List<String> catalogue;
    private final HashSet<Long> handedOut = new HashSet<>();

    public CatalogueServer(final File catalogue, final String baseKey, final String mirrorKey, final String resultsKey, final String... itemKeys) throws IOException {
        this.catalogue = Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8);
        this.baseKey = baseKey.getBytes(StandardCharsets.UTF_8);
        this.mirrorKey = mirrorKey.getBytes(StandardCharsets.UTF_8);
        this.resultsKey = resultsKey;
        this.itemKeys = itemKeys;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            try {
                this.handle(exchange);
            } catch (final Exception e) {
                reply(exchange, 403, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        this.server.start();
    }

    /** The server's address, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws Exception {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length == 0) {
            final long time = System.currentTimeMillis();
            synchronized (this.handedOut) {
                this.handedOut.add(time);
            }
            reply(exchange, 200, Base64.getEncoder().encode(xor(String.valueOf(time * 33).getBytes(StandardCharsets.UTF_8), this.baseKey)));
            return;
        }
        final String[] values = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8).split("&");
        for (int i = 0; i < values.length; i++) {
            values[i] = URLDecoder.decode(values[i].substring(values[i].indexOf('=') + 1), "UTF-8");
        }
        final String serverTime = new String(xor(Base64.getMimeDecoder().decode(values[4]), this.mirrorKey), StandardCharsets.UTF_8);
        final String hash = new BigInteger(1, MessageDigest.getInstance("MD5").digest((new String(this.baseKey, StandardCharsets.UTF_8) + values[1] + values[2] + serverTime).getBytes(StandardCharsets.UTF_8))).toString(16);
        final long localTime = Long.parseLong(new String(xor(Base64.getMimeDecoder().decode(values[1]), this.baseKey), StandardCharsets.UTF_8));
        final boolean known;
        synchronized (this.handedOut) {
            known = this.handedOut.contains(Long.parseLong(serverTime));
        }
        if (values.length != 7 || !known || !values[3].endsWith(hash) || localTime % 47 != 0) {
            reply(exchange, 403, new byte[0]);
            return;
        }
        final String address = new String(Base64.getUrlDecoder().decode(values[0]), StandardCharsets.UTF_8);
        String query = "";
        int offset = 0;
        final String params = URI.create(address).getRawQuery();
        for (final String param : params == null ? new String[0] : params.split("&")) {
            final String value = URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8");
            if (param.startsWith("q=")) {
                query = value.toLowerCase(Locale.ROOT);
            }
            else if (param.startsWith("offset=")) {
                offset = Integer.parseInt(value);
            }
        }
        final JSONArray found = new JSONArray();
        int matched = 0;
        for (final String line : this.catalogue) {
            final String[] fields = line.split("\t");
            if (fields.length == 6 && (fields[0] + " " + fields[1]).toLowerCase(Locale.ROOT).contains(query) && matched++ >= offset && found.length() < PAGE) {
                final JSONObject item = new JSONObject();
                for (int i = 0; i < 6; i++) {
                    item.put(this.itemKeys[i], i == 4 ? Integer.valueOf(fields[i]) : fields[i]);
                }
                found.put(item);
            }
        }
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(new JSONObject().put(this.resultsKey, found).toString().getBytes(StandardCharsets.UTF_8));
        }
        reply(exchange, 200, zipped.toByteArray());
    }

    private static byte[] xor(final byte[] data, final byte[] key) {
        final byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
