package com.sybelia.songfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PlayerPreferences;

/**
 * The app's start: the help screen until it was shown once, then the main screen.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean helpShown = PlayerPreferences.isHelpShown(this);
        startActivity(new Intent(this, helpShown ? MainActivity.class : HelpActivity.class));
        finish();
    }
}
