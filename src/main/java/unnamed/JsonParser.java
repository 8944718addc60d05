/*
 * Turns the themes JSON text into ThemeObjects in array order.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Reads the themes list: a JSON array of {"id": ..} objects.
 */
public class JsonParser {

    /**
     * The themes in the JSON, or null when it is null or not a themes list.
     */
    public static ArrayList<ThemeObject> parseThemes(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<ThemeObject> themes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // A missing "id" or a non-object entry throws, so one bad entry makes the whole
                // result null.
                themes.add(new ThemeObject(array.getJSONObject(i).getString("id")));
            }
            return themes;
        } catch (JSONException e) {
            return null;
        }
    }
}
