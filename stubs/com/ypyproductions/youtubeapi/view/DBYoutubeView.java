// Stand-in for the YouTube helper library's embedded video player view (not served by any
// registry). It plays no video: it keeps the state (-1 none, 1 playing, 2 paused, 0 ended), the
// position and the duration that the calls on it imply, and tells its listeners on the main looper.
package com.ypyproductions.youtubeapi.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DBYoutubeView extends FrameLayout {

    public interface OnInitYoutubeListener {
        void onInitialized();
    }

    public interface OnYoutubeStateListener {
        void onStateChanged(int state);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnInitYoutubeListener initListener;
    private OnYoutubeStateListener stateListener;
    private boolean initialized;
    private int state = -1;
    private long durationMs;
    /**
     * The position at startedAt (uptime ms); while playing it runs on in real time from there.
     */
    private long positionMs;
    private long startedAt;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            setState(0);
        }
    };

    public DBYoutubeView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public DBYoutubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setOnInitYoutubeListener(OnInitYoutubeListener listener) {
        this.initListener = listener;
    }

    public void setOnYoutubeStateListener(OnYoutubeStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * The player page "loads" at once: the view is initialised on the next main-looper turn.
     */
    public void loadPlayerPage(String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (initListener != null) {
                    initListener.onInitialized();
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getState() {
        return state;
    }

    /**
     * Stand-in only: the real player learns the length from the video; here the caller tells it.
     */
    public void setDuration(long seconds) {
        durationMs = seconds * 1000;
        scheduleEnd();
    }

    public long getDuration() {
        return durationMs / 1000;
    }

    public long getCurrentPos() {
        return currentMs() / 1000;
    }

    public void loadVideo(String id, int startSeconds) {
        setState(1);
        positionMs = startSeconds * 1000L;
        scheduleEnd();
    }

    public void play() {
        setState(1);
    }

    public void pause() {
        setState(2);
    }

    public void seekTo(int seconds) {
        positionMs = seconds * 1000L;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        positionMs = currentMs();
        state = -1;
    }

    public void destroy() {
        release();
        initialized = false;
        initListener = null;
        stateListener = null;
    }

    private long currentMs() {
        long pos = positionMs;
        if (state == 1) {
            pos += SystemClock.uptimeMillis() - startedAt;
        }
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    private void setState(final int newState) {
        positionMs = currentMs();
        startedAt = SystemClock.uptimeMillis();
        state = newState;
        scheduleEnd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onStateChanged(newState);
                }
            }
        });
    }

    /**
     * While playing with a known duration, the track ends (state 0) when the position reaches it.
     */
    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (state == 1 && durationMs > 0) {
            handler.postDelayed(endRunnable, Math.max(0, durationMs - currentMs()));
        }
    }
}
