package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.R;
import com.sybelia.songfinder.SearchActivity;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.sybelia.songfinder.view.DBRecyclerView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.GroupAdapter;
import unnamed.PlaylistGroup;
import unnamed.StringUtils;
import unnamed.YouTubeApiHelper;

/**
 * A two-column grid of playlists or channels, 20 a page: the search screen's playlists (type 15),
 * albums (28) and channels (23) tabs, filled by startSearch, or a channel's playlists (25) by the
 * channel id in "bonus_data". A tap opens the playlist's or channel's own page.
 */
public class FragmentYoutubePlaylist extends DBFragment implements DBRecyclerView.OnDBListViewListener {
    public static final String TAG = FragmentYoutubePlaylist.class.getSimpleName();

    private SearchActivity activity;
    private DBRecyclerView listView;
    private TextView tvNoResult;
    private CircularProgressBar progressBar;
    private View loadingFooter;
    private GroupAdapter adapter;
    private ArrayList<PlaylistGroup> groups;
    private int type;
    private String bonusData;
    private String query;
    private String nextPageToken;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void initViews() {
        activity = (SearchActivity) getActivity();
        type = getArguments().getInt("type");
        bonusData = getArguments().getString("bonus_data");
        listView = (DBRecyclerView) rootView.findViewById(R.id.list_datas);
        listView.setHasFixedSize(false);
        listView.setLayoutManager(new GridLayoutManager(activity, 2));
        tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularFont);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        loadingFooter = rootView.findViewById(R.id.loading_footer);
        listView.setOnDBListViewListener(this);
        // The search tabs wait for a query; a search may have come before the view existed.
        if (type == 25 || query != null) {
            loadData();
        }
    }

    /**
     * Keeps the query and loads its first page now when this is the page shown, otherwise when
     * the page is shown (or its view is made).
     */
    public void startSearch(String encodedQuery, boolean isCurrentPage) {
        query = encodedQuery;
        setDataLoaded(false);
        if (isCurrentPage) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        if (activity == null || isDataLoaded() || (type != 25 && query == null)) {
            return;
        }
        setDataLoaded(true);
        listView.setAdapter(null);
        adapter = null;
        groups = null;
        listView.setLoading(true);
        hideLoadingFooter();
        if (!AppUtils.isOnline(activity)) {
            setDataLoaded(false);
            tvNoResult.setText(R.string.info_lose_internet);
            tvNoResult.setVisibility(View.VISIBLE);
            return;
        }
        tvNoResult.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        final String pageQuery = query;
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final YTTotalObject result = loadPage(pageQuery, null);
                final ArrayList<PlaylistGroup> list = toGroups(result);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || !TextUtils.equals(pageQuery, query)) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        showGroups(list, result);
                    }
                });
            }
        });
    }

    private YTTotalObject loadPage(String pageQuery, String pageToken) {
        String apiKey = activity.playlistManager.getApiKey();
        YTTotalObject result;
        if (type == 23) {
            result = YouTubeApiHelper.searchChannels(apiKey, pageQuery, pageToken, 20);
        } else if (type == 25) {
            result = YouTubeApiHelper.searchPlaylists(apiKey, null, bonusData, pageToken, 20);
        } else if (type == 28) {
            result = YouTubeApiHelper.searchPlaylists(apiKey, pageQuery + "+album", null, pageToken, 20);
        } else {
            result = YouTubeApiHelper.searchPlaylists(apiKey, pageQuery, null, pageToken, 20);
        }
        return result;
    }

    /**
     * The page's items as grid cells, or null when the request failed.
     */
    private static ArrayList<PlaylistGroup> toGroups(YTTotalObject result) {
        if (result == null || !result.isResultOk() || result.getListItemObjects() == null) {
            return null;
        }
        ArrayList<PlaylistGroup> list = new ArrayList<>();
        for (YTItemObject item : result.getListItemObjects()) {
            list.add(new PlaylistGroup(item.getTitle(), item.getId(), item.getArtWorkUrl(), 0));
        }
        return list;
    }

    private void showGroups(ArrayList<PlaylistGroup> list, YTTotalObject result) {
        if (list == null || list.size() == 0) {
            tvNoResult.setText(R.string.title_no_datas);
            tvNoResult.setVisibility(View.VISIBLE);
            return;
        }
        groups = list;
        nextPageToken = result.getNextPageToken();
        adapter = new GroupAdapter(activity, groups, activity.regularFont);
        adapter.setOnGroupClickListener(new GroupAdapter.OnGroupClickListener() {
            @Override
            public void onClick(PlaylistGroup group) {
                if (type == 23) {
                    activity.openChannelDetail(group.getName(), group.getPlaylistId());
                } else {
                    activity.openDetailPlaylist(2, group.getName(), group.getPlaylistId());
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setAllowAddPage(!StringUtils.isEmpty(nextPageToken));
    }

    @Override
    public void onLoadMore() {
        if (!AppUtils.isOnline(activity)) {
            activity.showToastFromRes(R.string.info_lose_internet);
            hideLoadingFooter();
            listView.setStartAddingPage(false);
            return;
        }
        final String pageQuery = query;
        final String pageToken = nextPageToken;
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final YTTotalObject result = loadPage(pageQuery, pageToken);
                final ArrayList<PlaylistGroup> list = toGroups(result);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || !TextUtils.equals(pageQuery, query) || groups == null) {
                            return;
                        }
                        hideLoadingFooter();
                        listView.setStartAddingPage(false);
                        if (list == null || list.size() == 0) {
                            listView.setAllowAddPage(false);
                            return;
                        }
                        groups.addAll(list);
                        nextPageToken = result.getNextPageToken();
                        listView.setAllowAddPage(!StringUtils.isEmpty(nextPageToken));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void hideLoadingFooter() {
        loadingFooter.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingFooter() {
        loadingFooter.setVisibility(View.VISIBLE);
    }
}
