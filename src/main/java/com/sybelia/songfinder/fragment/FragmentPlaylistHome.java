/*
 * Shows the user's playlists under a header with buttons for a new playlist, favourites and
 * recently added videos, plus their video counts. loadPlaylists reads the playlists on the network
 * executor, loading items and playlists first when none are cached, and inserts ad entries. It
 * then shows the result on the UI thread through showPlaylists, which replaces both the adapter
 * and the bound list. Creating or deleting a playlist calls refresh, which reloads without a
 * spinner; refreshData only redraws the list and counts. The loaded flag is set while a load or ad
 * insertion runs and is cleared once the list is shown.
 */
package com.sybelia.songfinder.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

import unnamed.PlaylistAdapter;
import unnamed.Playlist;
import unnamed.AppExecutors;
import unnamed.Callback;

public class FragmentPlaylistHome extends DBFragment implements View.OnClickListener {
    public static final String TAG = FragmentPlaylistHome.class.getSimpleName();
    private MainActivity activity;
    private Handler handler = new Handler();
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The list currently bound to the adapter, ad entries included.
     */
    private ArrayList<Playlist> playlists;
    private View headerView;
    private TextView favoriteCountView;
    private TextView recentCountView;
    private CircularProgressBar progressBar;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.list_datas);
        activity.setupRecyclerView(recyclerView, null);
        progressBar = rootView.findViewById(R.id.progressBar1);
        setupHeader();
        if (isAutoLoad()) {
            loadData();
        }
    }

    public void setupHeader() {
        // Inflated once and passed to every new adapter, so the count views set up below stay
        // valid across reloads.
        headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_playlist, null);
        ((TextView) headerView.findViewById(R.id.tv_my_playlist)).setTypeface(activity.boldFont);
        ((TextView) headerView.findViewById(R.id.tv_history)).setTypeface(activity.boldFont);

        favoriteCountView = headerView.findViewById(R.id.tv_number_favorite);
        favoriteCountView.setTypeface(activity.regularFont);

        recentCountView = headerView.findViewById(R.id.tv_number_recent_add);
        recentCountView.setTypeface(activity.regularFont);

        ((TextView) headerView.findViewById(R.id.tv_add_new_playlist)).setTypeface(activity.boldFont);
        ((TextView) headerView.findViewById(R.id.tv_my_favorite)).setTypeface(activity.boldFont);
        ((TextView) headerView.findViewById(R.id.tv_recent_add)).setTypeface(activity.boldFont);

        headerView.findViewById(R.id.btn_add_playlist).setOnClickListener(this);
        headerView.findViewById(R.id.btn_favorite).setOnClickListener(this);
        headerView.findViewById(R.id.btn_history).setOnClickListener(this);
    }

    @Override
    public void loadData() {
        super.loadData();
        // The flag is cleared again in loadPlaylists' UI callback, so a later loadData reloads
        // rather than returning early.
        if (!isDataLoaded() && activity != null) {
            setDataLoaded(true);
            loadPlaylists(true);
        }
    }

    /**
     * refresh passes false, so the list updates in place without the spinner.
     */
    private void loadPlaylists(boolean showLoading) {
        if (showLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Playlist> mList = activity.playlistManager.getPlaylists();
                // Item lists 1, 10 and 5 and the playlists are loaded only when no playlists are
                // cached; lists 1 and 10 also feed the counts in updateCounts.
                if (mList == null) {
                    activity.playlistManager.loadItems(1);
                    activity.playlistManager.loadItems(10);
                    activity.playlistManager.loadItems(5);
                    activity.playlistManager.loadPlaylists();
                    mList = activity.playlistManager.getPlaylists();
                }
                // Ad entries are inserted on every load, including refreshes.
                final ArrayList<Playlist> items = activity.playlistManager.insertPlaylistAds(activity, mList);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showPlaylists(items);
                        // Cleared only after the new list is shown, so showNativeAds and loadData
                        // cannot overlap a running load.
                        setDataLoaded(false);
                    }
                });
            }
        });
    }

    private void showPlaylists(ArrayList<Playlist> items) {
        // Detaches the old adapter before its list is cleared, so the view is never left bound to
        // an emptied list.
        recyclerView.setAdapter(null);
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        playlists = items;
        if (playlists != null) {
            adapter = new PlaylistAdapter(activity, playlists, headerView, activity.boldFont, activity.regularFont);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Playlist playlist) {
                    activity.openPlaylist(playlist);
                }

                @Override
                public void onMenuClick(View view, Playlist playlist) {
                    showPlaylistMenu(playlist);
                }
            });
            setListObjects(playlists);
        }
        // Counts are refreshed even when no list came back.
        updateCounts();
    }

    public void showPlaylistMenu(final Playlist playlist) {
        if (activity != null) {
            final BottomSheet.Builder builder = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog);
            builder.title(R.string.title_menu);
            // The ids 6, 7 and 8 given here are the ones the listener switches on below.
            builder.sheet(6, R.drawable.ic_play_circle_outline_white_24dp,
                    R.string.title_play_playlist);
            builder.sheet(7, R.drawable.ic_mode_edit_white_24dp,
                    R.string.title_rename_playlist);
            builder.sheet(8, R.drawable.ic_delete_white_24dp,
                    R.string.title_delete_playlist);
            builder.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 8:
                            if (playlist != null) {
                                confirmDeletePlaylist(playlist);
                            }
                            break;
                        case 7:
                            if (playlist != null) {
                                // true means rename this playlist; afterwards the list is only
                                // redrawn, with no reload.
                                activity.showPlaylistNameDialog(true, playlist, new Callback() {
                                    @Override
                                    public void call() {
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            break;
                        case 6:
                            if (playlist != null) {
                                ArrayList<YTItemObject> items = playlist.getTracks();
                                if (items != null && items.size() > 0) {
                                    // Starts with the first track and queues the whole playlist.
                                    activity.playSongs(items.get(0), items);
                                } else {
                                    activity.showToastFromRes(R.string.info_nosong_playlist);
                                }
                            }
                            break;
                    }
                    // Returns true for every item, so the click counts as handled.
                    return true;
                }
            });
            builder.build().show();
        }
    }

    private void confirmDeletePlaylist(final Playlist playlist) {
        activity.showConfirmDialog(R.string.title_confirm, this.getString(R.string.info_delete_playlist),
                R.string.title_ok, R.string.title_cancel, new Callback() {
                    @Override
                    public void call() {
                        // After removal the list is reloaded without the spinner.
                        activity.playlistManager.removePlaylist(playlist);
                        refresh();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_playlist:
                // false with no playlist creates a new one; the list then reloads to show it.
                activity.showPlaylistNameDialog(false, null, new Callback() {
                    @Override
                    public void call() {
                        refresh();
                    }
                });
                break;
            case R.id.btn_favorite:
                activity.openFavorites();
                break;
            case R.id.btn_history:
                activity.openRecentlyAdded();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the bound list so no reference to it remains after the fragment is destroyed.
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateCounts();
    }

    @Override
    public void refresh() {
        if (activity != null) {
            loadPlaylists(false);
        }
    }

    /**
     * The favourite count comes from item list 1 and the recent count from item list 10, with null
     * counted as 0; any exception is printed and the counts are left as they were.
     */
    private void updateCounts() {
        try {
            if (activity != null && favoriteCountView != null && recentCountView != null) {
                ArrayList<YTItemObject> items = activity.playlistManager.getItems(1);
                setCountText(items != null ? items.size() : 0, favoriteCountView);
                items = activity.playlistManager.getItems(10);
                setCountText(items != null ? items.size() : 0, recentCountView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCountText(int count, TextView countView) {
        // 0 and 1 use the singular format and 2 or more the plural, e.g. 0 and 1 take
        // format_number_video and 2 takes format_number_videos.
        if (count <= 1) {
            countView.setText(String.format(activity.getString(R.string.format_number_video), String.valueOf(count)));
        } else {
            countView.setText(String.format(activity.getString(R.string.format_number_videos), String.valueOf(count)));
        }
    }

    @Override
    public void updateFavorite(String id, boolean isFavorite) {
        if (activity != null) {
            // Counts are recomputed on the UI thread whatever thread calls this.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCounts();
                }
            });
        }
    }

    @Override
    public void hideNativeAds() {
        super.hideNativeAds();
        if (activity != null) {
            // Ads are removed from the bound list itself, then the adapter is told to redraw on
            // the UI thread.
            activity.playlistManager.removeNativeAds(playlists);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }

    @Override
    public void showNativeAds(final Context context) {
        super.showNativeAds(context);
        if (activity != null && recyclerView != null) {
            // Inserts ads only when no load is running, a list exists and it has no ads yet;
            // setting the flag makes overlapping calls skip.
            if (!isDataLoaded() && playlists != null && !activity.playlistManager.hasNativeAds(playlists)) {
                setDataLoaded(true);
                final ArrayList<Playlist> items = activity.playlistManager.insertPlaylistAds(activity, playlists);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPlaylists(items);
                        setDataLoaded(false);
                    }
                });
            }
        }
    }
}
