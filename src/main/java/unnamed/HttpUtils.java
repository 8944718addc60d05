/*
 * Funnels every request through one place, so a test server can be substituted by setting a system
 * property.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's web requests: the one place every client goes through. When the system property
 * songfinder.server is set (e.g. "http://127.0.0.1:8765"), each request is sent there instead, with
 * the URL's path and query kept.
 */
public class HttpUtils {
    public static final String SERVER_PROPERTY = "songfinder.server";

    /**
     * The URL as the app gives it, or its path and query on the songfinder.server base when that is set.
     * Image loaders that open URLs themselves use this too.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || server == null || server.length() == 0) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        // The trailing slash is stripped because the kept path already begins with '/'.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + (pathStart < 0 ? "/" : url.substring(pathStart));
    }

    /**
     * The answer's body for a GET of the URL, or null when the request fails or does not answer 200.
     */
    public static InputStream openStream(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
            // Connecting and each read give up after 15 seconds, and the resulting IOException
            // becomes null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            // The caller owns the returned stream and must close it.
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
