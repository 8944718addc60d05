/*
 * Shows the lyrics of the song returned by activity.musicPlayer.getCurrentSong(). loadData sets
 * the loaded flag and calls loadLyrics, which runs fetchLyrics on the background executor.
 * fetchLyrics uses lyrics already stored on the song object; when there are none and the device is
 * online, it shows the loading text, fetches them by title, and stores the result on the song. In
 * both cases the text reaches the screen through showLyrics on the UI thread. This class never
 * clears the flag, so later loadData calls do nothing.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sybelia.songfinder.DBFragmentActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import unnamed.MusicLibrary;
import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.StringUtils;
import unnamed.YouTubeApiHelper;

public class FragmentLyrics extends DBFragment {
    public static final String TAG = FragmentLyrics.class.getSimpleName();
    private DBFragmentActivity activity;
    private TextView lyricsView;
    private TextView loadingView;
    private ScrollView scrollView;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lyrics, container, false);
    }

    @Override
    public void initViews() {
        activity = (DBFragmentActivity) getActivity();
        lyricsView = this.rootView.findViewById(R.id.tv_lyrics);
        lyricsView.setTypeface(activity.regularFont);
        scrollView = this.rootView.findViewById(R.id.scrollView_lyric);
        loadingView = this.rootView.findViewById(R.id.tv_loading_lyric);
        if (this.isAutoLoad()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        if (activity != null && !this.isDataLoaded()) {
            setDataLoaded(true);
            loadLyrics();
        }
    }

    public void loadLyrics() {
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fetchLyrics();
            }
        });
    }

    /**
     * Runs off the UI thread, so every view change here goes through runOnUiThread.
     */
    public void fetchLyrics() {
        try {
            if (lyricsView != null && activity != null) {
                final YTItemObject object = activity.musicPlayer.getCurrentSong();
                if (object != null) {
                    // The "-1" marker is not empty, so a song already looked up is not fetched
                    // again; an offline song with no lyrics falls to the else branch and shows the
                    // no-data text.
                    if (StringUtils.isEmpty(object.getLyrics()) && AppUtils.isOnline(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.VISIBLE);
                                scrollView.setVisibility(View.GONE);
                            }
                        });
                        // The song title is the only search key sent.
                        String lyrics = YouTubeApiHelper.getLyrics(object.getTitle(), MusicLibrary.getInstance().getApiSecret());
                        // "-1" marks a track whose lyrics were looked up but not found
                        object.setLyrics(StringUtils.isEmpty(lyrics) ? "-1" : lyrics);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the value stored on the song, which is either the fetched
                                // text or the marker.
                                showLyrics(object.getLyrics());
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLyrics(object.getLyrics());
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, and the view keeps its current state.
            e.printStackTrace();
        }
    }

    private void showLyrics(String lyrics) {
        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        // Empty text and the "-1" marker both show the no-data string, matched case-insensitively.
        if (!StringUtils.isEmpty(lyrics) && !lyrics.equalsIgnoreCase("-1")) {
            lyricsView.setText(lyrics);
        } else {
            lyricsView.setText(R.string.title_no_datas);
        }
    }
}
