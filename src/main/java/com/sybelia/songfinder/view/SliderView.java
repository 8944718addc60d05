/*
 * Draws a horizontal slider from max, value and processColor, and each setter stores its value,
 * clamping where needed, then invalidates so onDraw repaints. onDraw maps value to an x between
 * the padded edges, inset by the thumb radius. onTouchEvent maps a finger's x back with the
 * inverse formula, clamps it through setValue and reports it to the listener.
 */
package com.sybelia.songfinder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal seek bar: a track line, the part up to the value filled in the process colour and a
 * round thumb. Dragging or tapping reports the value under the finger.
 */
public class SliderView extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, so the 2dp stroke and the 6dp thumb radius scale with the screen.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private int max = 100;
    private int value;
    private int processColor = Color.WHITE;
    private OnValueChangedListener listener;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2 * density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setValue(int value) {
        // Clamped to 0..max, so a drag past either end reports 0 or max.
        this.value = Math.max(0, Math.min(max, value));
        invalidate();
    }

    public void setProcessColor(int processColor) {
        this.processColor = processColor;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /** Asks for a new measure and layout, e.g. after the parent changed size on rotation. */
    public void setOnReCalculate(boolean reCalculate) {
        if (reCalculate) {
            requestLayout();
            invalidate();
        }
    }

    private float thumbRadius() {
        return 6 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        float y = getHeight() / 2f;
        // Example: width 200, no padding, density 2 gives r 12 and a track from 12 to 188, so
        // value 50 of 100 gives x 100. A max of 0 or less puts the thumb at left instead of
        // dividing by zero.
        float x = left + (right - left) * (max > 0 ? value / (float) max : 0);
        // The unfilled part, from the thumb to the right end, is translucent white. The thumb is
        // drawn last so it covers the line ends.
        paint.setColor(0x66FFFFFF);
        canvas.drawLine(x, y, right, y, paint);
        paint.setColor(processColor);
        canvas.drawLine(left, y, x, y, paint);
        canvas.drawCircle(x, y, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A touch down alone leaves the value unchanged; only move and up set it.
        if (action == MotionEvent.ACTION_DOWN) {
            // Keeps a pager or sheet around from taking the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float r = thumbRadius();
            float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * r;
            // Inverse of onDraw's mapping: in the example above, a touch at x 100 gives (100 - 12)
            // / 176 * 100 = 50.
            setValue(Math.round((event.getX() - getPaddingLeft() - r) / width * max));
            // The listener hears every move and the final up, even when the value did not change.
            if (listener != null) {
                listener.onValueChanged(value);
            }
        }
        // Returning true for ACTION_DOWN keeps the later move and up events of the gesture coming
        // to this view.
        return true;
    }
}
