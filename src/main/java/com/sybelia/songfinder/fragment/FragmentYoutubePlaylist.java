/*
 * Fits playlist and channel grids into FragmentWebList. loadPage chooses a playlist search, an
 * album search, a channel search or a channel's playlists by type. toItems wraps each result in a
 * PlaylistGroup with its title, id and artwork, and createAdapter opens the tapped cell through
 * SearchActivity.
 */
package com.sybelia.songfinder.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sybelia.songfinder.SearchActivity;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.GroupAdapter;
import unnamed.PlaylistGroup;
import unnamed.YouTubeApiHelper;

/**
 * A two-column grid of playlists or channels: the search screen's playlists (type 15), albums (28)
 * and channels (23) tabs, filled by startSearch, or a channel's playlists (25) by the channel id in
 * "bonus_data". A tap opens the playlist's or channel's own page.
 */
public class FragmentYoutubePlaylist extends FragmentWebList<PlaylistGroup> {
    public static final String TAG = FragmentYoutubePlaylist.class.getSimpleName();

    @Override
    public void initViews() {
        super.initViews();
        // Set on the UI thread during initViews. Any first-page reply from the base's loadData is
        // posted to that thread, so the grid is in place before any rows appear.
        listView.setHasFixedSize(false);
        listView.setLayoutManager(new GridLayoutManager(activity, 2));
    }

    @Override
    protected boolean isSearchTab() {
        // Every type except 25 waits for a query; 25 loads at once from bonus_data.
        return type != 25;
    }

    @Override
    protected YTTotalObject loadPage(String pageQuery, String pageToken) {
        String apiKey = activity.playlistManager.getApiKey();
        if (type == 23) {
            return YouTubeApiHelper.searchChannels(apiKey, pageQuery, pageToken, 20);
        } else if (type == 25) {
            return YouTubeApiHelper.searchPlaylists(apiKey, null, bonusData, pageToken, 20);
        } else if (type == 28) {
            // Example: the query rock becomes a playlist search for rock+album.
            return YouTubeApiHelper.searchPlaylists(apiKey, pageQuery + "+album", null, pageToken, 20);
        }
        // Any other type, such as 15, searches playlists by the query.
        return YouTubeApiHelper.searchPlaylists(apiKey, pageQuery, null, pageToken, 20);
    }

    /**
     * The page's items as grid cells.
     */
    @Override
    protected ArrayList<PlaylistGroup> toItems(YTTotalObject result) {
        if (result == null || !result.isResultOk() || result.getListItemObjects() == null) {
            return null;
        }
        ArrayList<PlaylistGroup> list = new ArrayList<>();
        for (YTItemObject item : result.getListItemObjects()) {
            // The last argument is always 0. The result's id becomes the group's playlist id,
            // which for type 23 is the channel id passed to openChannelDetail.
            list.add(new PlaylistGroup(item.getTitle(), item.getId(), item.getArtWorkUrl(), 0));
        }
        return list;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        GroupAdapter groupAdapter = new GroupAdapter(activity, items, activity.regularFont);
        groupAdapter.setOnGroupClickListener(new GroupAdapter.OnGroupClickListener() {
            @Override
            public void onClick(PlaylistGroup group) {
                // Taps need the host to be a SearchActivity. Channel cells open a channel page;
                // every other type opens a playlist page, with 2 passed as it stands.
                if (type == 23) {
                    ((SearchActivity) activity).openChannelDetail(group.getName(), group.getPlaylistId());
                } else {
                    ((SearchActivity) activity).openDetailPlaylist(2, group.getName(), group.getPlaylistId());
                }
            }
        });
        return groupAdapter;
    }
}
