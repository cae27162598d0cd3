package app.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request at a time over HttpURLConnection: setBody prepares it, headers follow, and the
 * first call that needs the reply sends it.
 */
public class HttpClient
{
    public static HttpClient instance;
    public String userAgent;
    public HttpURLConnection connection;
    private final int connectTimeout;
    private int readTimeout;
    private boolean followRedirects = true;
    private byte[] body;

    public HttpClient(final int connectTimeout, final int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /** The shared client, made on first use. */
    public static synchronized HttpClient create(final int connectTimeout, final int readTimeout) {
        if (instance == null) {
            instance = new HttpClient(connectTimeout, readTimeout);
        }
        return instance;
    }

    /** What to request: kind 1 a GET, kind 2 an API POST, kind 4 a job start (a POST without body), or a JSON body POSTed to a URL. */
    public static class FormBody
    {
        public final String url;
        public final String method;
        public final byte[] body;

        public FormBody(final int kind, final String url) {
            this.url = url;
            this.method = kind == 1 ? "GET" : "POST";
            this.body = null;
        }

        public FormBody(final String url, final String json) {
            this.url = url;
            this.method = "POST";
            this.body = json.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Opens, unconnected, the connection for the request; a malformed URL leaves none. */
    public void setBody(final FormBody request) {
        this.close();
        this.body = request.body;
        try {
            this.connection = (HttpURLConnection) new URL(request.url).openConnection();
            this.connection.setRequestMethod(request.method);
            this.connection.setConnectTimeout(this.connectTimeout);
            this.connection.setReadTimeout(this.readTimeout);
            this.connection.setInstanceFollowRedirects(this.followRedirects);
            if (this.userAgent != null) {
                this.connection.setRequestProperty("User-Agent", this.userAgent);
            }
            if (this.body != null) {
                this.connection.setRequestProperty("Content-Type", "application/json");
            }
        }
        catch (final Exception e) {
            this.connection = null;
        }
    }

    public void setHeader(final String name, final String value) {
        this.connection.setRequestProperty(name, value);
    }

    public void setFollowRedirects(final boolean follow) {
        this.followRedirects = follow;
        if (this.connection != null) {
            this.connection.setInstanceFollowRedirects(follow);
        }
    }

    /** Asks for the bytes as they are, so the length is the file's. */
    public void configure(final boolean identity) {
        if (identity) {
            this.connection.setRequestProperty("Accept-Encoding", "identity");
        }
    }

    public void setTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
        this.connection.setReadTimeout(readTimeout);
    }

    /** Sends the request with its body, if any. */
    public void execute() throws IOException {
        this.writeBody(this.body);
    }

    public void connect() throws IOException {
        this.request().connect();
    }

    /** Sends the request, POSTing the bytes when it is a POST. */
    public void writeBody(final byte[] data) throws IOException {
        if (!"POST".equals(this.request().getRequestMethod())) {
            this.connection.connect();
            return;
        }
        this.connection.setDoOutput(true);
        try (OutputStream out = this.connection.getOutputStream()) {
            if (data != null) {
                out.write(data);
            }
        }
    }

    /** The reply's status; sends the request first when nothing has. */
    public int getResponseCode() throws IOException {
        return this.request().getResponseCode();
    }

    /** The prepared connection; setBody with a malformed URL leaves none. */
    private HttpURLConnection request() throws IOException {
        if (this.connection == null) {
            throw new IOException("no request");
        }
        return this.connection;
    }

    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    /** The reply's length, -1 when unknown. */
    public long getContentLength() {
        return this.connection.getContentLengthLong();
    }

    /** Where the request ended after redirects. */
    public URL getUrl() {
        return this.connection == null ? null : this.connection.getURL();
    }

    /** Ends the request; safe from another thread and when none is open. */
    public void close() {
        final HttpURLConnection open = this.connection;
        if (open != null) {
            open.disconnect();
        }
    }
}
