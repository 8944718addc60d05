/*
 * Reserves room for a divider drawable beside each RecyclerView item in getItemOffsets and paints
 * it there in onDraw. Both methods use the same drawable and the orientation fixed at
 * construction. A grid layout manager changes the offsets only, splitting the width among its
 * columns, while onDraw still paints below or to the right of each child.
 */
package com.sybelia.songfinder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider after each item: below it for a vertical list, right of it for a horizontal
 * one. In a grid the columns are also spaced by the divider's width.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final boolean vertical;

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        this.divider = divider;
        // Any orientation other than LinearLayoutManager.VERTICAL counts as horizontal.
        this.vertical = orientation == LinearLayoutManager.VERTICAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A drawable with no intrinsic size reports -1, so both sizes are clamped to 0 to keep the
        // offsets from going negative.
        int width = Math.max(0, divider.getIntrinsicWidth());
        int height = Math.max(0, divider.getIntrinsicHeight());
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            // Equal column gaps: each cell gives up its share of the space between columns.
            int spans = ((GridLayoutManager) manager).getSpanCount();
            int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            // With 3 spans and width 12, the columns get left/right offsets of 0/8, 4/4 and 8/0.
            // Every inner gap is then 12 and the outer edges get none. Integer division can move a
            // pixel between neighbours.
            outRect.set(column * width / spans, 0, width - (column + 1) * width / spans, height);
        } else if (vertical) {
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, width, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding the translation makes the divider follow an item while it is animated or
            // swiped.
            int dx = Math.round(child.getTranslationX());
            int dy = Math.round(child.getTranslationY());
            int left = child.getLeft() + dx;
            int top = child.getTop() + dy;
            int right = child.getRight() + dx;
            int bottom = child.getBottom() + dy;
            if (vertical) {
                divider.setBounds(left, bottom, right, bottom + divider.getIntrinsicHeight());
            } else {
                divider.setBounds(right, top, right + divider.getIntrinsicWidth(), bottom);
            }
            divider.draw(c);
        }
    }
}
