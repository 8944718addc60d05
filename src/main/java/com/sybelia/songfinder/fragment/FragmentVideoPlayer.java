/*
 * Drives the full-screen video player screen: it wires the playback controls, a seek slider, time
 * labels and a three-page tab pager (current queue, suggestions, lyrics), and keeps them in step
 * with the shared playback state held by AppSettings. User actions are turned into service actions
 * through the host activity or into favorite changes on a background executor, and results come
 * back to the UI thread. A one-second Handler loop polls the YouTube view to move the slider and
 * time labels; updatePlayButton and onDestroy stop it. The host calls refreshSongInfo,
 * showLoading, updatePlayButton and the refresh methods as playback changes, and each of them
 * tolerates views that are not set up yet.
 */
package com.sybelia.songfinder.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelia.songfinder.DBFragmentActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.abtractclass.fragment.FragmentListPagerAdapter;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.sybelia.songfinder.view.DBViewPager;
import com.sybelia.songfinder.view.MaterialDesignIconView;
import com.sybelia.songfinder.view.SliderView;
import com.ypyproductions.youtubeapi.view.DBYoutubeView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.MusicLibrary;
import unnamed.PlaybackSettings;
import unnamed.TimeUtils;

public class FragmentVideoPlayer extends DBFragment implements
        View.OnClickListener {

    /**
     * Public so callers can use it as a tag for this fragment, such as for logging or lookup.
     */
    public static final String TAG = FragmentVideoPlayer.class.getSimpleName();

    private MaterialDesignIconView favoriteButton;
    private MaterialDesignIconView repeatButton;
    private MaterialDesignIconView shuffleButton;
    private MaterialDesignIconView playButton;
    private RelativeLayout containerLayout;
    /**
     * The layout params object of containerLayout, kept so updateVideoHeight can change its height
     * in place and then reapply it.
     */
    private RelativeLayout.LayoutParams containerParams;
    private SliderView seekBar;
    private TextView songTitleText;
    private LinearLayout bottomControl;
    private CircularProgressBar progressBar;
    private TabLayout tabLayout;
    private DBViewPager viewPager;
    private FragmentListPagerAdapter pagerAdapter;
    private FragmentLyrics lyricsFragment;
    private FragmentCurrentQueue currentQueueFragment;
    private FragmentRecommendation recommendationFragment;
    /**
     * Holds the three pager pages in tab order (queue, suggestion, lyrics), so a tab position
     * doubles as an index here. It is filled by setupTabs and cleared and set to null in
     * onDestroy, which is why later methods check it for null.
     */
    private ArrayList<Fragment> fragments;
    private TextView durationText;
    private TextView currentTimeText;
    private DBFragmentActivity activity;
    /**
     * Created when the fragment is constructed, so its posted work runs on the thread that built
     * the fragment. It carries only the progress-polling runnable, so
     * removeCallbacksAndMessages(null) on it stops polling.
     */
    private Handler handler = new Handler();

    public FragmentVideoPlayer() {
        fragments = new ArrayList<>();
    }

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    /**
     * Every view in this list gets this fragment as its click listener in initControls, and
     * onClick dispatches on the same ids.
     */
    public static final int[] CONTROL_IDS = {R.id.fb_play, R.id.btn_prev, R.id.btn_next,
            R.id.cb_shuffle, R.id.cb_repeat, R.id.img_share,
            R.id.img_favorite,};

    @Override
    public void initViews() {
        // The host must be a DBFragmentActivity. The cast fails otherwise, and later code needs
        // its fonts, music player and service-action helper.
        activity = (DBFragmentActivity) getActivity();
        progressBar = rootView.findViewById(R.id.progressBar1);
        bottomControl = rootView.findViewById(R.id.layout_bottom_control);
        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(true);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_secondary_text),
                Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ViewCompat.setElevation(tabLayout, 0);
        containerLayout = rootView.findViewById(R.id.layout_container);
        // Cached before the call that uses it, so updateVideoHeight can change the height without
        // fetching the params again.
        containerParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
        // initControls runs before setupTabs, so when it calls refreshSongInfo and showLoading the
        // child fragments are still null. The null and size checks in updateFavorite and
        // refreshFragments let those calls pass safely.
        initControls();
        setupTabs();
        // The spinner state is taken from the shared preparing flag, so a player that was already
        // preparing when the screen opened shows the loading view at once.
        showLoading(AppSettings.getInstance().isPreparing());
        updatePlayButton();
    }


    /**
     * Resets the container to the fixed player height from resources. Nothing happens if initViews
     * has not run yet.
     */
    public void updateVideoHeight() {
        if (containerLayout != null) {
            containerParams.height = getResources().getDimensionPixelOffset(R.dimen.height_youtube_player);
            containerLayout.setLayoutParams(containerParams);
        }
    }

    private void initControls() {
        repeatButton = rootView.findViewById(R.id.cb_repeat);
        shuffleButton = rootView.findViewById(R.id.cb_shuffle);
        playButton = rootView.findViewById(R.id.btn_play);
        favoriteButton = rootView.findViewById(R.id.img_favorite);
        currentTimeText = rootView.findViewById(R.id.tv_current_time);
        currentTimeText.setTypeface(activity.regularFont);
        durationText = rootView.findViewById(R.id.tv_duration);
        durationText.setTypeface(activity.regularFont);
        songTitleText = rootView.findViewById(R.id.tv_song);
        // Repeat and shuffle are shown as on by drawing the icon in the accent color and as off in
        // white. onClick repaints them the same way after a toggle.
        boolean isRepeat = PlaybackSettings.isRepeat(activity);
        repeatButton.setTextColor(getResources().getColor(
                isRepeat ? R.color.colorAccent : R.color.white_text));

        boolean isShuffle = PlaybackSettings.isShuffle(activity);
        shuffleButton.setTextColor(getResources().getColor(
                isShuffle ? R.color.colorAccent : R.color.white_text));
        seekBar = rootView.findViewById(R.id.seekBar1);
        seekBar.setProcessColor(getResources().getColor(R.color.colorAccent));
        // The slider works in percent from 0 to 100. seekTo and updateProgress convert between
        // this percentage and the player's duration.
        seekBar.setMax(100);
        seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {

            @Override
            public void onValueChanged(int value) {
                // Fires when the slider value changes, and the value is passed on to seekTo as a
                // percentage.
                seekTo(value);
            }
        });
        for (int id : CONTROL_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        refreshSongInfo();
        // Starts the polling loop right away when something is already playing. updatePlayButton,
        // called next in initViews, clears and reschedules it, so only one loop is left running.
        if (AppSettings.getInstance().isPlaying()) {
            scheduleProgressUpdate();
        }
    }

    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_current_queue));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_suggestion));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_lyrics));

        Bundle args = new Bundle();
        // Each page is created through Fragment.instantiate with an empty Bundle and added to the
        // list in the same order as the tabs above.
        currentQueueFragment = (FragmentCurrentQueue) Fragment.instantiate(
                activity, FragmentCurrentQueue.class.getName(), args);
        fragments.add(currentQueueFragment);
        // Marks this queue list as the one embedded in the player.
        currentQueueFragment.setInPlayer(true);
        args = new Bundle();
        recommendationFragment = (FragmentRecommendation) Fragment.instantiate(
                activity, FragmentRecommendation.class.getName(), args);
        fragments.add(recommendationFragment);

        args = new Bundle();
        lyricsFragment = (FragmentLyrics) Fragment.instantiate(
                activity, FragmentLyrics.class.getName(), args);
        fragments.add(lyricsFragment);

        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count (3), so the pager keeps every page alive instead of
        // destroying pages that scroll off screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        // This listener moves the tab indicator when the user swipes pages. The tab listener below
        // does the opposite and moves the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                viewPager.setCurrentItem(pos);
                // Every page is a DBFragment, so selecting a tab asks that page to load its data.
                // The refresh methods rely on this: they only mark off-screen pages as not loaded
                // and leave the loading to this point.
                DBFragment fragment = (DBFragment) fragments.get(pos);
                fragment.loadData();

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // With no current song, every control does nothing, including play, next, repeat and
        // shuffle.
        YTItemObject song = AppSettings.getInstance().getCurrentSong();
        if (song == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.img_favorite:
                toggleFavorite(song);
                break;

            case R.id.img_share:
                activity.shareSong(song);
                // Shrinks the player to its thumbnail after handing the song to the share flow.
                activity.minimizeToThumbnail();
                break;

            case R.id.fb_play: {
                // Play, next and previous only send an action suffix to the activity. The play
                // icon is refreshed later, when the host calls updatePlayButton.
                activity.sendServiceAction(".action.ACTION_TOGGLE_PLAY");
                break;
            }

            case R.id.btn_next: {
                activity.sendServiceAction(".action.ACTION_NEXT");
                break;
            }

            case R.id.btn_prev: {
                activity.sendServiceAction(".action.ACTION_PREVIOUS");
                break;
            }

            case R.id.cb_repeat: {
                // Toggles by reading the stored flag, writing the inverse back, and repainting the
                // button from the new value, so the color always matches what was stored.
                boolean isRepeat = !PlaybackSettings.isRepeat(activity);
                PlaybackSettings.setRepeat(activity, isRepeat);
                repeatButton.setTextColor(
                        getResources().getColor(
                                isRepeat ? R.color.colorAccent : R.color.white_text));
                break;
            }
            case R.id.cb_shuffle: {
                boolean isShuffle = !PlaybackSettings.isShuffle(activity);
                PlaybackSettings.setShuffle(activity, isShuffle);
                shuffleButton.setTextColor(
                        getResources().getColor(
                                isShuffle ? R.color.colorAccent : R.color.white_text));
                break;
            }
            default:
                break;
        }
    }


    /**
     * Converts a slider percentage into a player position: value 25 with a duration of 200 seeks
     * to 50. Errors, such as a missing player, are caught and printed so a drag on the slider
     * cannot crash the screen.
     */
    private void seekTo(int value) {
        try {
            DBYoutubeView youTubeView = activity.musicPlayer.getYoutubeView();
            // state 1 = playing, state 2 = paused
            if (youTubeView.isInitialized() && youTubeView
                    .getState() == 1 || youTubeView
                    .getState() == 2) {
                // The division by 100f is done in float and the result is cut off toward zero, so
                // value 33 with duration 10 gives 3.3 and seeks to 3.
                youTubeView.seekTo((int) (value * youTubeView.getDuration() / 100f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called once a second by the polling loop. It refreshes the time labels and slider from the
     * YouTube view kept in AppSettings, then queues the next call. The loop ends when the view is
     * null or when the handler's callbacks are removed.
     */
    public void updateProgress() {
        DBYoutubeView youTubeView = AppSettings.getInstance().getYoutubeView();
        if (youTubeView != null) {
            long currentPosition = youTubeView.getCurrentPos();
            long duration = youTubeView.getDuration();

            // Skips the update when the duration is not known yet (0) or when the position is past
            // it, so the slider never goes over 100 and there is no division by zero. Polling
            // still goes on.
            if (duration > 0 && (currentPosition <= duration)) {
                // Both values are multiplied by 1000 before TimeUtils.formatTime formats them.
                currentTimeText.setText(TimeUtils.formatTime(currentPosition * 1000));
                durationText.setText(TimeUtils.formatTime(duration * 1000));
                // For example, position 30 with duration 120 gives 30 / 120 * 100 = 25 on the
                // slider.
                seekBar.setValue((int) (currentPosition / ((float) duration) * 100));
            }

            scheduleProgressUpdate();
        }

    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateProgress();
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending progress runnable so updateProgress does not run on views of a
        // destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        if (fragments != null) {
            fragments.clear();
            // Setting the list to null makes the size checks in updateFavorite and
            // onVisibilityChanged skip the child pages from now on.
            fragments = null;

        }


    }


    /**
     * Used when the current song changes. It zeroes the progress views, syncs the heart icon,
     * shows the new title and turns on the loading state until the host calls showLoading(false).
     */
    public void refreshSongInfo() {
        if (activity != null) {
            YTItemObject song = AppSettings.getInstance().getCurrentSong();
            if (song != null) {
                resetProgressViews();
                updateFavorite(song.getId(), song.isFavorites());
                songTitleText.setText(song.getTitle());
                showLoading(true);

            }
        }
    }

    public void resetProgressViews() {
        // durationText stands in for all three progress views: if it is null, initControls has not
        // run and none of them exist yet.
        if (durationText != null) {
            durationText.setText("00:00");
            currentTimeText.setText("00:00");
            seekBar.setValue(0);
        }
    }

    /**
     * Switches between the spinner and the bottom controls so only one is visible. Each call also
     * reloads the queue page and resets or reloads the suggestion and lyrics pages through
     * refreshFragments(true).
     */
    public void showLoading(boolean isShow) {
        if (progressBar != null) {
            progressBar.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            bottomControl.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
            refreshFragments(true);
        }
    }

    /**
     * Swaps the icon text between pause and play from the shared playing flag. Callbacks are
     * always removed first, so a playing state leaves exactly one polling chain and a paused state
     * leaves none.
     */
    public void updatePlayButton() {
        if (playButton != null) {
            boolean isPlaying = AppSettings.getInstance().isPlaying();
            playButton.setText(Html.fromHtml(
                    getString(isPlaying ? R.string.icon_pause : R.string.icon_play)));
            if (!isPlaying) {
                handler.removeCallbacksAndMessages(null);
            } else {
                handler.removeCallbacksAndMessages(null);
                scheduleProgressUpdate();
            }
        }
    }

    @Override
    public void updateFavorite(String id, boolean isFavorite) {
        super.updateFavorite(id, isFavorite);
        // Passes the change on to the queue and suggestion pages so their lists show the new
        // favorite state. The lyrics page is not told about it.
        if (fragments != null && fragments.size() > 0) {
            if (currentQueueFragment != null) {
                currentQueueFragment.updateFavorite(id, isFavorite);
            }
            if (recommendationFragment != null) {
                recommendationFragment.updateFavorite(id, isFavorite);
            }
        }
        updateFavoriteIcon(id, isFavorite);
    }

    private void updateFavoriteIcon(String id, boolean isFavorite) {
        // The heart is only redrawn when the id belongs to the current song. A favorite change for
        // any other song leaves the icon as it is.
        boolean isSame = AppSettings.getInstance().isCurrentSong(id);
        if (favoriteButton != null && isSame) {
            favoriteButton.setText(Html.fromHtml(
                    getContext().getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));
            favoriteButton.setTextColor(getContext().getResources().getColor(R.color.white));
        }

    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        if (fragments != null && fragments.size() > 0) {
            if (currentQueueFragment != null) {
                currentQueueFragment.onVisibilityChanged(isVisibleToUser);
            }
            if (recommendationFragment != null) {
                recommendationFragment.onVisibilityChanged(isVisibleToUser);
            }
        }
    }

    /**
     * Runs the library change on the disk executor and switches back to the UI thread for view
     * updates. It adds the song when it is not yet a favorite and removes it otherwise, and the
     * in-memory flag is only flipped inside the library callback once the change has been made.
     */
    private void toggleFavorite(YTItemObject song) {
        if (song != null) {
            AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!song.isFavorites()) {
                        MusicLibrary.getInstance()
                                .addItem(1,
                                        song,
                                        new Callback() {
                                            @Override
                                            public void call() {
                                                song.setFavorites(true);
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // On the add path the UI refresh, confirmation toast
                                                        // and broadcast all run on the UI thread, in that
                                                        // order.
                                                        updateFavorite(song.getId(),
                                                                true);
                                                        String txt = String.format(
                                                                activity
                                                                        .getString(
                                                                                R.string
                                                                                .format_add_song_to_playlist),
                                                                song.getTitle(),
                                                                activity.getResources()
                                                                        .getString(
                                                                                R.string
                                                                                .title_my_favorite));
                                                        Toast.makeText(activity, txt,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        sendFavoriteBroadcast(song.getId(),
                                                                true);
                                                    }
                                                });

                                            }
                                        });
                    } else {
                        MusicLibrary.getInstance().removeFavorite(song, new Callback() {
                            @Override
                            public void call() {
                                song.setFavorites(false);
                                // On the remove path the broadcast is sent from the callback
                                // thread before the UI update is posted, and no toast is shown.
                                sendFavoriteBroadcast(song.getId(), false);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFavorite(song.getId(), false);
                                    }
                                });
                            }
                        });
                    }
                }
            });

        }
    }


    /**
     * Sends a package-scoped player broadcast that carries the favorite action, the song id, and a
     * type extra of 7 for an add or 8 for a removal.
     */
    public void sendFavoriteBroadcast(String id, boolean isAdded) {
        Intent intent = new Intent(activity.getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        intent.putExtra("action", activity.getPackageName() + ".action.ACTION_FAVORITE");
        intent.putExtra("KEY_SONG_ID", id);
        intent.putExtra("type", isAdded ? 7 : 8);
        activity.sendBroadcast(intent);
    }

    /**
     * Marks the lyrics page as stale and only reloads it if it is the visible page. Otherwise the
     * reload happens when its tab is next selected. refreshQueue and refreshRecommendations follow
     * the same pattern for their pages.
     */
    public void refreshLyrics() {
        if (viewPager == null) {
            return;
        }
        if (lyricsFragment != null) {
            lyricsFragment.setDataLoaded(false);
            if (viewPager.getCurrentItem() == fragments.indexOf(lyricsFragment)) {
                lyricsFragment.loadData();
            }
        }
    }

    public void refreshQueue() {
        if (viewPager == null) {
            return;
        }
        if (currentQueueFragment != null) {
            currentQueueFragment.setDataLoaded(false);
            if (viewPager.getCurrentItem() == fragments.indexOf(currentQueueFragment)) {
                currentQueueFragment.loadData();
            }
        }
    }

    public void refreshRecommendations() {
        if (viewPager == null) {
            return;
        }
        if (recommendationFragment != null) {
            recommendationFragment.setDataLoaded(false);
            if (viewPager.getCurrentItem() == fragments.indexOf(recommendationFragment)) {
                recommendationFragment.loadData();
            }
        }
    }


    /**
     * Refuses to start playback when offline or while the player is still preparing, and shows a
     * toast for each case. Otherwise it sets the song and marks suggestions as stale, because they
     * depend on the current song, before sending the play action.
     */
    public void playSong(YTItemObject song) {
        if (activity != null) {
            if (!AppUtils.isOnline(activity)) {
                activity.showToastFromRes(R.string.info_lose_internet);
                return;
            }
            if (activity.musicPlayer.isPreparing()) {
                activity.showToastFromRes(R.string.info_youtube_init);
                return;
            }
            try {
                activity.musicPlayer.setCurrentSong(song);
                if (recommendationFragment != null) {
                    recommendationFragment.setDataLoaded(false);
                }
                activity.sendServiceAction(".action.PLAY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The queue page is always reloaded, whether or not it is visible. Suggestions are only reset
     * when forceRefreshRcm is true, and lyrics are always reset.
     */
    public void refreshFragments(boolean forceRefreshRcm) {
        if (currentQueueFragment != null) {
            currentQueueFragment.setDataLoaded(false);
            currentQueueFragment.loadData();
        }
        if (forceRefreshRcm) {
            refreshRecommendations();
        }
        refreshLyrics();
    }


    /**
     * Uses the same offline and preparing checks as playSong. It installs a shallow copy of the
     * list as the queue, so later changes to the caller's list do not change the queue, then sets
     * the starting item and refreshes all pages before playing.
     */
    public void playList(ArrayList<YTItemObject> datas, YTItemObject item) {
        if (activity != null) {
            if (!AppUtils.isOnline(activity)) {
                activity.showToastFromRes(R.string.info_lose_internet);
                return;
            }
            if (activity.musicPlayer.isPreparing()) {
                activity.showToastFromRes(R.string.info_youtube_init);
                return;
            }
            try {
                activity.musicPlayer.setQueue((ArrayList<YTItemObject>) datas.clone());
                activity.musicPlayer.setCurrentSong(item);
                refreshFragments(true);

                activity.sendServiceAction(".action.PLAY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
