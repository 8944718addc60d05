/*
 * Null-tolerant string checks plus URL form encoding in UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // Unlike isEmpty, whitespace-only text such as "  " also counts as blank.
        return text == null || text.trim().length() == 0;
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached.
            return text;
        }
    }
}
