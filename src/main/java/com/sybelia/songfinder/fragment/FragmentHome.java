/*
 * Builds the home tab: a two-column grid of playlist groups, each followed by a few of its
 * playlists, topped by an optional header pager of top videos. loadData runs on the network
 * executor and reads cached search results and top playlists from activity.playlistManager,
 * fetching each only when it is missing and the device is online. It then posts to the UI thread,
 * where showList builds the adapter and setupPager fills the header. The loaded flag keeps a
 * second load from starting while one runs, and onVisibilityChanged retries when nothing is shown.
 * The Handler carries the header's auto-scroll loop, which is cancelled whenever the pager is
 * rebuilt and in onDestroy.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.HeaderPagerAdapter;
import unnamed.HomeAdapter;
import unnamed.PlaylistGroup;
import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.YouTubeApiHelper;

public class FragmentHome extends DBFragment {
    public static final String TAG = FragmentHome.class.getSimpleName();

    private MainActivity activity;
    private HomeAdapter adapter;

    private TextView noResultView;
    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;
    /**
     * Inflated once in setupHeader and passed to the adapter as its header only when there are
     * videos to page through.
     */
    private View headerView;

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private RelativeLayout headerLayout;
    private HeaderPagerAdapter pagerAdapter;
    /**
     * Holds the self-rescheduling auto-scroll runnable; removeCallbacksAndMessages(null) is the
     * only thing that stops that loop.
     */
    private Handler handler = new Handler();

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void initViews() {
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (MainActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.list_datas);
        noResultView = rootView.findViewById(R.id.tv_no_result);
        progressBar = rootView.findViewById(R.id.progressBar1);
        setupRecyclerView();
        // The header must exist before showList runs on the UI thread, because showList hands
        // headerView to the adapter.
        setupHeader();
        if (isAutoLoad()) {
            loadData();
        }
    }

    private void setupHeader() {
        headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_home, null);
        viewPager = headerView.findViewById(R.id.view_pager);
        dotsLayout = headerView.findViewById(R.id.layout_page);
        headerLayout = headerView.findViewById(R.id.layout_header);
        // layout_header must sit inside a RelativeLayout in item_header_home, otherwise this cast
        // throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
        // The header takes a third of the screen height, e.g. 1920 px gives 640 px.
        params.height = activity.getScreenHeight() / 3;
        headerLayout.setLayoutParams(params);

    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(false);
        // Two spans per row; the lookup below decides which items fill both.
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view types -1 and 1 take the full row
                switch (adapter.getItemViewType(position)) {
                    case -1:
                    case 1:
                        return 2;
                    // Every other view type takes one span, so those items pair up two per row.
                    default:
                        return 1;
                }
            }
        });
    }

    @Override
    public void loadData() {
        // The flag is set before the background work starts, so a second call while the first is
        // still running returns here.
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            progressBar.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            // At most five top videos are requested, and each becomes one header page.
            final int maxItem = 5;
            AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<YTItemObject> datas = activity.playlistManager.getSearchResults();
                    // Cached results are reused; the network is hit only when the cache is null or
                    // empty and the device is online.
                    if ((datas == null || datas.size() == 0) && AppUtils.isOnline(activity)) {
                        String apiKey = activity.playlistManager.getApiKey();
                        YTTotalObject totalObject = YouTubeApiHelper.getTopVideos(apiKey, activity.getCountryCode(), maxItem);
                        if (totalObject != null && totalObject.isResultOk()) {
                            datas = totalObject.getListItemObjects();
                            // Favourites are marked on the fetched items before they are cached,
                            // so pages and lists see the flag.
                            activity.playlistManager.markFavorites(datas);
                            activity.playlistManager.setSearchResults(datas);
                        }
                        // Reads the cache back, so a failed fetch leaves datas as whatever the
                        // cache held, possibly null or empty.
                        datas = activity.playlistManager.getSearchResults();
                    }
                    ArrayList<PlaylistGroup> groups = activity.playlistManager.getTopPlaylists();
                    // Fetched only when the cache is null; an empty list is kept as it is.
                    if (groups == null && AppUtils.isOnline(activity)) {
                        activity.playlistManager.loadTopPlaylists(activity);
                        groups = activity.playlistManager.getTopPlaylists();
                    }
                    // Flattens each group into its own row plus at most four of its playlists,
                    // e.g. a group with 7 playlists adds 5 entries and one with 2 adds 3.
                    final ArrayList<PlaylistGroup> mList = new ArrayList<>();
                    if (groups != null && groups.size() > 0) {
                        for (PlaylistGroup playlistGroup : groups) {
                            mList.add(playlistGroup);
                            ArrayList<PlaylistGroup> playlists = playlistGroup.getItems();
                            if (playlists != null && playlists.size() > 0) {
                                mList.addAll(playlists.subList(0, Math.min(4, playlists.size())));
                            }
                        }
                    }

                    final ArrayList<YTItemObject> finalDatas = datas;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A load that ends after the screen is gone is dropped.
                            if (!isAdded()) {
                                return;
                            }
                            // The header is attached only when at least one video came back.
                            showList(mList, finalDatas != null && finalDatas.size() > 0);
                            setupPager(finalDatas);
                        }
                    });
                }
            });
        }
    }

    public void showList(ArrayList<PlaylistGroup> groups, boolean hasHeader) {
        // The spinner is hidden on every outcome, which lets onVisibilityChanged see that no load
        // is running.
        progressBar.setVisibility(View.GONE);
        // Connectivity is checked again at display time; clearing the flag and leaving the adapter
        // unset lets the next visibility change retry.
        if (!AppUtils.isOnline(activity)) {
            setDataLoaded(false);
            noResultView.setVisibility(View.VISIBLE);
            noResultView.setText(R.string.info_lose_internet);
        } else {
            if (groups != null && groups.size() > 0) {
                if (hasHeader) {
                    adapter = new HomeAdapter(activity, groups, headerView, activity.boldFont, activity.regularFont);
                } else {
                    adapter = new HomeAdapter(activity, groups, activity.boldFont, activity.regularFont);
                }
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(PlaylistGroup group) {
                        activity.openGenre(group);
                    }
                });
            } else {
                // Online but with no groups: the server-error text is shown, the flag stays set,
                // and the adapter keeps its previous value, which is null on a first load.
                noResultView.setVisibility(View.VISIBLE);
                noResultView.setText(R.string.info_server_error);
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        // Retries when the tab becomes visible and nothing has been shown yet. The flag is cleared
        // first so that a load left flagged does not block this one; a load still running (its
        // spinner shown) is left to end.
        if (isVisibleToUser && activity != null) {
            if (adapter == null && progressBar.getVisibility() != View.VISIBLE) {
                setDataLoaded(false);
                loadData();
            }
        }
    }

    private void setupPager(ArrayList<YTItemObject> objects) {
        // A null or empty list hides the whole header area instead of showing an empty pager.
        if (objects != null && objects.size() > 0) {
            // The page list is created lazily on first use and reused by later loads.
            if (this.listFragments == null) {
                this.createListFragments();
            }
            // A repeated load replaces the pages, dots, page listener and auto-scroll of the one
            // before.
            this.listFragments.clear();
            dotsLayout.removeAllViews();
            viewPager.clearOnPageChangeListeners();
            handler.removeCallbacksAndMessages(null);
            headerLayout.setVisibility(View.VISIBLE);
            // Stores the list being paged as the manager's search results; each page gets only its
            // index in its arguments.
            activity.playlistManager.setSearchResults(objects);
            int pageSize = objects.size();
            int sizeDot = activity.getResources().getDimensionPixelOffset(R.dimen.height_pager);
            int dotMargin = activity.getResources().getDimensionPixelOffset(R.dimen.small_margin);
            // One page per video, plus one dot per page when there is more than one, e.g. 5 videos
            // give 5 pages and 5 dots with the first in the accent colour.
            for (int i = 0; i < pageSize; i++) {
                Bundle extras = new Bundle();
                extras.putInt("index", i);
                Fragment mFragment = Fragment.instantiate(activity, FragmentHeaderTrack.class.getName(), extras);
                this.listFragments.add(mFragment);
                if (pageSize > 1) {
                    View pageView = new View(activity);
                    LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(sizeDot, sizeDot);
                    pageView.setLayoutParams(pageParams);
                    pageView.setBackgroundResource(i == 0 ? R.drawable.circle_accent_color : R.drawable.circle_alpha_white);
                    // Every dot but the first gets a left margin, which spaces them evenly.
                    pageParams.leftMargin = i > 0 ? dotMargin : 0;
                    dotsLayout.addView(pageView);
                }
            }
            pagerAdapter = new HeaderPagerAdapter(getChildFragmentManager(), this.listFragments);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Recolours every dot so that only the one at the selected position uses the
                    // accent colour.
                    int count = dotsLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        dotsLayout.getChildAt(i).setBackgroundResource(i == position ? R.drawable.circle_accent_color : R.drawable.circle_alpha_white);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // Keeps two pages on each side of the current one alive, so short swipes do not
            // recreate them.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCurrentItem(0);
            // Starts the loop only after the adapter and listener are in place.
            startAutoScroll();
        } else {
            headerLayout.setVisibility(View.GONE);
        }
    }

    private void startAutoScroll() {
        // With fewer than two pages there is nothing to rotate, so no callback is posted.
        if (this.listFragments != null && this.listFragments.size() >= 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Advances one page every 15 seconds and wraps around, e.g. with 5 pages,
                    // index 4 goes back to 0.
                    int currentIndex = viewPager.getCurrentItem();
                    currentIndex++;
                    if (currentIndex >= FragmentHome.this.listFragments.size()) {
                        currentIndex = 0;
                    }
                    viewPager.setCurrentItem(currentIndex, true);
                    // Reschedules itself, so the loop runs until the handler's callbacks are
                    // removed.
                    startAutoScroll();
                }
            }, 15000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the auto-scroll loop so it does not keep touching the pager after the fragment is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    public void setPaletteColor(int color) {
        // Does nothing until a list has been shown successfully.
        if (adapter != null) {
            adapter.setPaletteColor(color);
        }
    }
}
