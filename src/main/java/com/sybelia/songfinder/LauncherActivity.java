/*
 * Sends each app start to one screen and then finishes itself. The start ad's counter is read and
 * written back on every start, the first one included.
 */
package com.sybelia.songfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PlayerPreferences;

/**
 * The app's start: the help screen until it was shown once, then the main screen. Each start
 * advances the ad counter, so starts alternate between the start ad's two networks.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The counter goes up before the screen is chosen, so a first start that shows help also
        // moves it.
        PlayerPreferences.setAdCounter(this, PlayerPreferences.getAdCounter(this) + 1);
        boolean helpShown = PlayerPreferences.isHelpShown(this);
        startActivity(new Intent(this, helpShown ? MainActivity.class : HelpActivity.class));
        // Finishing right after startActivity keeps this activity out of the back stack, so Back
        // from the next screen does not come back here.
        finish();
    }
}
