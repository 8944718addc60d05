package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.DBFragmentActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.sybelia.songfinder.view.DBRecyclerView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.MusicLibrary;
import unnamed.StringUtils;
import unnamed.TrackListAdapter;
import unnamed.YouTubeApiHelper;

/**
 * A list of videos, 20 a page: the search screen's songs tab (type 17, filled by startSearch),
 * a playlist's items (15) or a channel's videos (23), both by the id in "bonus_data".
 */
public class FragmentDetailTracks extends DBFragment implements DBRecyclerView.OnDBListViewListener {
    public static final String TAG = FragmentDetailTracks.class.getSimpleName();

    private DBFragmentActivity activity;
    private DBRecyclerView listView;
    private TextView tvNoResult;
    private CircularProgressBar progressBar;
    private View loadingFooter;
    private TrackListAdapter adapter;
    private ArrayList<YTItemObject> items;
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
        activity = (DBFragmentActivity) getActivity();
        type = getArguments().getInt("type");
        bonusData = getArguments().getString("bonus_data");
        listView = (DBRecyclerView) rootView.findViewById(R.id.list_datas);
        activity.setupRecyclerView(listView, null);
        tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularFont);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        loadingFooter = rootView.findViewById(R.id.loading_footer);
        listView.setOnDBListViewListener(this);
        // The songs tab waits for a query; a search may have come before the view existed.
        if (type != 17 || query != null) {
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
        if (activity == null || isDataLoaded() || (type == 17 && query == null)) {
            return;
        }
        setDataLoaded(true);
        listView.setAdapter(null);
        adapter = null;
        items = null;
        listView.setLoading(true);
        hideLoadingFooter();
        if (!AppUtils.isOnline(activity)) {
            // Not loaded, so the page tries again when shown or back online.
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
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer search replaced this one while it ran.
                        if (!isAdded() || !TextUtils.equals(pageQuery, query)) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        showItems(result);
                    }
                });
            }
        });
    }

    private YTTotalObject loadPage(String pageQuery, String pageToken) {
        String apiKey = activity.playlistManager.getApiKey();
        YTTotalObject result;
        if (type == 15) {
            result = YouTubeApiHelper.fetchPlaylistItems(apiKey, "playlistItems?", bonusData, pageToken, 20);
        } else if (type == 23) {
            result = YouTubeApiHelper.searchVideos(apiKey, null, bonusData, pageToken, 20);
        } else {
            result = YouTubeApiHelper.searchVideos(apiKey, pageQuery, null, pageToken, 20);
        }
        if (result != null && result.isResultOk()) {
            activity.playlistManager.markFavorites(result.getListItemObjects());
        }
        return result;
    }

    private void showItems(YTTotalObject result) {
        ArrayList<YTItemObject> list = result != null && result.isResultOk() ? result.getListItemObjects() : null;
        if (list == null || list.size() == 0) {
            tvNoResult.setText(R.string.title_no_datas);
            tvNoResult.setVisibility(View.VISIBLE);
            return;
        }
        items = list;
        nextPageToken = result.getNextPageToken();
        adapter = new TrackListAdapter(activity, items, activity.boldFont, activity.regularFont);
        adapter.setOnTrackListener(new TrackListAdapter.OnTrackListener() {
            @Override
            public void onItemClick(YTItemObject item) {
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
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || !TextUtils.equals(pageQuery, query) || items == null) {
                            return;
                        }
                        hideLoadingFooter();
                        listView.setStartAddingPage(false);
                        ArrayList<YTItemObject> nextItems = result != null && result.isResultOk() ? result.getListItemObjects() : null;
                        if (nextItems == null || nextItems.size() == 0) {
                            listView.setAllowAddPage(false);
                            return;
                        }
                        // Pages may overlap; a video already listed is not added twice.
                        for (YTItemObject item : nextItems) {
                            if (!MusicLibrary.containsItem(items, item)) {
                                items.add(item);
                            }
                        }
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

    /**
     * The playing song changed: rows are redrawn so that it is marked.
     */
    public void refreshPlayingState() {
        refreshData();
    }

    @Override
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateFavorite(String id, boolean isFavorite) {
        if (activity != null && items != null) {
            final int position = activity.playlistManager.setFavoriteFlag(items, id, isFavorite);
            if (position >= 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        }
    }
}
