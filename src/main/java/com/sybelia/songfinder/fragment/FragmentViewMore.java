/*
 * Shows the child groups of the playlist group that the main activity's playlist manager has
 * selected, in a two-column grid. loadData fills in missing group details on the network executor
 * and then hands the list to showResults on the UI thread. showResults either builds a
 * GroupAdapter whose clicks open the group as a genre, or shows an offline or server-error
 * message. A load is marked as started before it runs and is cleared again only when the device is
 * offline, so a later loadData call can retry.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.GroupAdapter;
import unnamed.PlaylistGroup;
import unnamed.RemoteDataLoader;

public class FragmentViewMore extends DBFragment {
    public static final String TAG = FragmentViewMore.class.getSimpleName();
    private PlaylistGroup dataSource;
    private RecyclerView listView;
    private TextView emptyText;
    private CircularProgressBar progressBar;
    private MainActivity mainActivity;
    private GroupAdapter adapter;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void initViews() {
        mainActivity = (MainActivity) getActivity();
        listView = rootView.findViewById(R.id.list_datas);
        emptyText = rootView.findViewById(R.id.tv_no_result);
        progressBar = rootView.findViewById(R.id.progressBar1);
        setupRecyclerView();
        // The group is read once here. If no group is selected, nothing loads on open.
        dataSource = mainActivity.playlistManager.getSelectedGroup();
        if (dataSource != null) {
            loadData();
        }
    }


    private void setupRecyclerView() {
        listView.setHasFixedSize(false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 2);
        listView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void loadData() {
        if (mainActivity == null) {
            return;
        }

        if (!isDataLoaded()) {
            // The flag is set before the background work starts, so repeated loadData calls while
            // a load is running do not start a second fetch.
            setDataLoaded(true);
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Fills details in place for each child group whose video count is still 0,
                    // and only when online. Groups that already have a count are used as they are.
                    final ArrayList<PlaylistGroup> items = dataSource.getItems();
                    if (items != null && items.size() > 0) {
                        for (PlaylistGroup item : items) {
                            // fetch details for groups whose video count is not known yet
                            if (item.getVideoCount() == 0 && AppUtils.isOnline(mainActivity)) {
                                RemoteDataLoader.fillGroupDetails(item, true);
                            }
                        }
                    }
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResults(items);
                        }
                    });
                }
            });


        }

    }


    public void showResults(final ArrayList<PlaylistGroup> items) {
        progressBar.setVisibility(View.GONE);
        // Connectivity is checked again after loading. When offline, the result is discarded and
        // the loaded flag is cleared, so the next loadData call fetches again.
        if (!AppUtils.isOnline(mainActivity)) {
            setDataLoaded(false);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.info_lose_internet);
            return;
        }

        if (items != null && items.size() > 0) {
            // A new adapter is built for each result set and given the activity's current palette
            // color.
            adapter = new GroupAdapter(mainActivity,
                    items, mainActivity.regularFont);
            adapter.setPaletteColor(mainActivity.paletteColor);
            adapter.setOnGroupClickListener(new GroupAdapter.OnGroupClickListener() {
                @Override
                public void onClick(PlaylistGroup item) {
                    mainActivity.openGenre(item);
                }
            });

            listView.setAdapter(adapter);
        } else {
            // Both a null list and an empty list are shown as a server error.
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.info_server_error);
        }
    }

    /**
     * Applies a new palette color to the adapter. If results have not been shown yet, the color is
     * not kept, and a later showResults reads the color from the activity instead.
     */
    public void setPaletteColor(int color) {
        if (adapter != null) {
            adapter.setPaletteColor(color);
        }
    }


}
