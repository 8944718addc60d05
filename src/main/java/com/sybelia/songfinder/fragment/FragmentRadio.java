/*
 * Builds a two-column grid of country mix groups, each followed by all of its playlists. loadData
 * runs on the network executor, takes the groups from activity.playlistManager's cache, and
 * fetches them only when the cache is null and the device is online. The flattened list is posted
 * to the UI thread, where showRadios sizes the cells and builds the RadioAdapter or shows an error
 * text. Going offline clears the loaded flag, and onVisibilityChanged retries whenever no adapter
 * exists and no spinner is shown.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.sybelia.songfinder.view.ItemDividerDecoration;

import java.util.ArrayList;

import unnamed.RadioAdapter;
import unnamed.PlaylistGroup;
import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.Logger;

public class FragmentRadio extends DBFragment {
    public static final String TAG = FragmentRadio.class.getSimpleName();
    private MainActivity activity;
    private RadioAdapter adapter;
    private TextView noResultView;
    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid_data, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        recyclerView = this.rootView.findViewById(R.id.list_datas);
        noResultView = this.rootView.findViewById(R.id.tv_no_result);
        progressBar = rootView.findViewById(R.id.progressBar1);
        setupRecycler();
        if (isAutoLoad()) {
            loadData();
        }
    }

    private void setupRecycler(){
        recyclerView.setHasFixedSize(false);
        // There is no span lookup, so each item, group rows included, takes one of the two
        // columns.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        // Adds a vertical divider drawable between items.
        ItemDividerDecoration divider = new ItemDividerDecoration(activity, LinearLayoutManager.VERTICAL,
                activity.getResources().getDrawable(R.drawable.alpha_divider_verti));
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void loadData() {
        // Setting the flag before the background work keeps a second call from starting a parallel
        // load.
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            progressBar.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<PlaylistGroup> groups = activity.playlistManager.getCountryMixes();
                    // Fetched only when the cache is null; an empty cached list is shown as a
                    // server error.
                    if (groups == null && AppUtils.isOnline(activity)) {
                        activity.playlistManager.loadCountryMixes(activity);
                        groups = activity.playlistManager.getCountryMixes();
                    }
                    final ArrayList<PlaylistGroup> mListDisplay = new ArrayList<>();
                    if (groups != null && groups.size() > 0) {
                        for (PlaylistGroup group : groups) {
                            mListDisplay.add(group);
                            ArrayList<PlaylistGroup> playlists = group.getItems();
                            if(playlists != null && playlists.size() > 0){
                                // Unlike the home tab, every playlist of a group is added with no
                                // cap.
                                mListDisplay.addAll(playlists);
                            }
                        }
                    }
                    Logger.d(TAG, "=======>mListDisplay=" + (mListDisplay != null ? mListDisplay.size() : 0));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRadios(mListDisplay);
                        }
                    });
                }
            });
        }
    }

    public void showRadios(ArrayList<PlaylistGroup> groups) {
        progressBar.setVisibility(View.GONE);
        // Connectivity is checked at display time; clearing the flag lets the next visibility
        // change retry.
        if (!AppUtils.isOnline(activity)) {
            setDataLoaded(false);
            noResultView.setVisibility(View.VISIBLE);
            noResultView.setText(R.string.info_lose_internet);
        } else {
            if (groups != null && groups.size() > 0) {
                // Cell width is half of what is left after three dialog margins, minus one
                // vertical margin, e.g. with a 1080 px screen and both margins at 16 px: (1080 -
                // 48) / 2 - 16 = 500 px.
                int width = (activity.getScreenWidth() - activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin) * 3) / 2 - activity
                        .getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
                adapter = new RadioAdapter(activity, groups, activity.boldFont, width);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new RadioAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(PlaylistGroup group) {
                        activity.openGenre(group);
                    }
                });
            } else {
                // Online but with no groups: the flag stays set, and since no adapter was made,
                // onVisibilityChanged can still retry.
                noResultView.setVisibility(View.VISIBLE);
                noResultView.setText(R.string.info_server_error);
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        // Retries when the tab becomes visible and nothing has been shown yet, clearing the flag
        // so a load left flagged does not block it; a load still running (its spinner shown) is
        // left to end.
        if (isVisibleToUser && activity != null) {
            if (adapter == null && progressBar.getVisibility() != View.VISIBLE) {
                setDataLoaded(false);
                loadData();
            }
        }
    }
}
