/*
 * Adds a draggable switch to the support bottom sheet behaviour and gates every touch and
 * nested-scroll entry point on it. When the switch is off the sheet ignores the user, and setState
 * calls still move it.
 */
package com.sybelia.songfinder.behavior;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom sheet behaviour that can ignore drags, so only code moves the sheet. Set it on the sheet
 * with app:layout_behavior; the inherited static from(view) then returns this class.
 */
public class DBBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Starts true, so the sheet acts as a plain bottom sheet until setDraggable(false) is called.
     */
    private boolean draggable = true;

    public DBBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // The short-circuit skips super entirely when dragging is off, so the parent never starts
        // tracking a drag on the sheet.
        return draggable && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return draggable && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int axes, int type) {
        // Refusing the nested scroll keeps a scrolling list inside the sheet from dragging the
        // sheet along with it.
        return draggable && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
