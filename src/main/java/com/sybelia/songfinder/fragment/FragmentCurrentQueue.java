/*
 * Shows a snapshot of the music player's queue as a track list. initViews binds the views and
 * calls loadData at once; loadData copies the queue and builds a TrackListAdapter. The adapter's
 * callbacks send taps, favourite toggles and menu clicks to the parent player fragment or to the
 * activity. Later changes come in through refreshData, which redraws every row, and
 * updateFavorite, which changes one row's flag and redraws only that row.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.DBFragmentActivity;
import com.sybelia.songfinder.DetailTracksActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

import unnamed.TrackListAdapter;

/**
 * The player's queue tab: AppSettings' queue, the current song marked by the adapter. A tap plays
 * that row through the enclosing FragmentVideoPlayer.
 */
public class FragmentCurrentQueue extends DBFragment {
    public static final String TAG = FragmentCurrentQueue.class.getSimpleName();

    private TextView tvLoading, tvNoResult;
    private RecyclerView recyclerView;
    private TrackListAdapter adapter;
    private ArrayList<YTItemObject> items;
    private DBFragmentActivity activity;
    /**
     * Only when this is set does a tap play the song. Otherwise rows react only to favourite and
     * menu actions.
     */
    private boolean inPlayer;

    public void setInPlayer(boolean inPlayer) {
        this.inPlayer = inPlayer;
    }

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_player_track, container, false);
    }

    @Override
    public void initViews() {
        activity = (DBFragmentActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.list_datas);
        // With nested scrolling off, scrolling this list is not passed on to a scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        activity.setupRecyclerView(recyclerView, null);
        tvNoResult = rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularFont);
        tvLoading = rootView.findViewById(R.id.tv_loading);
        tvLoading.setTypeface(activity.regularFont);
        // The queue is read synchronously, so the loading text is never shown.
        tvLoading.setVisibility(View.GONE);
        // The queue is local, so the page fills itself as soon as its views exist.
        loadData();
    }

    @Override
    public void loadData() {
        super.loadData();
        // activity stays null until initViews runs, so an earlier visibility call does nothing.
        // Once the list is loaded, only refresh, which clears the flag, builds it again.
        if (activity == null || isDataLoaded()) {
            return;
        }
        setDataLoaded(true);
        ArrayList<YTItemObject> queue = activity.musicPlayer.getQueue();
        // A copy, so songs queued from other threads never change the rows under the adapter.
        items = queue != null ? new ArrayList<>(queue) : new ArrayList<YTItemObject>();
        tvNoResult.setText(R.string.title_no_datas);
        // An empty queue shows the no-data text above an empty list.
        tvNoResult.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new TrackListAdapter(getContext(), items, activity.boldFont, activity.regularFont);
        adapter.setOnTrackListener(new TrackListAdapter.OnTrackListener() {
            @Override
            public void onItemClick(YTItemObject object) {
                // The parent is looked up on each tap. Outside a FragmentVideoPlayer, or when
                // inPlayer is false, the tap does nothing.
                Fragment fragment = getParentFragment();
                if (inPlayer && fragment instanceof FragmentVideoPlayer) {
                    ((FragmentVideoPlayer) fragment).playSong(object);
                }
            }

            @Override
            public void onFavoriteChanged(YTItemObject object, boolean isFavorite) {
                Fragment fragment = getParentFragment();
                if (fragment instanceof FragmentVideoPlayer) {
                    ((FragmentVideoPlayer) fragment).updateFavorite(object.getId(), isFavorite);
                }
                // The change is broadcast only inside a DetailTracksActivity, with code 7 when the
                // song is marked and 8 when it is unmarked.
                if (activity instanceof DetailTracksActivity) {
                    activity.sendFavoriteBroadcast(object.getId(), isFavorite ? 7 : 8);
                }
            }

            @Override
            public void onMenuClick(View view, YTItemObject item) {
                activity.showSongMenu(view, item);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (adapter != null) {
            // Redraws only the copy taken in loadData; songs queued since then appear only after
            // refresh.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateFavorite(String id, boolean isFavorite) {
        super.updateFavorite(id, isFavorite);
        if (activity != null && adapter != null) {
            // Only a non-negative position from setFavoriteFlag leads to a redraw, and only of
            // that single row of the copy.
            final int position = activity.playlistManager.setFavoriteFlag(items, id, isFavorite);
            if (position >= 0) {
                // Posting to the UI thread keeps the adapter notification valid whatever thread
                // calls this method.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(position);
                    }
                });
            }
        }
    }
}
