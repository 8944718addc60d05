/*
 * Adds nothing to DividerItemDecoration: the constructor passes all three arguments straight
 * through, so offsets and drawing are the same.
 */
package com.sybelia.songfinder.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Grid spacing decoration; same logic as {@link DividerItemDecoration}.
 */
public class ItemDividerDecoration extends DividerItemDecoration {

    public ItemDividerDecoration(Context context, int orientation, Drawable divider) {
        super(context, orientation, divider);
    }
}
