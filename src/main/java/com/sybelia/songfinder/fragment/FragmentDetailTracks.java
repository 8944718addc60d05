/*
 * Supplies the video side of FragmentWebList. loadPage picks the request by type, and toItems
 * marks favourites on the fetched videos. createAdapter wires the rows to play, favourite and menu
 * actions through the activity, and addPage merges later pages. Favourite changes made elsewhere
 * update the matching row in place.
 */
package com.sybelia.songfinder.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.MusicLibrary;
import unnamed.TrackListAdapter;
import unnamed.YouTubeApiHelper;

/**
 * A list of videos: the search screen's songs tab (type 17, filled by startSearch), a playlist's
 * items (15) or a channel's videos (23), both by the id in "bonus_data".
 */
public class FragmentDetailTracks extends FragmentWebList<YTItemObject> {
    public static final String TAG = FragmentDetailTracks.class.getSimpleName();

    @Override
    public void initViews() {
        super.initViews();
        // Runs after super.initViews, which binds listView. Any first-page reply is posted to the
        // UI thread, so it arrives after this setup.
        activity.setupRecyclerView(listView, null);
    }

    @Override
    protected boolean isSearchTab() {
        return type == 17;
    }

    @Override
    protected YTTotalObject loadPage(String pageQuery, String pageToken) {
        String apiKey = activity.playlistManager.getApiKey();
        // Any type other than 15 and 23, including the search tab 17, falls through to a keyword
        // search with the query. Every request asks for 20 results a page.
        if (type == 15) {
            return YouTubeApiHelper.fetchPlaylistItems(apiKey, "playlistItems?", bonusData, pageToken, 20);
        } else if (type == 23) {
            return YouTubeApiHelper.searchVideos(apiKey, null, bonusData, pageToken, 20);
        }
        return YouTubeApiHelper.searchVideos(apiKey, pageQuery, null, pageToken, 20);
    }

    @Override
    protected ArrayList<YTItemObject> toItems(YTTotalObject result) {
        // Returning null tells the base the request failed. On a first page that shows the no-data
        // text; on any page it stops paging.
        if (result == null || !result.isResultOk()) {
            return null;
        }
        // Runs on the network thread before the list reaches the UI, so rows are drawn with their
        // favourite state already set.
        activity.playlistManager.markFavorites(result.getListItemObjects());
        return result.getListItemObjects();
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        TrackListAdapter trackAdapter = new TrackListAdapter(activity, items, activity.boldFont, activity.regularFont);
        trackAdapter.setOnTrackListener(new TrackListAdapter.OnTrackListener() {
            @Override
            public void onItemClick(YTItemObject item) {
                // The list loaded so far becomes the queue, so pages not yet fetched are not in
                // it.
                activity.playSongs(item, items);
            }

            @Override
            public void onFavoriteChanged(YTItemObject item, boolean isFavorite) {
                activity.filterFragments(item.getId(), isFavorite, true);
            }

            @Override
            public void onMenuClick(View view, YTItemObject item) {
                activity.showSongMenu(view, item);
            }
        });
        return trackAdapter;
    }

    /**
     * Pages may overlap; a video already listed is not added twice.
     */
    @Override
    protected void addPage(ArrayList<YTItemObject> page) {
        for (YTItemObject item : page) {
            // Example: with 20 rows listed and a new page of 20 videos of which 3 are already
            // listed, 17 rows are appended.
            if (!MusicLibrary.containsItem(items, item)) {
                items.add(item);
            }
        }
    }

    /**
     * The playing song changed: rows are redrawn so that it is marked.
     */
    public void refreshPlayingState() {
        refreshData();
    }

    @Override
    public void updateFavorite(String id, boolean isFavorite) {
        // items is null until the first page arrives and is replaced on every reload, so a change
        // made meanwhile is not applied to this list.
        if (activity != null && items != null) {
            final int position = activity.playlistManager.setFavoriteFlag(items, id, isFavorite);
            if (position >= 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the posted task, because loadData may have cleared
                        // adapter by the time the task runs.
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        }
    }
}
