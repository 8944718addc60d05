/*
 * Hands a bitmap to Palette's asynchronous generator and turns the finished palette into a single
 * callback. That callback is the dominant swatch when one exists, otherwise onPaletteEmpty.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

/**
 * Picks a bitmap's main colour off the main thread and reports it on the main thread.
 */
public final class PaletteHelper {

    private PaletteHelper() {
    }

    /**
     * Returns at once, and the callback runs later from the library's listener, so callers must
     * not expect a result on return.
     */
    public static void generate(Bitmap bitmap, final PaletteCallback callback) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // The dominant swatch is the most common colour; it is null only when there is none.
                Palette.Swatch swatch = palette != null ? palette.getDominantSwatch() : null;
                if (swatch != null) {
                    callback.onPaletteReady(swatch);
                } else {
                    callback.onPaletteEmpty();
                }
            }
        });
    }
}
