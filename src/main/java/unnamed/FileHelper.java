/*
 * Reports whether the device runs API level 19 (KitKat) or later.
 */
package unnamed;

import android.os.Build;

public class FileHelper {
    public static boolean isKitKatOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
