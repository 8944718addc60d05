/*
 * Base of every web-backed list. Subclasses say whether they are a search tab, fetch one page for
 * a query and token, turn the reply into items and build the adapter. loadData clears the list and
 * requests the first page. onLoadMore, called by DBRecyclerView at the list's end, requests the
 * next page with the stored token. Both go through loadAsync, which runs the request on the
 * network executor and applies the result on the UI thread only if it is still current.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.StringUtils;

/**
 * A list filled from the web 20 a page: a search tab, filled by startSearch, or a page opened by
 * the id in "bonus_data". Next pages load when the list is scrolled to its end.
 */
public abstract class FragmentWebList<T> extends DBFragment implements DBRecyclerView.OnDBListViewListener {
    protected DBFragmentActivity activity;
    protected DBRecyclerView listView;
    protected RecyclerView.Adapter<?> adapter;
    protected ArrayList<T> items;
    /**
     * Read from the "type" argument in initViews; subclasses choose their request, and whether
     * they are a search tab, from it.
     */
    protected int type;
    protected String bonusData;
    private TextView tvNoResult;
    private CircularProgressBar progressBar;
    private View loadingFooter;
    /**
     * The encoded query of the latest startSearch, null until one arrives. Replies are checked
     * against it so that stale ones are dropped.
     */
    private String query;
    /**
     * The token of the last page applied. A null or empty token turns paging off.
     */
    private String nextPageToken;

    /**
     * True for a search tab, which has nothing to show before a query.
     */
    protected abstract boolean isSearchTab();

    protected abstract YTTotalObject loadPage(String pageQuery, String pageToken);

    /**
     * The page's items, or null when the request failed. Runs off the UI thread.
     */
    protected abstract ArrayList<T> toItems(YTTotalObject result);

    protected abstract RecyclerView.Adapter<?> createAdapter();

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void initViews() {
        activity = (DBFragmentActivity) getActivity();
        type = getArguments().getInt("type");
        bonusData = getArguments().getString("bonus_data");
        listView = rootView.findViewById(R.id.list_datas);
        tvNoResult = rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularFont);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadingFooter = rootView.findViewById(R.id.loading_footer);
        listView.setOnDBListViewListener(this);
        // A search may have come before the view existed.
        if (!isSearchTab() || query != null) {
            loadData();
        }
    }

    /**
     * Keeps the query and loads its first page now when this is the page shown, otherwise when
     * the page is shown (or its view is made).
     */
    public void startSearch(String encodedQuery, boolean isCurrentPage) {
        query = encodedQuery;
        // Clearing the flag lets the next loadData, whether from this call, from visibility or
        // from initViews, start over with the new query.
        setDataLoaded(false);
        if (isCurrentPage) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        // Example: a search tab before any startSearch returns here, and so does a page whose
        // first load has already started.
        if (activity == null || isDataLoaded() || (isSearchTab() && query == null)) {
            return;
        }
        setDataLoaded(true);
        // Clearing adapter and items removes the old rows. It also makes a later-page reply from
        // the old load drop itself, since loadAsync ignores a later page while items is null.
        listView.setAdapter(null);
        adapter = null;
        items = null;
        // Turns off DBRecyclerView's paging, so no next page is requested until a first page
        // arrives and allows it.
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
        loadAsync(null);
    }

    @Override
    public void onLoadMore() {
        // Offline, the footer is hidden and the pending flag is cleared, so scrolling to the end
        // again retries the request.
        if (!AppUtils.isOnline(activity)) {
            activity.showToastFromRes(R.string.info_lose_internet);
            hideLoadingFooter();
            listView.setStartAddingPage(false);
            return;
        }
        // DBRecyclerView lets only one request run at a time, so the token cannot change before
        // this page's reply is applied.
        loadAsync(nextPageToken);
    }

    /**
     * Loads the page with the token (null: the first page) and shows it, unless a newer search
     * replaced this one while it ran.
     */
    private void loadAsync(final String pageToken) {
        // The query is captured now, so the request uses the query current at this call, and the
        // reply can be compared with the query current when it returns.
        final String pageQuery = query;
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final YTTotalObject result = loadPage(pageQuery, pageToken);
                final ArrayList<T> page = toItems(result);
                // The views and the adapter may only be changed on the UI thread, so the result is
                // applied there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Three cases drop the reply: the fragment is detached, a newer
                        // startSearch changed the query, or a reload cleared items before a later
                        // page came back. TextUtils.equals treats two nulls as equal, so pages
                        // opened by bonus_data, whose query stays null, always pass the query
                        // test. Example: searching "a" and then "b", with the reply for "a"
                        // arriving last, discards that reply.
                        if (!isAdded() || !TextUtils.equals(pageQuery, query) || (pageToken != null && items == null)) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        hideLoadingFooter();
                        listView.setStartAddingPage(false);
                        // An empty later page only ends paging; an empty first page also shows the
                        // no-data text.
                        if (page == null || page.size() == 0) {
                            if (pageToken == null) {
                                tvNoResult.setText(R.string.title_no_datas);
                                tvNoResult.setVisibility(View.VISIBLE);
                            }
                            listView.setAllowAddPage(false);
                            return;
                        }
                        if (pageToken == null) {
                            // The first page becomes the list itself and the adapter is built over
                            // it, so later pages that addPage appends reach the adapter's rows.
                            items = page;
                            adapter = createAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            addPage(page);
                            adapter.notifyDataSetChanged();
                        }
                        // Example: a reply with a next token allows one more request at the list's
                        // end; a reply without one ends paging for this query.
                        nextPageToken = result.getNextPageToken();
                        listView.setAllowAddPage(!StringUtils.isEmpty(nextPageToken));
                    }
                });
            }
        });
    }

    protected void addPage(ArrayList<T> page) {
        // Appends every item, repeats included; FragmentDetailTracks overrides this to skip videos
        // already listed.
        items.addAll(page);
    }

    @Override
    public void hideLoadingFooter() {
        loadingFooter.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingFooter() {
        loadingFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
