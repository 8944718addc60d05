/*
 * Receives PaletteHelper.generate's result: one of the two methods, once per request.
 */
package unnamed;

import android.support.v7.graphics.Palette;

public interface PaletteCallback {
    void onPaletteReady(Palette.Swatch swatch);

    void onPaletteEmpty();
}
