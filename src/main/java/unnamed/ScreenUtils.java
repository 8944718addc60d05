/*
 * Reads the default display's metrics through the activity's window manager and returns the pixel
 * width at index 0 and the height at index 1.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The display's width and height in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
