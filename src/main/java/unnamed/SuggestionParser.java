/*
 * Walks the XML event stream once, collecting the data attribute of every suggestion start tag in
 * document order, however deeply it is nested.
 */
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the suggestion service's toolbar XML:
 * {@code <toplevel><CompleteSuggestion><suggestion data="..."/></CompleteSuggestion>...</toplevel>}.
 */
public class SuggestionParser {

    /**
     * The suggestions in the stream, in order, or null when it is not readable XML. Closes the stream.
     */
    public static ArrayList<String> parse(InputStream input) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration or fall back to
            // its default.
            parser.setInput(input, null);
            ArrayList<String> list = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "suggestion".equals(parser.getName())) {
                    String data = parser.getAttributeValue(null, "data");
                    // Suggestion tags without a data attribute are skipped rather than added as
                    // null.
                    if (data != null) {
                        list.add(data);
                    }
                }
            }
            return list;
        } catch (XmlPullParserException | IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, success or failure; a failed close is ignored so
            // it cannot replace the result.
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
