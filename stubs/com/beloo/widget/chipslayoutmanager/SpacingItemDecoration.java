// Stand-in for ChipsLayoutManager's SpacingItemDecoration: half of each spacing on every side of a
// chip, so neighbours end up one full spacing apart.
package com.beloo.widget.chipslayoutmanager;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontal;
    private final int vertical;

    public SpacingItemDecoration(int spaceBetweenItemsHorizontal, int spaceBetweenItemsVertical) {
        horizontal = spaceBetweenItemsHorizontal;
        vertical = spaceBetweenItemsVertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(horizontal / 2, vertical / 2, horizontal / 2, vertical / 2);
    }
}
