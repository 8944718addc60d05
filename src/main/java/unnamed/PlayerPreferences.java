/*
 * Static accessors over the private "player" preferences file: help and rating flags, the chosen
 * theme id, an ad counter and several switches. Every setter uses apply(), so writes are
 * asynchronous but visible to the next read. getBackgroundUrl builds on getTheme, turning the
 * stored id into an image address through ThemeObject's format.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and flags.
 */
public class PlayerPreferences {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    public static boolean isHelpShown(Context context) {
        return prefs(context).getBoolean("help_shown", false);
    }

    public static void setHelpShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean("help_shown", shown).apply();
    }

    public static void saveTheme(Context context, String themeId) {
        prefs(context).edit().putString("theme", themeId).apply();
    }

    public static String getTheme(Context context) {
        // Null until saveTheme has stored an id; ThemeAdapter compares this with each theme's id
        // to place the check mark.
        return prefs(context).getString("theme", null);
    }

    /**
     * The saved theme's image, or null while no theme is chosen.
     */
    public static String getBackgroundUrl(Context context) {
        String themeId = getTheme(context);
        // An empty or missing id yields null rather than an address with nothing in it; otherwise
        // the id fills the format's single placeholder, exactly as ThemeObject.getImageUrl does.
        return StringUtils.isEmpty(themeId) ? null : String.format(ThemeObject.THEME_URL_FORMAT, themeId);
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean("rated", false);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean("rated", rated).apply();
    }

    public static int getAdCounter(Context context) {
        return prefs(context).getInt("ad_counter", 0);
    }

    public static void setAdCounter(Context context, int counter) {
        prefs(context).edit().putInt("ad_counter", counter).apply();
    }

    /**
     * Unlike the other flags this defaults to true, so it reports true until false is stored under
     * this key.
     */
    public static boolean shouldShowStartAd(Context context) {
        return prefs(context).getBoolean("start_ad", true);
    }

    public static boolean isHideBackgroundWarning(Context context) {
        return prefs(context).getBoolean("hide_background_warning", false);
    }

    public static void setHideBackgroundWarning(Context context, boolean hide) {
        prefs(context).edit().putBoolean("hide_background_warning", hide).apply();
    }

    public static boolean isPremium(Context context) {
        return prefs(context).getBoolean("premium", false);
    }

    public static boolean isAdsRemoved(Context context) {
        return prefs(context).getBoolean("ads_removed", false);
    }
}
