// Stand-in for the YouTube helper library's floating-window base view (not served by any
// registry): a RelativeLayout that a service shows in a window of its own. The subclass builds
// itself in onInit, which the constructors call once the context is set.
package com.ypyproductions.youtubeapi.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class DBWindowFloatView extends RelativeLayout {

    protected Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private boolean minimizePlayer;

    public DBWindowFloatView(Context context) {
        super(context);
        setUp(context);
    }

    public DBWindowFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public DBWindowFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    private void setUp(Context context) {
        this.context = context;
        onInit();
    }

    /**
     * Builds the view; called once from the constructors.
     */
    public void onInit() {
    }

    /**
     * Adds the view in an overlay window with these parameters, or moves and resizes the window
     * it is in already.
     */
    public void showInWindow(WindowManager.LayoutParams params) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(this, params);
        } else {
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * Takes the view out of its window.
     */
    public void onDestroy() {
        if (windowManager != null) {
            windowManager.removeView(this);
            windowManager = null;
        }
    }

    /**
     * The back key reaches the view while its window has focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Hook for the back key or button; the subclass decides what back means.
     */
    public void onBack() {
    }

    public boolean isMinimizePlayer() {
        return minimizePlayer;
    }

    public void setMinimizePlayer(boolean minimizePlayer) {
        this.minimizePlayer = minimizePlayer;
    }

    public void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
