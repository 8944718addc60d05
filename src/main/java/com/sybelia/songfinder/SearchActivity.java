/*
 * Runs the music search screen. A toolbar search view fetches suggestions on a background thread
 * and shows them through a cursor. A submitted query goes to four tab fragments (tracks,
 * playlists, albums, channels) held in a view pager. Detail screens are pushed into a separate
 * container, and showContainer switches between that container and the tabs, keeping the search
 * menu item in step. Back and Up both go through handleBackPress, which tries the fragments first,
 * then pops a detail screen, then returns from the tabs to the container, and finally leaves for
 * MainActivity.
 */
package com.sybelia.songfinder;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.abtractclass.fragment.FragmentListPagerAdapter;
import com.sybelia.songfinder.fragment.FragmentDetailTracks;
import com.sybelia.songfinder.fragment.FragmentSearchHome;
import com.sybelia.songfinder.fragment.FragmentYoutubePlaylist;
import com.sybelia.songfinder.view.DBViewPager;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.HttpUtils;
import unnamed.Logger;
import unnamed.StatusListener;
import unnamed.StringUtils;
import unnamed.SuggestionParser;
import unnamed.SuggestionsAdapter;

public class SearchActivity extends DBFragmentActivity implements
		DBFragmentActivity.ConnectionListener {
	public static final String TAG = SearchActivity.class.getSimpleName();
	/**
	 * Holds the detail fragments; showContainer makes it visible only while the tabs and pager are
	 * hidden, and the reverse.
	 */
	private FrameLayout fragmentContainer;
	private TabLayout tabLayout;
	public DBViewPager viewPager;
    private FragmentSearchHome searchHomeFragment;
    private FragmentDetailTracks detailTracksFragment;
    private FragmentYoutubePlaylist playlistFragment, albumFragment, channelFragment;
    private FragmentListPagerAdapter pagerAdapter;
    /**
     * Positions in this list are the tab and page positions, so performSearch and onTabSelected
     * index into it directly.
     */
    private ArrayList<Fragment> tabFragments = new ArrayList<>();
    private Menu optionsMenu;
    private AppBarLayout appBar;
    /**
     * Title of the last opened channel, used to restore the action bar title after a detail screen
     * is popped.
     */
    private String channelTitle;
    /**
     * The suggestion texts in the same order as the cursor rows, so a clicked position indexes
     * straight into this list.
     */
    private ArrayList<String> suggestions;
    private MatrixCursor suggestionCursor;
    private Object[] cursorRow;
    private String[] cursorColumns;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setupToolbar();
		setActionBarTitleRes(R.string.title_search_music);
		clearActionBarElevation();
		setActionBarColor(Color.TRANSPARENT);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		tabLayout = findViewById(R.id.tab_layout);
		tabLayout.setTabTextColors(
				getResources().getColor(R.color.white_secondary_text),
				Color.WHITE);
		tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// The tabs stay hidden until the first search makes them visible.
		tabLayout.setVisibility(View.INVISIBLE);
		ViewCompat.setElevation(tabLayout, 0);
		appBar = findViewById(R.id.app_bar);
		initFragments();
        viewPager = findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(true);
		fragmentContainer = findViewById(R.id.container);
		// Returning true consumes every touch on this view, so the touches never reach the views
		// beneath it.
		findViewById(R.id.img_touch).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		registerPlayerReceiver();
		searchHomeFragment = (FragmentSearchHome) getSupportFragmentManager().findFragmentById(R.id.fragment_home_search);
		setupTabs();
		showBannerAd();
		// The connection listener is registered only when offline; onConnectionChanged then shows
		// the banner once a connection returns.
		if(!AppUtils.isOnline(this)) {
			registerConnectionListener(this);
		}
		registerPlayerReceiver();
	}

	/**
	 * Tab order must match the order of tabFragments. Tab and page positions index into that list.
	 */
	private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_song));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_playlists));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_album));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_channels));
        applyTabFont(tabLayout, boldFont);
        Bundle bundle = new Bundle();
        // Each tab fragment gets its own type argument; the three playlist-style tabs use the same
        // fragment class and differ only in this value.
        bundle.putInt("type", 17);
        detailTracksFragment = (FragmentDetailTracks) Fragment.instantiate(this, FragmentDetailTracks.class.getName(), bundle);
        tabFragments.add(detailTracksFragment);
        bundle = new Bundle();
        bundle.putInt("type", 15);
        playlistFragment = (FragmentYoutubePlaylist) Fragment.instantiate(this, FragmentYoutubePlaylist.class.getName(), bundle);
        tabFragments.add(playlistFragment);
        bundle = new Bundle();
        bundle.putInt("type", 28);
        albumFragment = (FragmentYoutubePlaylist) Fragment.instantiate(this, FragmentYoutubePlaylist.class.getName(), bundle);
        tabFragments.add(albumFragment);
        bundle = new Bundle();
        bundle.putInt("type", 23);
        channelFragment = (FragmentYoutubePlaylist) Fragment.instantiate(this, FragmentYoutubePlaylist.class.getName(), bundle);
        tabFragments.add(channelFragment);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), tabFragments);
        viewPager.setAdapter(pagerAdapter);
        // With four fragments, every page is kept created, not only the neighbours of the current
        // one.
        viewPager.setOffscreenPageLimit(tabFragments.size());
        // TabLayoutOnPageChangeListener moves the tab selection when the user swipes pages, while
        // the tab listener below moves the pager when a tab is tapped.
        viewPager
				.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(
						tabLayout) {
					@Override
					public void onPageScrollStateChanged(int state) {
						super.onPageScrollStateChanged(state);
					}
				});
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Selecting a tab closes the search view, expands the app bar, moves to the
				// matching page and tells that fragment it is now visible.
				closeSearch();
				appBar.setExpanded(true);
				viewPager.setCurrentItem(tab.getPosition());
				((DBFragment) tabFragments.get(tab.getPosition())).onVisibilityChanged(true);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		// Starts on the songs page, with tabs and pager hidden until performSearch shows them.
		viewPager.setCurrentItem(0);
		tabLayout.setVisibility(View.GONE);
		viewPager.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, even when handleBackPress decides to finish the activity.
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handleBackPress();
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				handleBackPress();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void handleBackPress() {
		boolean handled = false;
		if (fragments !=null && fragments.size() > 0) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof DBFragment) {
					DBFragment dbFragment = (DBFragment) fragment;
					handled = dbFragment.handleBackPressed();
					if (handled) {
						break;
					}
				}
			}
		}
		if (handled) {
			return;
		}
		// Reached only when no fragment handled back itself; popFragment(null) reports whether a
		// detail screen was removed.
		if (popFragment(null)) {
			// After a pop, any remaining fragment is another detail screen, so its title is
			// restored from channelTitle. Only openChannelDetail sets channelTitle.
			if (fragments.size() > 0) {
				setActionBarTitle(channelTitle);
                showContainer(true);
			} else {
				setActionBarTitleRes(R.string.title_search_music);
                showContainer(false);
			}
		} else {
			// Visible tabs mean search results are showing, so back returns to the container view
			// instead of leaving.
			if (tabLayout.getVisibility() == View.VISIBLE) {
                showContainer(true);
                // Must come after showContainer(true), which hides the search item; this line
                // shows it again.
                setSearchMenuVisible(true);
			} else {
				// With nothing left to go back to, the screen closes, opening MainActivity first
				// if it is not already running.
				notifyOnPause = false;
				if (!playlistManager.isMainActivityRunning()) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		// Kept for setSearchMenuVisible, which does nothing while the menu has not yet been
		// created.
		optionsMenu = menu;
		// A submitted query is searched and a changed one fetches suggestions. Empty queries are
		// ignored in both.
		setupSearchView(menu, R.id.action_search, new StatusListener() {
			@Override
			public void onSearchOpen() {
				searchView.setQuery("", false);
			}

			@Override
			public void onQuerySubmit(String query) {
				if (!StringUtils.isEmpty(query)) {
					// The false flag sets the text without submitting it again.
					searchView.setQuery(query, false);
					performSearch(query, true);
				}
			}

			@Override
            public void onSearchClose() {
		    }

			@Override
			public void onQueryChange(String query) {
				if (!StringUtils.isEmpty(query)) {
			    	fetchSuggestions(query);
			    }
			}
		});
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
					@Override
					public boolean onSuggestionSelect(int position) {
						return false;
					}

					@Override
					public boolean onSuggestionClick(int position) {
						// Only checks that the list is non-empty; the position comes from the
						// adapter built from the same list in fetchSuggestions.
						if (suggestions != null && suggestions.size() > 0) {
							searchView.setQuery(suggestions.get(position), true);
							performSearch(suggestions.get(position), true);
						}
						return false;
					}
				});
		return true;
	}

	/**
	 * Shows the tabs and starts the encoded query in all four fragments, passing true only to the
	 * fragment on the current page. For example, with current item 2 only albumFragment, at index
	 * 2, gets true. When newQuery is true the keyword is saved, and the home fragment is refreshed
	 * on the UI thread whatever thread the callback runs on.
	 */
	public void performSearch(String query, boolean newQuery) {
		if (!StringUtils.isEmpty(query)) {
			logSelectContent("SearchKeyWord", query);
            showContainer(false);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            int itemPosition = viewPager.getCurrentItem();
            Logger.d(TAG, "===========>currentItem=" + itemPosition);
            detailTracksFragment.startSearch(StringUtils.urlEncode(query),
                    itemPosition == tabFragments.indexOf(detailTracksFragment));
            playlistFragment.startSearch(StringUtils.urlEncode(query),
                    itemPosition == tabFragments.indexOf(playlistFragment));
            channelFragment.startSearch(StringUtils.urlEncode(query),
                    itemPosition == tabFragments.indexOf(channelFragment));
            albumFragment.startSearch(StringUtils.urlEncode(query),
                    itemPosition == tabFragments.indexOf(albumFragment));
			if (newQuery) {
				playlistManager.saveSearchKeyword(query, new Callback() {
					@Override
					public void call() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (searchHomeFragment != null) {
									searchHomeFragment.refreshData();
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		if (connected) {
			showBannerAd();
		}
	}

	/**
	 * Runs the request on the background executor with the encoded query and the default locale's
	 * country code. A null stream or a null parsed list leaves the current suggestions unchanged.
	 * Otherwise, on the UI thread, the old adapter is detached, the old cursor closed and a new
	 * one built with an _id column and a text column, one row per suggestion with _id equal to its
	 * index: ["a", "ab"] gives rows (0, "a") and (1, "ab").
	 */
	private void fetchSuggestions(final String query) {
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
        String country = Locale.getDefault().getCountry();
		String suggestUrl = String.format(
				"http://suggestqueries.google.com/complete/search?ds=yt&output=toolbar&q=%1$s&hl=%2$s",
				StringUtils.urlEncode(query), country);
		InputStream input = HttpUtils.openStream(suggestUrl);
		if (input != null) {
			final ArrayList<String> list = SuggestionParser.parse(input);
			if (list != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter is detached before the old cursor is closed, so the search
						// view never keeps a closed cursor.
						searchView.setSuggestionsAdapter(null);
						if (suggestions != null) {
							suggestions.clear();
							suggestions = null;
						}
						suggestions = list;
						try {
                            cursorRow = null;
                            cursorColumns = null;
							if (suggestionCursor != null) {
                                suggestionCursor.close();
                                suggestionCursor = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
                        cursorColumns = new String[] { "_id", "text" };
                        cursorRow = new Object[] { 0, "default" };
                        suggestionCursor = new MatrixCursor(
                                cursorColumns);
						int size = list.size();
						for (int i = 0; i < size; i++) {
                            cursorRow[0] = i;
                            cursorRow[1] = list.get(i);
							suggestionCursor.addRow(cursorRow);
						}
						SuggestionsAdapter suggestionsAdapter = new SuggestionsAdapter(
								SearchActivity.this, suggestionCursor, list);
						searchView.setSuggestionsAdapter(suggestionsAdapter);
					}
				});
			}
		}
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Closes the last suggestion cursor and empties the tab list once the activity is gone.
        cursorColumns = null;
        cursorRow = null;
        try {
            if (suggestionCursor != null) {
                suggestionCursor.close();
                suggestionCursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tabFragments != null) {
            tabFragments.clear();
            tabFragments = null;
        }
	}

	@Override
	public void filterFragments(String videoId, boolean isFavorite,
			boolean needNotifyService) {
		super.filterFragments(videoId, isFavorite, needNotifyService);
		// The songs tab's favorite mark is updated every time; the broadcast below is sent only
		// when needNotifyService is true.
		if (detailTracksFragment != null) {
			detailTracksFragment.updateFavorite(videoId, isFavorite);
		}
		if(needNotifyService) {
			// 7 is sent for a favorite and 8 otherwise, matching the type == 7 check in
			// onMediaEvent.
			sendFavoriteBroadcast(videoId, isFavorite ? 7 : 8);
		}
	}

    @Override
	public void onRefreshRequested(int type) {
		super.onRefreshRequested(type);
		// Only refresh type 9 sends the playlist broadcast; other types get only the base
		// handling.
		if (type == 9) {
			sendPlayerBroadcast(".action.ACTION_PLAYLIST");
		}
	}

	/**
	 * true shows the detail container, hides tabs, pager and the search item, and expands the app
	 * bar; false reverses the visibility and leaves the app bar as it is.
	 */
	public void showContainer(boolean show) {
		fragmentContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		tabLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		viewPager.setVisibility(show ? View.GONE : View.VISIBLE);
        setSearchMenuVisible(!show);
        if (show) {
            appBar.setExpanded(true);
        }
	}

    private void setSearchMenuVisible(boolean visible) {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_search);
            menuItem.setVisible(visible);
        }
    }

	/**
	 * Opens a playlist-style detail screen in the container under the fixed tag that onMediaEvent
	 * looks up on PLAY. With no current tag the home search fragment is hidden by id; otherwise
	 * the fragment with the current tag is hidden.
	 */
	public void openDetailPlaylist(int type, String title, String bonusData) {
		setActionBarTitle(title);
        showContainer(true);
		Bundle bundle = new Bundle();
		// Type 2 maps to 15; every other type maps to 23.
		bundle.putInt("type", type == 2 ? 15 : 23);
		if (!StringUtils.isEmpty(bonusData)) {
			bundle.putString("bonus_data", bonusData);
		}
		String currTag = getCurrentFragmentTag();
		if (TextUtils.isEmpty(currTag)) {
			showFragmentHidingId("TAG_FRAGMENT_DETAIL_LIST",
					R.id.container, FragmentDetailTracks.class.getName(),
					R.id.fragment_home_search, bundle);
		} else {
			showFragmentHidingTag("TAG_FRAGMENT_DETAIL_LIST",
					R.id.container, FragmentDetailTracks.class.getName(),
					currTag, bundle);
		}
		logSelectContent("GoToScreen", "DetailPlaylistYouTube");
	}

	public void openChannelDetail(String title, String bonusData) {
		setActionBarTitle(title);
		// Saved for handleBackPress, which shows it again when a pop leaves a detail screen in
		// place.
		channelTitle = title;
        showContainer(true);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 25);
		if (!StringUtils.isEmpty(bonusData)) {
			bundle.putString("bonus_data", bonusData);
		}
		String currTag = getCurrentFragmentTag();
		if (StringUtils.isEmpty(currTag)) {
			showFragmentHidingId(tagForType(25),
					R.id.container, FragmentYoutubePlaylist.class.getName(),
					R.id.fragment_home_search, bundle);
		} else {
			showFragmentHidingTag(tagForType(25),
					R.id.container, FragmentYoutubePlaylist.class.getName(),
					currTag, bundle);
		}
		logSelectContent("GoToScreen", "DetailChannelYouTube");
	}

	/**
	 * Returns null for any type other than 23, 15 and 25; here it is only called with 25.
	 */
	private String tagForType(int type) {
		String fragTag = null;
		if (type == 23) {
			fragTag = "TAG_FRAGMENT_YOUTUBE_CHANNEL";
		} else if (type == 15) {
			fragTag = "TAG_FRAGMENT_YOUTUBE_PLAYLIST";
		} else if (type == 25) {
			fragTag = "TAG_FRAGMENT_YOUTUBE_DETAIL_CHANNEL";
		}
		return fragTag;
	}

	@Override
	public void hideBannerAd() {
		super.hideBannerAd();
		// Native ads are hidden in both the pushed fragments and the tab fragments, since either
		// set may be on screen.
		hideNativeAds(fragments);
		hideNativeAds(tabFragments);
	}

	@Override
	public void onPlaybackPrepared() {
		super.onPlaybackPrepared();
		sendPlayerBroadcast(".action.ACTION_HIDE_ADS");
	}

	@Override
	public void updateBannerVisibility() {
		super.updateBannerVisibility();
		// Native ads come back only when online and the play queue is null or empty.
		if (AppUtils.isOnline(this)) {
			ArrayList<YTItemObject> tracks = AppSettings.getInstance().getQueue();
			if (tracks == null || tracks.size() == 0) {
				showNativeAds(fragments);
				showNativeAds(tabFragments);
			}
		}
	}

	@Override
	public void onMediaEvent(String videoId, String action, int type) {
		super.onMediaEvent(videoId, action, type);
		if (action.equalsIgnoreCase(getPackageName() + ".action.ACTION_FAVORITE")) {
			// Passing false stops a received favorite event from being broadcast again by
			// filterFragments.
			filterFragments(videoId, type == 7, false);
		} else if(action.equalsIgnoreCase(
getPackageName() + ".action.PLAY")) {
            FragmentDetailTracks frag = (FragmentDetailTracks) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_LIST");
            // The detail list fragment exists only after openDetailPlaylist has run, so a missing
            // one is skipped.
            if(frag != null){
                frag.refreshPlayingState();
            }
        }
	}
}
