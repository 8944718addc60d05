/*
 * Runs a dimmed, locked player screen while music keeps playing. onCreate sets the player to state
 * 5, shows the current title and dims the screen to 30 percent, saving the earlier system
 * brightness and mode first. A touch on img_touch or leaving the app calls exitSaveMode, which
 * acts only while the state is still 5: it restores brightness, sets state 1, moves the floating
 * thumb and returns to MainActivity. A STOP media event restores brightness, sets state 0 and
 * closes without opening MainActivity.
 */
package com.sybelia.songfinder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

public class SaveModeActivity extends DBFragmentActivity {
    public static final String TAG = SaveModeActivity.class.getSimpleName();
    private RelativeLayout tubeFloatLayout;
    /**
     * Set on the first window focus so the floating layout's position is read only once.
     */
    private boolean positioned;
    /**
     * -1 means the system brightness could not be read, and restoreBrightness then leaves
     * brightness alone.
     */
    private int savedBrightness = -1;
    private int savedBrightnessMode = android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_mode);
        TextView headerTv = findViewById(R.id.tv_header);
        headerTv.setTypeface(boldFont);
        tubeFloatLayout = findViewById(R.id.layout_tube_float);
        TextView infoSaveTv = findViewById(R.id.tv_info_save_mode);
        infoSaveTv.setTypeface(regularFont);
        titleView = findViewById(R.id.tv_title);
        titleView.setTypeface(regularFont);
        // State 5 is the value exitSaveMode checks before doing any work.
        musicPlayer.setState(5);
        // Every touch event in a gesture calls exitSaveMode, but after the first one the state is
        // no longer 5, so the rest do nothing.
        findViewById(R.id.img_touch).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                exitSaveMode();
                return true;
            }
        });
        registerPlayerReceiver();
        showCurrentTitle();
        dimScreen(30);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // By the time the window gains focus the layout has been placed, so getX and getY return
        // laid-out coordinates.
        if (!positioned) {
            positioned = true;
            float currX = tubeFloatLayout.getX();
            float currY = tubeFloatLayout.getY();
            updateThumbPosition(currX, currY, true);
        }
    }

    private void showCurrentTitle() {
        YTItemObject item = musicPlayer.getCurrentSong();
        if (item != null) {
            titleView.setText(item.getTitle());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed, so the screen is left only by touch, the leave hint or a STOP
                // event.
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dimScreen(int percentage) {
        try {
            // Both values are read before setWindowBrightness overwrites them; if either read
            // throws, savedBrightness goes back to -1 so nothing is restored later.
            savedBrightness = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            savedBrightnessMode = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
        } catch (Exception e) {
            e.printStackTrace();
            savedBrightness = -1;
        }
        // Converts a percentage to the 0-255 scale with integer division: 30 gives 255 * 30 / 100
        // = 7650 / 100 = 76.
        setWindowBrightness(255 * percentage / 100);
    }

    private void setWindowBrightness(int brightness) {
        //Set the system brightness using the brightness variable value
        boolean needCustomChange = false;
        try {
            // Manual mode is written first so automatic brightness does not override the value
            // written next.
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();
            needCustomChange = true;
        }
        // The window-level override is applied when the settings write threw, and on KitKat and
        // older in every case.
        if (needCustomChange || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                //Get the current window attributes
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                // Window brightness is a 0 to 1 fraction: 76 becomes 76 / 255, about 0.30.
                layoutParams.screenBrightness = brightness / (float) 255;
                //Set the brightness of this window
                getWindow().setAttributes(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts back the system brightness and its mode read by dimScreen, when they could be read.
     */
    private void restoreBrightness() {
        if (savedBrightness != -1) {
            // setWindowBrightness forces manual mode, so the saved mode is written back after it;
            // the reverse order would leave the mode manual.
            setWindowBrightness(savedBrightness);
            try {
                android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void exitSaveMode() {
        if (musicPlayer.getState() == 5) {
            restoreBrightness();
            musicPlayer.setState(1);
            notifyOnPause = false;
            // Right-aligns the thumb: a 1080 px screen, a 300 px player and a 48 px margin give
            // 1080 - 300 - 48 = 732.
            float thumbX = getScreenWidth()
                    - getResources().getDimensionPixelOffset(R.dimen.width_player_float)
                    - getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
            int thumbY = getResources().getDimensionPixelOffset(R.dimen.pos_youtube_player);

            updateThumbPosition(thumbX, thumbY, false);

            if (!playlistManager.isMainActivityRunning()) {
                Intent intent = new Intent(SaveModeActivity.this,
                        MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public synchronized void onMediaEvent(String videoId, String action,
                                          int type) {
        super.onMediaEvent(videoId, action, type);
        if (action
                .equalsIgnoreCase(getPackageName() + ".action.STOP")) {
            notifyOnPause = false;
            // Stop ends save mode without returning to the main screen, brightness restored.
            restoreBrightness();
            musicPlayer.setState(0);
            finish();
        } else if (action
                .equalsIgnoreCase(getPackageName() + ".action.ACTION_LOADING")) {
            showCurrentTitle();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app, for example with the Home button, ends save mode the same way a touch
        // does.
        exitSaveMode();
    }
}
