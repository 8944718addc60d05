/*
 * Wraps a theme id and builds its image address by putting the id into THEME_URL_FORMAT;
 * PlayerPreferences uses the same format.
 */
package unnamed;

/**
 * A background theme from the themes list; its image is on the app's data host under its id.
 */
public class ThemeObject {
    public static final String THEME_URL_FORMAT = "https://data.example/raw/upload/themes/%1$s.png";

    private final String id;

    public ThemeObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return String.format(THEME_URL_FORMAT, id);
    }
}
