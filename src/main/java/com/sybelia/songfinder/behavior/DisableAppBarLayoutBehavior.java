/*
 * Adds a lock flag to the app bar's default behaviour. When locked, each of the three overrides
 * returns false before calling super, so the coordinator sends the bar neither nested scrolls nor
 * touch drags.
 */
package com.sybelia.songfinder.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * App bar behaviour that, when locked, neither follows nested scrolls nor drags; setExpanded
 * still works.
 */
public class DisableAppBarLayoutBehavior extends AppBarLayout.Behavior {
    /**
     * False by default, so the bar collapses and expands with scrolling until setLocked(true) is
     * called.
     */
    private boolean locked;

    public DisableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
                                       View target, int nestedScrollAxes, int type) {
        // Declining here means a scrolling sibling's offsets never reach the bar, so the bar keeps
        // its current expansion.
        return !locked && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return !locked && super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // Without this, a drag that starts on the bar itself could still move it while it is
        // locked.
        return !locked && super.onTouchEvent(parent, child, ev);
    }
}
