/*
 * Reads a whole response body into memory as UTF-8 text, opening the connection through HttpUtils.
 * Any failure, whether the request, the status or the read, ends as null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a URL's answer as text.
 */
public class HttpDownloader {

    /**
     * The UTF-8 body of the URL's answer, or null when the request fails.
     */
    public static String downloadString(String url) {
        InputStream input = HttpUtils.openStream(url);
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path; a failure while closing is ignored so it cannot
            // replace the result.
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
