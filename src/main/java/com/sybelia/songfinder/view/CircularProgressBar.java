/*
 * Draws a spinner that keeps no state: each frame works out the arc's angle from the uptime clock
 * and asks for the next frame while the view is shown.
 */
package com.sybelia.songfinder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.sybelia.songfinder.R;

/**
 * Indeterminate spinner: an accent-coloured arc that turns once a second while the view is shown.
 */
public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp, converted to pixels with the screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke lies outside the arc's path, so the diameter is cut by one full stroke
        // width to keep the arc inside the view. Example: a 48 px view with a 6 px stroke gets a
        // radius of 21.
        float radius = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The start angle grows by 0.36 degrees per millisecond of the current second, a full turn
        // every 1000 ms, and the arc spans 270 degrees. Example: 250 ms into a second, the arc
        // starts at 90 degrees.
        canvas.drawArc(bounds, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270, false, paint);
        // onDraw only runs while visible, so the rotation stops when the view is hidden.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
