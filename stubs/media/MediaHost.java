/*
 * Stand-in for the hosts the app downloads from, which can't be had here: a small local HTTP
 * server (the JDK's, on 127.0.0.1 at a free port) over the audio files of one folder. GET
 * /media/<name> sends a file with its Content-Length, and from the given offset with 206 and
 * Content-Range when the request has a Range; /page/<name> is the file's web page, whose download
 * link a crawler reads. cutAfter makes the next reply stop after that many bytes, as a dropped
 * connection does; holdAfter makes it wait there, as a slow one does, until release.
 */
package media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MediaHost
{
    public final HttpServer server;
    public final File folder;
    /** Bytes the next reply sends before it drops the connection; -1 for none. */
    public volatile long cutAfter = -1;
    /** Bytes the next reply sends before it waits for release; -1 for none. */
    public volatile long holdAfter = -1;
    private final java.util.concurrent.Semaphore released = new java.util.concurrent.Semaphore(0);

    public MediaHost(final File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            try {
                this.handle(exchange);
            } catch (final IOException e) {
                exchange.close();
            }
        });
        this.server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public void release() {
        this.released.release();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final File file = new File(this.folder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/page/")) {
            final byte[] page = ("<html><body><a class=\"download\" href=\"/media/" + file.getName() + "\">" + file.getName() + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        final long cut = this.cutAfter;
        this.cutAfter = -1;
        final OutputStream out = exchange.getResponseBody();
        if (cut >= 0) {
            out.write(data, from, (int) Math.min(cut, data.length - from));
            out.flush();
            exchange.close();
            return;
        }
        final long hold = this.holdAfter;
        this.holdAfter = -1;
        final int sent = hold >= 0 ? (int) Math.min(hold, data.length - from) : 0;
        if (hold >= 0) {
            out.write(data, from, sent);
            out.flush();
            try {
                this.released.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        out.write(data, from + sent, data.length - from - sent);
        out.close();
    }
}
