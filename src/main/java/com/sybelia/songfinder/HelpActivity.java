/*
 * Shows a one-time help screen: a looping background video from a bundled raw resource plays
 * behind a pager of help pages built from two parallel string arrays. The pages are built on a
 * background executor and handed to the UI thread, which sets the adapter, binds the circle
 * indicator and starts a five-second auto-advance loop on a Handler. The start button and the back
 * key both open the main screen with the bonus flag off and close this screen. onDestroy cancels
 * pending scroll steps and stops the video.
 */
package com.sybelia.songfinder;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import unnamed.AppExecutors;
import unnamed.HelpItem;
import unnamed.HelpPagerAdapter;
import unnamed.PlayerPreferences;

public class HelpActivity extends DBFragmentActivity implements View.OnClickListener {
    public static final String TAG = HelpActivity.class.getSimpleName();

    private ViewPager viewPager;
    private CircleIndicator indicator;
    private HelpPagerAdapter pagerAdapter;

    private VideoView videoView;
    /**
     * Holds every pending auto-scroll step. onDestroy clears them all by passing a null token.
     */
    private Handler autoScrollHandler = new Handler();
    /**
     * Null until the pages have loaded, and null again after onDestroy. The scroll step reads its
     * size to know when to wrap.
     */
    private ArrayList<HelpItem> helpItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);

        // The screen is recorded as shown as soon as it is created, so leaving it by any route
        // still counts.
        PlayerPreferences.setHelpShown(this, true);


        Button startButton = findViewById(R.id.btn_start);
        startButton.setTypeface(regularFont);
        startButton.setOnClickListener(this);
        setTranslucentStatusBar(true);
        videoView = findViewById(R.id.video_view);
        // background video bundled as a raw resource
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.help_video;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set on the prepared player, so the video restarts without being
                // prepared again.
                mp.setLooping(true);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error the video view is set to GONE, so it no longer takes up
                // layout space.
                videoView.setVisibility(View.GONE);
                return false;
            }
        });
        videoView.setVideoURI(Uri.parse(videoPath));

        // init view pager
        viewPager = findViewById(R.id.view_pager);
        indicator = findViewById(R.id.indicator);

        loadHelpPages();
    }

    private void loadHelpPages() {
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<HelpItem> items = new ArrayList<>();
                String[] titles = getResources().getStringArray(R.array.help_titles);
                String[] infos = getResources().getStringArray(R.array.help_infos);
                // The number of titles sets the page count, so infos needs at least as many
                // entries. For example, 4 titles with 3 infos would throw at i = 3.
                for (int i = 0; i < titles.length; i++) {
                    HelpItem item = new HelpItem(titles[i], infos[i]);
                    items.add(item);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Views are touched only on the UI thread. Auto-scroll starts only after
                        // helpItems is filled, so the scroll step never sees it unset. A screen
                        // destroyed meanwhile takes no pages and starts no scroll.
                        if (getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        helpItems = items;
                        pagerAdapter = new HelpPagerAdapter(HelpActivity.this, helpItems, boldFont, regularFont);
                        viewPager.setAdapter(pagerAdapter);
                        indicator.setViewPager(viewPager);

                        startAutoScroll();
                    }
                });
            }
        });

    }

    // moves the pager to the next page every 5 seconds, wrapping around
    private void startAutoScroll() {
        // Each step posts the next one, so a single chain keeps running until onDestroy removes
        // it. With 3 pages, current 2 becomes 3, which is >= 3, so the pager goes back to page 0.
        autoScrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int current = viewPager.getCurrentItem();
                current = current + 1;
                if (current >= helpItems.size()) {
                    current = 0;
                }
                viewPager.setCurrentItem(current);
                startAutoScroll();
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoScrollHandler.removeCallbacksAndMessages(null);
        if (helpItems != null) {
            helpItems.clear();
            helpItems = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openMainActivity();
            // Consuming the back key stops the default handling, so back always leads to the main
            // screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // False makes MainActivity skip its start ad; without this extra it would read the default
        // of true.
        intent.putExtra("bonus_data", false);
        startActivity(intent);
        // Finishing keeps the help screen from staying beneath the main screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                openMainActivity();
                break;
        }
    }
}
