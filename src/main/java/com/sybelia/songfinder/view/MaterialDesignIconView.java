/*
 * A TextView whose only change is centred gravity. The one-argument constructor delegates with
 * null attributes, so both construction paths centre the text.
 */
package com.sybelia.songfinder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text view showing one of the icon_* glyph strings, centred.
 */
public class MaterialDesignIconView extends TextView {

    public MaterialDesignIconView(Context context) {
        this(context, null);
    }

    public MaterialDesignIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
