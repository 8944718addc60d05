/*
 * Reads and writes the repeat and shuffle flags in the private "playback" preferences file, both
 * defaulting to false until set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Repeat (the current track again at its end) and shuffle, kept across starts.
 */
public class PlaybackSettings {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("playback", Context.MODE_PRIVATE);
    }

    public static boolean isRepeat(Context context) {
        return prefs(context).getBoolean("repeat", false);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value without blocking.
     */
    public static void setRepeat(Context context, boolean repeat) {
        prefs(context).edit().putBoolean("repeat", repeat).apply();
    }

    public static boolean isShuffle(Context context) {
        return prefs(context).getBoolean("shuffle", false);
    }

    public static void setShuffle(Context context, boolean shuffle) {
        prefs(context).edit().putBoolean("shuffle", shuffle).apply();
    }
}
