/*
 * Shows videos related to the song currently stored in AppSettings, as a list inside a player
 * screen. loadData runs once and hands off to loadRecommendations. That method checks connectivity
 * and the current song, then fetches related videos on the background executor and posts the
 * result back to the UI thread for showItems. showItems builds the adapter and sends clicks to the
 * parent FragmentVideoPlayer or to the host activity's music player. The destroyed flag, set in
 * onDestroy, makes a result that arrives after destruction leave the views alone.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sybelia.songfinder.DBFragmentActivity;
import com.sybelia.songfinder.DetailTracksActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.StringUtils;
import unnamed.TrackListAdapter;
import unnamed.YouTubeApiHelper;

public class FragmentRecommendation extends DBFragment {
	public static final String TAG = FragmentRecommendation.class.getSimpleName();
	private TextView tvLoading, tvNoResult;

	private TrackListAdapter adapter;
	private ArrayList<YTItemObject> items;
	private RecyclerView recyclerView;

	/**
	 * Set in initViews. loadData returns early while it is null, so a call made before the views
	 * exist does nothing.
	 */
	private DBFragmentActivity activity;

	/**
	 * Checked by the UI-thread callback and by showItems, so a fetch that finishes after onDestroy
	 * does not touch the views.
	 */
	private boolean destroyed;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_player_track, container, false);
	}

	@Override
	public void initViews() {
		activity = (DBFragmentActivity) getActivity();
		recyclerView = rootView.findViewById(R.id.list_datas);
		recyclerView.setNestedScrollingEnabled(false);
		activity.setupRecyclerView(recyclerView, null);

		tvNoResult = rootView.findViewById(R.id.tv_no_result);
		tvNoResult.setTypeface(activity.regularFont);
		tvLoading = rootView.findViewById(R.id.tv_loading);
		tvLoading.setTypeface(activity.regularFont);

		if (isAutoLoad()) {
			loadData();
		}
	}

	@Override
	public void loadData() {
		super.loadData();
		// The loaded flag is set before the fetch starts, so a second call while the request is
		// running also returns. Calling loadRecommendations directly fetches again.
		if (activity == null || isDataLoaded()) {
			return;
		}
		setDataLoaded(true);
		loadRecommendations();

	}

	public void loadRecommendations() {
		// When offline, only the message text changes. The list, loading and message visibility
		// stay as they were.
		if (!AppUtils.isOnline(getContext())) {
			tvNoResult.setText(R.string.info_lose_internet);
		} else {
			tvNoResult.setText(R.string.title_no_datas);
			final YTItemObject currentSong = AppSettings.getInstance().getCurrentSong();
			// A missing current song, or one with an empty id, shows the message and hides the
			// list and loading text without sending any request.
			if (currentSong == null || StringUtils.isEmpty(currentSong.getId())) {
				tvNoResult.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				tvLoading.setVisibility(View.GONE);
				return;
			}

			// Detaching the adapter and dropping the old list before the fetch keeps stale rows
			// from showing while the new request runs.
			recyclerView.setAdapter(null);
			if (items != null) {
				items.clear();
				items = null;
			}
			recyclerView.setVisibility(View.VISIBLE);
			tvNoResult.setVisibility(View.GONE);
			tvLoading.setVisibility(View.VISIBLE);
			AppExecutors.getInstance().getBackgroundExecutor()
			             .execute(new Runnable() {
				             // Stays null when the response is null or not ok. showItems then
				             // shows the no-result message.
				             private ArrayList<YTItemObject> listItems;

				             @Override
				             public void run() {

					             // Runs on the background executor with the current song's id and
					             // the playlist manager's API key. The result is handed to the UI
					             // thread only through runOnUiThread below.
					             YTTotalObject totalObject = YouTubeApiHelper.getRelatedVideos(activity.playlistManager.getApiKey(),
					                                                                                    currentSong
							                                                                                    .getId(),
					                                                                                    20, null);
					             if ((totalObject != null) && (totalObject.isResultOk())) {
						             listItems = totalObject.getListItemObjects();
					             }
					             activity.runOnUiThread(new Runnable() {
						             @Override
						             public void run() {
							             // Skips the UI update when the fragment was destroyed
							             // while the request ran.
							             if (destroyed) {
								             return;
							             }
							             tvLoading.setVisibility(View.GONE);
							             showItems(listItems);
						             }
					             });

				             }
			             });

		}
	}

	/**
	 * Replaces the shown list with newItems. A null or empty list shows the message instead. The
	 * list view itself stays visible from loadRecommendations.
	 */
	private void showItems(ArrayList<YTItemObject> newItems) {
		if (destroyed) {
			return;
		}

		recyclerView.setAdapter(null);
		if (items != null) {
			items.clear();
			items = null;
		}
		items = newItems;
		if (items != null && items.size() > 0) {
			tvNoResult.setVisibility(View.GONE);
			// The adapter holds the same list that onItemClick passes to playList, so a click
			// plays the whole recommendation list from the clicked item.
			adapter = new TrackListAdapter(getContext(), items, activity.boldFont, activity.regularFont);
			recyclerView.setAdapter(adapter);
			adapter.setOnTrackListener(new TrackListAdapter.OnTrackListener() {

				@Override
				public void onItemClick(YTItemObject object) {
					Fragment fragment = getParentFragment();
					// Clicks are acted on only when this fragment sits inside a
					// FragmentVideoPlayer. Otherwise they are ignored.
					if (fragment != null && fragment instanceof FragmentVideoPlayer) {
						((FragmentVideoPlayer) fragment).playList(items, object);
					}
				}

				@Override
				public void onFavoriteChanged(YTItemObject object, boolean isFavorite) {
					Fragment fragment = getParentFragment();
					if (fragment != null && fragment instanceof FragmentVideoPlayer) {
						((FragmentVideoPlayer) fragment).updateFavorite(object.getId(), isFavorite);
					}

					// The broadcast goes out only when the host is DetailTracksActivity, with code
					// 7 when the song is marked favorite and 8 when it is unmarked.
					if (activity instanceof DetailTracksActivity) {
						activity.sendFavoriteBroadcast(object.getId(),
						                               isFavorite
								                               ? 7
								                               : 8);
					}
				}

				@Override
				public void onMenuClick(View view, YTItemObject item) {
					showItemMenu(item);
				}
			});

		} else {
			tvNoResult.setVisibility(View.VISIBLE);
		}
	}

	public void showItemMenu(final YTItemObject song) {
		// "Add to queue" is offered only when the song is not found in the queue, and "play next"
		// only when the song is not already next.
		boolean canAddToQueue = activity.musicPlayer.findInQueue(song.getId()) == null;
		boolean isNext = activity.musicPlayer.isNextInQueue(song.getId());
		BottomSheet.Builder menu = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog);
		menu.title(R.string.title_menu);

		if (canAddToQueue) {
			// The sheet ids 1, 2, 3 and 5 must match the case labels in the listener below.
			menu.sheet(1, R.drawable.ic_add_to_queue_white_24dp, R.string.title_add_to_queue);
		}
		if (!isNext) {
			menu.sheet(2, R.drawable.ic_queue_play_next_white_24dp, R.string.title_play_next);
		}
		menu.sheet(3, R.drawable.ic_playlist_add_white_24dp, R.string.title_add_to_playlist);
		menu.sheet(5, R.drawable.ic_share_white_24dp, R.string.title_share);
		menu.listener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 1:
						// The parent's queue view is refreshed only when addToQueue returns true.
						if (activity.musicPlayer.addToQueue(song)) {
							notifyPlayerQueueChanged();
						}
						break;

					case 2:
						if (activity.musicPlayer.insertNext(song)) {
							notifyPlayerQueueChanged();
						}
						break;
					case 3:// add to playlist
						// Stores the song on the music player as the pending playlist item, then
						// sends the service action named by the string.
						activity.musicPlayer.setPendingPlaylistItem(song);
						activity.sendServiceAction(".action.ACTION_ADD_TO_PLAYLIST");
						break;
					case 5:
						activity.shareSong(song);
						activity.minimizeToThumbnail();
						break;
				}
				// Returns true for every id, including any that no case matches.
				return true;
			}
		});
		menu.build()
		    .show();
	}

	private void notifyPlayerQueueChanged() {
		Fragment fragment = getParentFragment();
		if (fragment != null && fragment instanceof FragmentVideoPlayer) {
			((FragmentVideoPlayer) fragment).refreshQueue();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void refreshData() {
		super.refreshData();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void updateFavorite(String id, boolean isFavorite) {
		super.updateFavorite(id, isFavorite);
		if (activity != null && adapter != null) {
			// Uses the position that setFavoriteFlag returns for this id in items. Only a
			// non-negative position is redrawn, and posting to the UI thread lets this be called
			// from any thread.
			final int position = activity.playlistManager.setFavoriteFlag(items, id, isFavorite);
			if (position >= 0) {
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
