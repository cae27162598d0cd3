package app.media.crawl;

import android.webkit.URLUtil;

import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import app.player.AppBase;
import app.player.model.FeedItem;
import app.locale.HttpClient;
import app.util.ResourceStrings;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Base for link loaders: holds the HTTP client, the log and the timeout.
 */
public abstract class BaseLoader {
    public String simpleName;
    public final HttpClient client;
    public StringBuilder log = new StringBuilder();
    public boolean cancelled = false;
    public LoaderManager.AppContext config;
    public int mode;
    public String agent;
    public long timeoutMs = 1000 * 60 * 30;

    public BaseLoader(final LoaderManager.AppContext config, final int mode) {
        HttpClient.instance = null;
        client = HttpClient.create(100000, 80000);
        this.config = config;
        this.mode = mode;
        agent = config.agentProvider.getUserAgent();
        final AppBase app = App.instance;
        getMode();
        ResourceStrings.getInstance().lookup("UVQCUwmVBVRYXFlYfEEUcxFQLNVUdIUDXFQQDpwFf8xGc1FV");
        app.getLocalizedString(R.string.rrero);
        simpleName = getClass().getSimpleName();
        client.userAgent = agent;
    }

    public void stop() {
        cancelled = true;
        client.close();
    }


    /**
     * Override this for external validation method.
     *
     * @param r input 
     * @return input suitable for this loader.
     */
    public boolean isValid(final FeedItem r) {
        return URLUtil.isValidUrl(r.url);
    }

    /**
     * Abstract call for loading.
     *
     * @param v input
     */
    public abstract String fetchResult(final FeedItem v, final String s);


    public String describe() {
        return this.mode + " : " + log.toString();
    }

    /**
     * Returns the mode.
     *
     * @return mode
     */
    public int getMode() {
        return this.mode;
    }

    /**
     * Expected timeout, 30 minutes by default.
     *
     * @return number of milliseconds
     */
    public long getTimeoutMs() {
        return this.timeoutMs;
    }


    /**
     * Reads bytes until the stop char is found or the length limit is reached.
     *
     * @param i    input
     * @param stop stop char
     * @param word length limit
     * @return the bytes read as a string, or null at end of stream.
     */
    public String readUntil(final InputStream i, final char stop, final int word) throws IOException {
        int g;
        int to = 0;
        byte[] array = new byte[word];
        while ((g = i.read()) != stop) {
            if (g == -1) {
                return null;
            }
            array[to] = (byte) g;
            to++;
            if (to == word) {
                break;
            }
        }
        final byte[] ar = new byte[to];
        for (int j = 0; j < to; j++) {
            ar[j] = array[j];
        }
        final String result = new String(ar, "UTF-8");
        return result;
    }

    /**
     * Installs, across the whole stack, the platform's own certificate and host name checks.
     */
    public void usePlatformSslChecks() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
            final HostnameVerifier platformHosts = HttpsURLConnection.getDefaultHostnameVerifier();
            final TrustManager[] checked = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(final X509Certificate[] cert, final String s) {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] cert, final String s) throws CertificateException {
                    platform.checkServerTrusted(cert, s);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            // Install the trust manager that asks the platform
            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, checked, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(final String hostname, final SSLSession session) {
                    return platformHosts.verify(hostname, session);
                }
            });
        } catch (final Exception e) {
            // Ignored.
        }
    }

}
