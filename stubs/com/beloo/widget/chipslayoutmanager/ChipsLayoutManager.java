// Stand-in for ChipsLayoutManager (com.beloo.widget:ChipsLayoutManager): lays chips out left to
// right in rows stacked top to bottom, scrolling vertically. Every item is laid out (chip lists are
// short); the height wraps the rows.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    /** Row strategy that stretches the chips of a row until they fill its width. */
    public static final int STRATEGY_FILL_VIEW = 2;

    private int childGravity = Gravity.CENTER_VERTICAL;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;
    private IChildGravityResolver gravityResolver;
    private int rowStrategy;
    private boolean withLastRow;
    private int contentHeight;
    private int scrollOffset;

    public static Builder newBuilder(Context context) {
        return new ChipsLayoutManager().new Builder();
    }

    public class Builder {

        public Builder setChildGravity(int gravity) {
            childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            scrollingEnabled = enabled;
            return this;
        }

        public Builder setMaxViewsInRow(int max) {
            maxViewsInRow = max;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            gravityResolver = resolver;
            return this;
        }

        /** Only rows (HORIZONTAL, 1) are laid out. */
        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return this;
        }

        public Builder withLastRow(boolean withLastRow) {
            ChipsLayoutManager.this.withLastRow = withLastRow;
            return this;
        }

        public ChipsLayoutManager build() {
            return ChipsLayoutManager.this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int space = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int rowWidth = 0;
        List<View> row = new ArrayList<>();
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = width(child);
            // Rows always fill from the left padding, whereas the library can also lay rows out
            // right to left under an RTL layout direction.
            if (!row.isEmpty() && (rowWidth + width > space || row.size() >= maxViewsInRow)) {
                top += layoutRow(row, space - rowWidth, top, false);
                rowWidth = 0;
            }
            row.add(child);
            rowWidth += width;
        }
        top += layoutRow(row, space - rowWidth, top, true);
        contentHeight = top + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    /** Lays one row out from the left edge at the given top, clears it and returns its height. */
    private int layoutRow(List<View> row, int free, int top, boolean last) {
        int rowHeight = 0;
        for (View child : row) {
            rowHeight = Math.max(rowHeight, height(child));
        }
        // Only STRATEGY_FILL_VIEW changes chip widths here; any other strategy value, including
        // the library's centring and space-filling strategies, falls back to plain left packing.
        int extra = rowStrategy == STRATEGY_FILL_VIEW && (!last || withLastRow) && free > 0 && !row.isEmpty()
                ? free / row.size() : 0;
        int left = getPaddingLeft();
        for (View child : row) {
            int gravity = (gravityResolver != null ? gravityResolver.getItemGravity(getPosition(child)) : childGravity)
                    & Gravity.VERTICAL_GRAVITY_MASK;
            int width = width(child) + extra;
            int height = height(child);
            int y = top + (gravity == Gravity.BOTTOM ? rowHeight - height
                    : gravity == Gravity.CENTER_VERTICAL ? (rowHeight - height) / 2 : 0);
            layoutDecoratedWithMargins(child, left, y, left + width, y + height);
            left += width;
        }
        row.clear();
        return rowHeight;
    }

    private int width(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int height(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && contentHeight > getHeight();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int delta = Math.max(-scrollOffset, Math.min(dy, contentHeight - getHeight() - scrollOffset));
        scrollOffset += delta;
        offsetChildrenVertical(-delta);
        return delta;
    }
}
