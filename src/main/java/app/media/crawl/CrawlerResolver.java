/*
 * Resolves a media page URL to a direct download URL through a remote conversion service, in three
 * HTTP stages that share one client. First it POSTs a JSON job request, whose response names a
 * token. Then it sends a request to the prefix plus that token, and finally it polls for status
 * until the response lists a format URL or reports "failed". On success the URL is stored on the
 * FeedItem and fetchResult returns null; any other outcome returns a message string. CrawlerKeys
 * supplies the endpoint, header names and values and JSON keys, all looked up through
 * ResourceStrings when the resolver is built, and isValid probes the found URL afterwards.
 */
package app.media.crawl;

import com.zz.invenio.carmen.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.player.util.AppConfig;
import app.locale.HttpClient;
import app.locale.LocaleConfig;
import app.player.model.FeedItem;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import app.util.ResourceStrings;

public class CrawlerResolver extends BaseLoader {
    /**
     * Built once per resolver; every request and JSON lookup in fetchResult reads its strings, so
     * replacing it changes all three stages at once.
     */
    public CrawlerKeys keyManager = new CrawlerKeys();

    public CrawlerResolver(LoaderManager.AppContext config) {
        // The 5 passed here matches the value getMode returns; keep the two in step.
        super(config, 5);
    }

    /**
     * Returns null when videoTask.url was set, otherwise the cancelled, timeout, network-error,
     * failure or exception message; log collects a trace of each stage whatever the outcome.
     */
    @Override
    public String fetchResult(FeedItem videoTask, String monitorId) {
        log.append(videoTask.mediaUrl).append(this.config.newLine);
        AppConfig.getInstance();
        // Set before any request, so the extension is ".webm" even when resolution fails.
        videoTask.extension = ".webm";

        String errorResult = null;
        try {
            // Stage one: the body is the JSON job request from buildRequestBody, sent to the
            // endpoint with the referer and origin values looked up in keyManager.
            client.setBody(new HttpClient.FormBody(CrawlerKeys.getEndpoint(keyManager),keyManager.buildRequestBody(videoTask.mediaUrl)));
            client.setHeader(LocaleConfig.getInstance().acceptHeader, "*/*");
            client.setHeader(CrawlerKeys.getRefererHeader(keyManager), CrawlerKeys.getRefererValue(keyManager));
            client.setHeader(LocaleConfig.getInstance().originHeader, CrawlerKeys.getOriginValue(keyManager));
            client.setHeader(LocaleConfig.getInstance().extraHeader, LocaleConfig.getInstance().extraHeaderValue);
            client.execute();

            log.append("1 resp: ").append(client.getResponseCode()).append(this.config.newLine);

            InputStream inputStream = client.getInputStream();
            // Lines are joined without separators; JSON parsing does not need them.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, LocaleConfig.getInstance().key));
            StringBuilder responseBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }

            log.append("js: ").append(responseBuilder).append(this.config.newLine);
            
            // The token is a string under the root object; a missing key throws a JSONException,
            // which the last catch turns into its message.
            String urlToken = 
                new JSONObject(responseBuilder.toString())
                .getJSONObject(CrawlerKeys.getJsonRootKey(keyManager))
                .getString(CrawlerKeys.getJsonUrlKey(keyManager));

            try { inputStream.close();} catch (Exception e) { e.printStackTrace(); }

            // Cancellation is checked only after the stream and client are closed, so returning
            // here does not leave the connection open.
            client.close();
            if (cancelled) {
                cancelled = false;
                return this.config.cancelled;
            }

            // apiUrl is reused unchanged by stage two and by every poll.
            String apiUrl = CrawlerKeys.getUrlPrefix(keyManager) + urlToken;

            client.setBody(new HttpClient.FormBody(4, apiUrl));
            client.setHeader(LocaleConfig.getInstance().acceptHeader, "*/*");
            client.setHeader(CrawlerKeys.getRefererHeader(keyManager), CrawlerKeys.getRefererValue(keyManager));
            client.setHeader(LocaleConfig.getInstance().originHeader, CrawlerKeys.getOriginValue(keyManager));
            client.setHeader(LocaleConfig.getInstance().extraHeader, LocaleConfig.getInstance().extraHeaderValue);
            client.execute();

            client.getResponseCode();

            log.append("2 resp: ").append(client.getResponseCode()).append(this.config.newLine);
            // retryCount starts at 10 and drops only on a pending poll, so the loop makes at most
            // 11 polls, logged as tries 0 to 10. Each poll follows a 1.5 s wait, about 16.5 s of
            // waiting in all before giving up.
            int retryCount = 10;

            // Poll the job status until a download URL shows up, the job fails or the retries run out.
            while (retryCount >= 0) {
                if (cancelled) {
                    cancelled = false;
                    return this.config.cancelled;
                }
                log.append("@try: ").append(10 - retryCount).append(" : ");
                
                // wait needs this object's monitor; a notify on it or an interrupt ends the pause
                // early, and the catch returns the cancelled message if cancelled is set by then.
                synchronized (this) {
                    try { wait(1500L); } catch (Exception ex) {
                        ex.printStackTrace();
                        if (cancelled) {
                            cancelled = false;
                            return this.config.cancelled;
                        }
                    }
                }
                
                client.setBody(new HttpClient.FormBody(1, apiUrl));
                client.setHeader(LocaleConfig.getInstance().acceptHeader, "*/*");
                client.setHeader(CrawlerKeys.getRefererHeader(keyManager), CrawlerKeys.getRefererValue(keyManager));
                client.setHeader(LocaleConfig.getInstance().originHeader, CrawlerKeys.getOriginValue(keyManager));
                client.setHeader(LocaleConfig.getInstance().extraHeader, LocaleConfig.getInstance().extraHeaderValue);
                client.setHeader(LocaleConfig.getInstance().originHeader, LocaleConfig.getInstance().defaultOrigin);
                // Poll requests also carry the user agent from the agent provider, which stages
                // one and two do not send.
                client.setHeader(LocaleConfig.getInstance().userAgentHeader, this.config.agentProvider.getUserAgent());
                client.execute();
            
                log.append("3 resp: ").append(client.getResponseCode()).append(this.config.newLine);
                InputStream responseStream = client.getInputStream();
                reader = new BufferedReader(new InputStreamReader(responseStream, LocaleConfig.getInstance().key));
                responseBuilder = new StringBuilder();

                ResourceStrings.getInstance().lookup("XdAWF1WCaURaalwYfMUUXRAQGFVUdIUWeNgTDBlSZIkSct1B");

                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                responseStream.close();

                JSONObject rootObj = new JSONObject(responseBuilder.toString());

                rootObj = rootObj.getJSONObject(CrawlerKeys.getJsonRootKey(keyManager));
                String jState = rootObj.getString(CrawlerKeys.getJsonStateKey(keyManager));
                String formUrl = null;

                try {
                    // A missing or non-array formats entry is caught here, so the poll only counts
                    // as pending instead of ending the resolution.
                    JSONArray formatsArray = rootObj.getJSONArray(CrawlerKeys.getJsonFormatsKey(keyManager));

                    // Only the first format is used; an empty array leaves formUrl null, the same
                    // as a missing one.
                    if (formatsArray.length() > 0) {
                        JSONObject firstFormat = formatsArray.getJSONObject(0);
                        formUrl = firstFormat.getString(CrawlerKeys.getUrlKey(keyManager));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.append(" noformats | ");
                }

                log.append("js: ").append("state: ").append(jState).append("; url: ").append(formUrl).append(this.config.newLine);

                if (formUrl != null) {
                    videoTask.url = formUrl;
                    break;
                } else {
                    // State "failed" ends polling at once with the failure string; any other state
                    // spends one retry. Example: pending, pending, then a format URL on the third
                    // poll leaves retryCount at 8 and breaks with the URL stored on the task.
                    if (!jState.equals("failed")) {
                        retryCount--;
                    } else {
                        errorResult = App.getInstance().getString(R.string.rrero);
                        log.append("FAILED");
                        break;
                    }
                }
            }

            // No direct URL and no failure message means the retries ran out, which is reported as
            // a timeout.
            if (videoTask.getDirectUrl() == null && errorResult == null) {
                errorResult = this.config.timeoutMessage;
                log.append(errorResult).append(this.config.newLine);
            }
            return errorResult;
        } catch (UnknownHostException unknownHostException) {
            errorResult = this.config.networkErrorMessage;
            unknownHostException.printStackTrace();
            return errorResult;
        } catch (SocketException socketException) {
            errorResult = this.config.networkErrorMessage;
            socketException.printStackTrace();
            return errorResult;
        } catch (SocketTimeoutException timeoutException) {
            errorResult = this.config.timeoutMessage;
            timeoutException.printStackTrace();
            return errorResult;
        } catch (Exception exception) {
            exception.printStackTrace();
            client.close();
            if (this.cancelled == true) {
                errorResult = this.config.cancelled;
                this.cancelled = false;
            } else {
                errorResult = exception.getMessage();
                log.append(" exc: ").append(errorResult);
            }
            return errorResult;
        }
    }

    /**
     * Follows redirects and closes the client on every path. If the request throws, the link is
     * not valid.
     */
    @Override
    public boolean isValid(FeedItem task) {
        // Reuses the client field that fetchResult works with, replacing its body with the found
        // URL.
        HttpClient client = this.client;
        client.setBody( new HttpClient.FormBody(1, task.url));
        boolean isValidResult = true;

        try {
            // Redirects are followed so that the code and length checked belong to the final
            // response.
            this.client.setFollowRedirects(true);
            this.client.execute();
            log.append( this.config.newLine)
               .append("ch_link: ")
               .append(this.client.getResponseCode())
               .append("; cl: ")
               .append(this.client.getContentLength());

            // Example: a 200 response of 50000 bytes passes; a 403, or any response under 30000
            // bytes such as a 12000-byte page, fails.
            if (this.client.getResponseCode() != 403 && this.client.getContentLength() >= 30000L) {
                return isValidResult;
            }
            isValidResult = false;
        } catch (Exception e) {
            e.printStackTrace();
            isValidResult = false;
        } finally {
            try { this.client.close(); } catch (Exception e) {}
        }

        return isValidResult;
    }

    @Override
    public int getMode() {
        return 5;
    }
    
    /**
     * Holds every service-specific string the resolver sends or reads; each value is looked up
     * once in the constructor, and the static getters only return the matching field of the given
     * instance.
     */
    public static class CrawlerKeys {
        /**
         * endpoint and urlPrefix are not final, unlike the other fields, so they can be reassigned
         * after construction.
         */
        public String endpoint;
        public String urlPrefix;
        public final String refererHeader;
        public final String refererValue;
        public final String originValue;
        public final String jsonRootKey;
        public final String jsonUrlKey;
        public final String urlKey;
        public final String jsonStateKey;
        public final String jsonFormatsKey;
        
        public CrawlerKeys() {
            this.endpoint = ResourceStrings.getInstance().lookup("BYFDCJGWPJUZbNAMfUBCW1FQQQAUdIUUZR1FD9gSP1UHJ8VA");
            this.urlPrefix = ResourceStrings.getInstance().lookup("HkQWAB2WfcUYCMQNfURUMcAQXUlVdIEXbdAEDpwFLthGPclU");
            this.refererHeader = ResourceStrings.getInstance().lookup("EUlDABjDOd0YHQlYfoEDYxFQWUlUdIEDfRAQDt1TZIESJoAU");
            this.refererValue = ResourceStrings.getInstance().lookup("GEQCFV2XMFUZCEQMfIEUfdAQLNgVdIEUZFFFDFlFDJ0TVtFU");
            this.originValue = ResourceStrings.getInstance().lookup("HgwXUYWWIhENWRgZfA0XI0FQAJgBdI0XNMlQD1lSDtxGL41B");
            this.jsonRootKey = ResourceStrings.getInstance().lookup("RRFXDVWWARkZFAQYfcBXf1FQKJgBdIUDdFwQDFVHc0UGatwW");
            this.jsonUrlKey = ResourceStrings.getInstance().lookup("FMVWBFzWPJEabhgYfAhCZ1FQBRAAdI0WaxFQDFVHb8RGUl1B");
            this.urlKey = ResourceStrings.getInstance().lookup("AEwWGd2XYgENWFwafcBWf1FQQgVAdIEDbBwRDtlGf4kSfhlV");
            this.jsonStateKey = ResourceStrings.getInstance().lookup("XNQXENjCLREaVFlZfsEUPQAQQc1WdIEWdx1FDxAHfMUHJogW");
            this.jsonFormatsKey = ResourceStrings.getInstance().lookup("GcgWTc2WJB0MbV1ZfExCPQAQTQAAdIEXddgRDpgGZ0UGIglV");
        }
        
        public static String getEndpoint(CrawlerKeys instance) {
            return instance.endpoint;
        }
        
        public static String getUrlKey(CrawlerKeys instance) {
            return instance.urlKey;
        }
        
        public static String getRefererHeader(CrawlerKeys instance) {
            return instance.refererHeader;
        }
        
        public static String getRefererValue(CrawlerKeys instance) {
            return instance.refererValue;
        }
        
        public static String getOriginValue(CrawlerKeys instance) {
            return instance.originValue;
        }
        
        public static String getJsonRootKey(CrawlerKeys instance) {
            return instance.jsonRootKey;
        }
        
        public static String getJsonUrlKey(CrawlerKeys instance) {
            return instance.jsonUrlKey;
        }
        
        public static String getUrlPrefix(CrawlerKeys instance) {
            return instance.urlPrefix;
        }
        
        public static String getJsonStateKey(CrawlerKeys instance) {
            return instance.jsonStateKey;
        }
        
        public static String getJsonFormatsKey(CrawlerKeys instance) {
            return instance.jsonFormatsKey;
        }
        
        /**
         * Wraps the media URL in a fixed JSON job request. Example: a"b becomes {"type":
         * "crawler", "params": {"video_url":"a\"b"}}. A null argument is concatenated as the text
         * null, and only backslash and double quote are escaped.
         */
        public String buildRequestBody(String requestData) throws UnsupportedEncodingException {
            // Escape the characters that would otherwise end the JSON string value early.
            String escapedData = requestData == null ? null : requestData.replace("\\", "\\\\").replace("\"", "\\\"");
            String jsonBodyStart = "{\"type\": \"crawler\", \"params\": {\"video_url\":\"";
            String jsonBodyEnd = "\"}}";
            String finalJsonBody = jsonBodyStart + escapedData + jsonBodyEnd;

            return finalJsonBody;
        }
    }
}
