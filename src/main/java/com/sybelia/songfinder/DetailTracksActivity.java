/*
 * Shows one list of tracks, chosen by the "type" intent extra, under a collapsing header, with a
 * bottom-sheet player docked below. onCreate wires the views and calls loadTracksAsync, which runs
 * loadTracks on a background executor, marks favorites, inserts native ad rows and passes both
 * lists to setTracks on the UI thread. The displayed list (tracks, which may hold ad rows) and the
 * play-queue list (allTracks) are kept apart, and every later change (paging in onLoadMore,
 * favorite edits in filterFragments, ad removal and reinsertion) goes back through these two
 * fields. For type 16 more pages are fetched when the scroll view reaches its end, with
 * nextPageToken carried between loadTracks and fetchNextPage. Player broadcasts arrive in
 * onMediaEvent and drive the mini player, the bottom sheet and the play icon.
 */
package com.sybelia.songfinder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sybelia.songfinder.behavior.DBBottomSheetBehavior;
import com.sybelia.songfinder.behavior.DisableAppBarLayoutBehavior;
import com.sybelia.songfinder.fragment.FragmentVideoPlayer;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.sybelia.songfinder.view.DBRecyclerView;
import com.sybelia.songfinder.view.MaterialDesignIconView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.CropTransformation;

import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.MusicLibrary;
import unnamed.Playlist;
import unnamed.PlaylistGroup;
import unnamed.PlayerPreferences;
import unnamed.ImageLoader;
import unnamed.StringUtils;
import unnamed.TrackListAdapter;
import unnamed.YouTubeApiHelper;

/**
 * Acts as trackList's paging listener (onLoadMore, showLoadingFooter, hideLoadingFooter) and as
 * the single click handler for the refresh, add and small play buttons.
 */
public class DetailTracksActivity extends DBFragmentActivity implements DBRecyclerView.OnDBListViewListener, View.OnClickListener {
    public static final String TAG = DetailTracksActivity.class.getSimpleName();
    /**
     * Stays -1 when the intent has no "type" extra, which makes onCreate leave at once; 12, 14, 16
     * and 22 pick the source in loadTracks and the title in getListTitle.
     */
    private int listType = -1;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Collapsed, the sheet shows only the mini controls at peekHeight; expanded, it shows the
     * video player fragment.
     */
    private DBBottomSheetBehavior<View> bottomSheetBehavior;
    private View listenMusicLayout;
    private RelativeLayout controlMusicLayout;
    private FragmentVideoPlayer videoPlayerFragment;
    private FrameLayout playContainer;
    private TextView songText, singerText;
    private MaterialDesignIconView playSmallButton;
    private CircularProgressBar statusLoading;
    private View fab;
    private LinearLayout resultLayout, infoHeader, addButton;
    private DBRecyclerView trackList;
    private View loadingFooter;
    private CircularProgressBar progressBar;
    /**
     * Rows the adapter shows, possibly with native ad rows mixed in; onLoadMore appends to it and
     * hideBannerAd strips ads from it.
     */
    private ArrayList<YTItemObject> tracks;
    /**
     * Ad-free list used as the queue when a row is clicked and as the fallback count in
     * updateTrackCount.
     */
    private ArrayList<YTItemObject> allTracks;
    private int peekHeight;
    /**
     * isDestroyed drops background results that land after onDestroy, infoLoaded marks the first
     * header load, and isExiting blocks the sheet from reopening while leaving.
     */
    private boolean isDestroyed, infoLoaded, isExiting;
    private CropTransformation cropTransformation;
    private NestedScrollView scrollView;
    private RelativeLayout informationLayout;
    /**
     * Written on background threads by loadTracks and fetchNextPage; empty or null means no
     * further page can be requested.
     */
    private String nextPageToken;
    private ImageView headerImage;
    private ImageView categoryImage;
    private CropCircleTransformation circleTransformation;
    private BlurTransformation headerTransformation;
    private TextView titleText, songCountText;
    private TrackListAdapter trackAdapter;
    private ImageView backgroundImage;
    private TextView noResultText;
    private Button refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_ADJUST_NOTHING keeps the layout from resizing when a keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_detail_tracks);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setActionBarColor(Color.TRANSPARENT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Intent data = getIntent();
        if (data != null) {
            // A missing extra yields -1.
            listType = data.getIntExtra("type", -1);
        }
        // Returning here skips all view lookups, so no other method may be reached for such an
        // activity.
        if (listType <= -1) {
            exitActivity();
            return;
        }
        setActionBarTitle("");
        progressBar = findViewById(R.id.progressBar1);
        noResultText = findViewById(R.id.tv_no_result);
        noResultText.setTypeface(regularFont);
        ((TextView) findViewById(R.id.tv_play_all)).setTypeface(boldFont);
        resultLayout = findViewById(R.id.layout_result);
        loadingFooter = findViewById(R.id.loading_footer);
        trackList = findViewById(R.id.list_datas);
        setupRecyclerView(trackList, null);
        informationLayout = findViewById(R.id.layout_information);
        // All three transformations share Glide's bitmap pool; the 640x240 crop is used only for
        // thumbnails from i.ytimg.com in loadHeaderImages.
        headerTransformation = new BlurTransformation(this, Glide.get(this).getBitmapPool());
        cropTransformation = new CropTransformation(Glide.get(this).getBitmapPool(), 640, 240);
        circleTransformation = new CropCircleTransformation(Glide.get(this).getBitmapPool());
        scrollView = findViewById(R.id.layout_scroll);
        appBar = findViewById(R.id.app_bar);
        ViewCompat.setElevation(appBar, 0);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        collapsingToolbar.setCollapsedTitleTypeface(boldFont);
        collapsingToolbar.setTitleEnabled(false);
        collapsingToolbar.setTitle("");
        fab = findViewById(R.id.fab);
        // Plays the first displayed row and passes the displayed list as the queue, whereas row
        // clicks in setTracks pass allTracks.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracks != null && tracks.size() > 0) {
                    playSongs(tracks.get(0), tracks);
                } else {
                    showToastFromRes(R.string.info_no_song_play);
                }
            }
        });
        // Swaps the header for a toolbar title once the app bar is fully collapsed. With a total
        // scroll range of 300, an offset of -300 gives 300 + -300 = 0 and triggers the swap; any
        // other offset after that restores the header. The range is read once, on the first
        // callback.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            private int scrollRange = -1;
            private boolean collapsed = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBar.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    // Checking the fab's visibility keeps the swap from repeating on every offset
                    // event while the bar stays collapsed.
                    if (fab.getVisibility() == View.VISIBLE) {
                        informationLayout.setVisibility(View.INVISIBLE);
                        fab.setVisibility(View.INVISIBLE);
                        setActionBarTitle(getListTitle());
                        noResultText.setVisibility(View.VISIBLE);
                        collapsed = true;
                    }
                } else if (collapsed) {
                    collapsed = false;
                    if (fab.getVisibility() != View.VISIBLE) {
                        informationLayout.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.VISIBLE);
                        noResultText.setVisibility(View.INVISIBLE);
                        setActionBarTitle("");
                    }
                }
            }
        });
        refreshButton = findViewById(R.id.btn_refresh);
        refreshButton.setTypeface(regularFont);
        refreshButton.setOnClickListener(this);
        // Refresh is offered only for type 16.
        refreshButton.setVisibility(listType == 16 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_message)).setTypeface(regularFont);
        initListenMusicSection();
        setupAppBar();
        showBannerAd();
        registerPlayerReceiver();
        // With nested scrolling off, the NestedScrollView scrolls the whole page, so the end of
        // the list is detected from the scroll view rather than from the RecyclerView.
        trackList.setNestedScrollingEnabled(false);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // canScrollVertically(1) is false once the bottom is reached; loadMore is called
                // on each such scroll event, and whether a page is fetched depends on the
                // setAllowAddPage state that setTracks and onLoadMore set.
                if (!scrollView.canScrollVertically(1)) {
                    trackList.loadMore();
                }
            }
        });
        // The header is drawn here before any track is loaded; the first updateEmptyState call
        // draws it again once tracks exist.
        initHeader();
        loadTracksAsync();
    }

    /**
     * Shows the add button only for type 16 and hides it again when a playlist already carries the
     * selected group's name, recentring the header in that case.
     */
    private void initHeader() {
        infoHeader = findViewById(R.id.layout_info_header);
        headerImage = findViewById(R.id.img_header);
        categoryImage = findViewById(R.id.img_category);
        titleText = findViewById(R.id.tv_title);
        songCountText = findViewById(R.id.tv_number_song);
        titleText.setText(getListTitle());
        addButton = findViewById(R.id.btn_add);
        addButton.setVisibility(listType == 16 ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(this);
        final PlaylistGroup group = playlistManager.getSelectedGroup();
        if (group != null && playlistManager.hasPlaylist(group.getName())) {
            addButton.setVisibility(View.GONE);
            adjustHeaderLayout();
        }
        loadHeaderImages();
    }

    /**
     * Drops the info block's margins and centres it in its parent; used whenever the add button is
     * hidden.
     */
    private void adjustHeaderLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoHeader.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        infoHeader.setLayoutParams(params);
    }

    private void initListenMusicSection() {
        listenMusicLayout = findViewById(R.id.layout_listen_music);
        videoPlayerFragment = (FragmentVideoPlayer) getSupportFragmentManager().findFragmentById(R.id.fragment_listen_music);
        // Returning true consumes every touch on the sheet's background so it does not reach the
        // list behind it.
        findViewById(R.id.img_bg_listen).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        backgroundImage = findViewById(R.id.img_bg_listen);
        playSmallButton = findViewById(R.id.btn_play_small);
        playSmallButton.setOnClickListener(this);
        playContainer = findViewById(R.id.play_container);
        controlMusicLayout = findViewById(R.id.layout_control_music);
        controlMusicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    sendServiceAction(".action.ACTION_DETAIL_BOTTOM_SHEET");
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        songText = findViewById(R.id.tv_song);
        songText.setTypeface(regularFont);
        songText.setSelected(true);
        singerText = findViewById(R.id.tv_singer);
        singerText.setTypeface(regularFont);
        statusLoading = findViewById(R.id.img_status_loading);
        // from() needs listenMusicLayout to have a DBBottomSheetBehavior attached in the layout,
        // or the cast fails.
        bottomSheetBehavior = (DBBottomSheetBehavior<View>) DBBottomSheetBehavior.from(listenMusicLayout);
        peekHeight = getResources().getDimensionPixelOffset(R.dimen.height_small_youtube_float);
        bottomSheetBehavior.setPeekHeight(peekHeight);
        // With dragging off, the sheet moves only through code: the mini controls expand it and
        // back or ACTION_PIVOT_BOTTOM collapses it.
        bottomSheetBehavior.setDraggable(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            private float lastSlideOffset;
            private boolean appBarHidden;

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Expanded: the app bar collapses, the video container replaces the mini controls
                // and the fragment resizes its video.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setAppBarExpanded(false);
                    setMiniPlayerVisible(true);
                    videoPlayerFragment.updateVideoHeight();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Resetting appBarHidden lets the next upward slide collapse the app bar
                    // again.
                    appBarHidden = false;
                    setAppBarExpanded(true);
                    setMiniPlayerVisible(false);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Collapse the app bar once the sheet starts sliding upwards
                if (lastSlideOffset > 0 && slideOffset > lastSlideOffset && !appBarHidden) {
                    setAppBarExpanded(false);
                    appBarHidden = true;
                }
                lastSlideOffset = slideOffset;
                controlMusicLayout.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.VISIBLE);
                controlMusicLayout.setAlpha(1.0f - slideOffset);
                playContainer.setAlpha(slideOffset);
            }
        });
        loadBackground();
        // An active player reopens the sheet with the current song and play state; otherwise the
        // sheet is collapsed and hidden.
        if (AppSettings.getInstance().isPlayerActive()) {
            showListenMusic();
            updateNowPlaying();
            updatePlayIcon();
        } else {
            collapseListenMusic();
        }
    }

    @Override
    public void loadBackground() {
        super.loadBackground();
        if (backgroundImage != null) {
            String url = PlayerPreferences.getBackgroundUrl(this);
            if (!StringUtils.isEmpty(url)) {
                ImageLoader.load(this, backgroundImage, url, blurTransformation, R.drawable.bg_default);
            } else {
                ImageLoader.load(this, backgroundImage, R.drawable.bg_default, blurTransformation);
            }
        }
    }

    /**
     * Leaves the previous text in place when the player has no current song.
     */
    private void updateNowPlaying() {
        YTItemObject item = musicPlayer.getCurrentSong();
        if (item != null) {
            songText.setText(item.getTitle());
            singerText.setText(item.getAuthor());
        }
    }

    /**
     * Does nothing once exitActivity has started; otherwise shows the sheet and sends
     * ACTION_PIVOT_BOTTOM unless the player's show mode is 2.
     */
    public void showListenMusic() {
        if (!isExiting) {
            listenMusicLayout.setVisibility(View.VISIBLE);
            if (musicPlayer.getShowMode() != 2) {
                sendServiceAction(".action.ACTION_PIVOT_BOTTOM");
            }
        }
    }

    /**
     * For type 16 the count comes from the group's own video count, falling back to allTracks'
     * size when that is 0. Counts of 0 and 1 use the singular format; a group count of 0 with 25
     * loaded tracks shows 25 with the plural format.
     */
    private void updateTrackCount() {
        long count = 0;
        PlaylistGroup group = playlistManager.getSelectedGroup();
        if (group != null && listType == 16) {
            count = group.getVideoCount();
        }
        if (count == 0) {
            count = allTracks != null ? allTracks.size() : 0;
        }
        if (count <= 1) {
            songCountText.setText(String.format(getString(R.string.format_number_video), String.valueOf(count)));
        } else {
            songCountText.setText(String.format(getString(R.string.format_number_videos), String.valueOf(count)));
        }
    }

    /**
     * Unlike collapseListenMusicOnBack, this also hides the sheet and does not check isExiting.
     */
    public void collapseListenMusic() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        listenMusicLayout.setVisibility(View.GONE);
    }

    /**
     * True shows the video container and hides the mini controls, false the reverse, so exactly
     * one of them is visible.
     */
    private void setMiniPlayerVisible(boolean isExpanded) {
        controlMusicLayout.setVisibility(!isExpanded ? View.VISIBLE : View.GONE);
        playContainer.setVisibility(!isExpanded ? View.GONE : View.VISIBLE);
    }

    public void setAppBarExpanded(boolean expanded) {
        appBar.setExpanded(expanded);
    }

    /**
     * Picks the group's image URL first and the first displayed track's artwork second, loading a
     * blurred header and a circular thumbnail from it, or default drawables when neither exists.
     * Any exception is printed and the track count is still updated.
     */
    private void loadHeaderImages() {
        try {
            String imageUrl = null;
            final PlaylistGroup group = playlistManager.getSelectedGroup();
            if (group != null && !TextUtils.isEmpty(group.getImageUrl())) {
                imageUrl = group.getImageUrl();
            }
            if (allTracks != null && allTracks.size() > 0 && TextUtils.isEmpty(imageUrl)) {
                imageUrl = tracks.get(0).getArtWorkUrl();
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                // YouTube thumbnails carry letterbox bars, so they are cropped first
                if (imageUrl.contains("https://i.ytimg.com")) {
                    Glide.with(this)
                            .load(imageUrl)
                            .crossFade(200)
                            .bitmapTransform(headerTransformation, cropTransformation)
                            .placeholder(R.drawable.bg_default_playlist)
                            .into(headerImage);
                    Glide.with(this)
                            .load(imageUrl)
                            .crossFade(200)
                            .bitmapTransform(cropTransformation, circleTransformation)
                            .placeholder(R.drawable.circle_grey)
                            .into(categoryImage);
                } else {
                    Glide.with(this)
                            .load(imageUrl)
                            .crossFade(200)
                            .bitmapTransform(headerTransformation)
                            .placeholder(R.drawable.bg_default_playlist)
                            .into(headerImage);
                    Glide.with(this)
                            .load(imageUrl)
                            .crossFade(200)
                            .bitmapTransform(circleTransformation)
                            .placeholder(R.drawable.circle_grey)
                            .into(categoryImage);
                }
            } else {
                ImageLoader.load(this, headerImage, R.drawable.bg_default_playlist, headerTransformation);
                ImageLoader.load(this, categoryImage, R.drawable.ic_rect_music_default, circleTransformation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        updateTrackCount();
    }

    /**
     * isExiting is set before minimizeToThumbnail, so showListenMusic and collapseListenMusicOnBack
     * do nothing from then on.
     */
    private void exitActivity() {
        isExiting = true;
        minimizeToThumbnail();
    }

    /**
     * Type 14 uses the favorites title, 22 the recently added title, 12 the current playlist's
     * name and 16 the selected group's name; a missing playlist or group and any other type fall
     * back to the app name.
     */
    public String getListTitle() {
        String title;
        if (listType == 14) {
            title = getString(R.string.title_my_favorite);
        } else if (listType == 22) {
            title = getString(R.string.title_recently_add);
        } else if (listType == 12) {
            Playlist playlist = playlistManager.getCurrentPlaylist();
            if (playlist != null) {
                return playlist.getName();
            }
            title = getString(R.string.app_name);
        } else if (listType == 16) {
            PlaylistGroup group = playlistManager.getSelectedGroup();
            if (group != null) {
                return group.getName();
            }
            title = getString(R.string.app_name);
        } else {
            title = getString(R.string.app_name);
        }
        return title;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                collapseListenMusicOnBack();
            } else {
                exitActivity();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Sends ACTION_PIVOT_BOTTOM, collapses the sheet and restores the app bar and mini controls;
     * ignored while exiting.
     */
    public void collapseListenMusicOnBack() {
        if (isExiting) {
            return;
        }
        sendServiceAction(".action.ACTION_PIVOT_BOTTOM");
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        setAppBarExpanded(true);
        setMiniPlayerVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the background executor from loadTracksAsync. Types 14 and 22 read cached items and
     * load them once if the cache is null; 12 reads the current playlist's tracks; 16 fetches the
     * first 20 playlist items and keeps the next page token. Unknown types, or a missing playlist
     * or group, return null.
     */
    private ArrayList<YTItemObject> loadTracks() {
        ArrayList<YTItemObject> list = null;
        if (listType == 14) {
            list = playlistManager.getItems(1);
            if (list == null) {
                playlistManager.loadItems(1);
                list = playlistManager.getItems(1);
            }
        } else if (listType == 22) {
            list = playlistManager.getItems(10);
            if (list == null) {
                playlistManager.loadItems(10);
                list = playlistManager.getItems(10);
            }
        } else if (listType == 12) {
            Playlist playlist = playlistManager.getCurrentPlaylist();
            if (playlist != null) {
                list = playlist.getTracks();
            }
        } else if (listType == 16) {
            // Remote playlist: first page comes from the YouTube API
            PlaylistGroup group = playlistManager.getSelectedGroup();
            if (group != null) {
                String id = group.getPlaylistId();
                YTTotalObject totalObject = YouTubeApiHelper.fetchPlaylistItems(playlistManager.getApiKey(),
                        "playlistItems?",
                        id,
                        null, 20
                );
                if (totalObject != null && totalObject.isResultOk()) {
                    nextPageToken = totalObject.getNextPageToken();
                    list = totalObject.getListItemObjects();
                }
                // A failed or empty API call still yields a non-null empty list for type 16.
                if (list == null) {
                    list = new ArrayList<>();
                }
            }
        }
        return list;
    }

    /**
     * displayedTracks becomes the displayed list and queueTracks the list used as play queue and for
     * counting. A null queueTracks keeps the current allTracks, which is how updateBannerVisibility
     * swaps only the displayed rows. Results that arrive after onDestroy are dropped.
     */
    private void setTracks(final ArrayList<YTItemObject> displayedTracks, final ArrayList<YTItemObject> queueTracks) {
        if (isDestroyed) {
            return;
        }
        // Detaching the adapter first means the old list is no longer bound when it is cleared
        // below.
        trackList.setAdapter(null);
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        tracks = displayedTracks;
        if (queueTracks != null) {
            allTracks = queueTracks;
        }
        // An empty or null list leaves trackList without an adapter, and updateEmptyState then
        // shows the no-result layout.
        if (displayedTracks != null && displayedTracks.size() > 0) {
            trackAdapter = new TrackListAdapter(this, displayedTracks, boldFont, regularFont);
            trackList.setAdapter(trackAdapter);
            trackAdapter.setOnTrackListener(new TrackListAdapter.OnTrackListener() {
                @Override
                public void onItemClick(YTItemObject item) {
                    // Row clicks queue the ad-free allTracks, not the displayed list.
                    playSongs(item, allTracks);
                }

                @Override
                public void onFavoriteChanged(YTItemObject item, boolean isFavorite) {
                    filterFragments(item.getId(), isFavorite, true);
                }

                @Override
                public void onMenuClick(View view, YTItemObject item) {
                    if (listType != 12) {
                        showSongMenu(view, item);
                    } else {
                        showSongMenuForPlaylist(view, item, playlistManager.getCurrentPlaylist());
                    }
                }
            });
            // Paging is switched on only for type 16 when a next page token exists.
            if (listType == 16) {
                PlaylistGroup group = playlistManager.getSelectedGroup();
                if (group != null && !StringUtils.isEmpty(nextPageToken)) {
                    trackList.setAllowAddPage(true);
                    trackList.setOnDBListViewListener(this);
                }
            } else {
                trackList.setAllowAddPage(false);
                trackList.setOnDBListViewListener(null);
            }
        }
        updateEmptyState();
    }

    /**
     * The first call always reloads the header; after that only types 14 and 12 reload it, so
     * their artwork and count follow list changes. The count is refreshed on every call.
     */
    private void updateEmptyState() {
        boolean hasTracks = tracks != null && tracks.size() > 0;
        resultLayout.setVisibility(hasTracks ? View.GONE : View.VISIBLE);
        if (!infoLoaded) {
            infoLoaded = true;
            loadHeaderImages();
        } else if (listType == 14 ||
                listType == 12) {
            loadHeaderImages();
        }
        updateTrackCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playlistManager.setSelectedGroup(null);
        isDestroyed = true;
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        if (listType == 16) {
            if (allTracks != null) {
                allTracks.clear();
                allTracks = null;
            }
        }
    }

    /**
     * Shows the spinner, hides the no-result layout and marks trackList as loading before the
     * background work; the refresh button calls this again to reload from scratch.
     */
    public void loadTracksAsync() {
        progressBar.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        trackList.setLoading(true);
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                playlistManager.initConfig(DetailTracksActivity.this);
                final ArrayList<YTItemObject> loaded = loadTracks();
                playlistManager.markFavorites(loaded);
                // The flag passed to insertNativeAds is false only for types 14 and 22.
                final boolean isCategoryList =
                        listType != 14 && listType != 22;
                final ArrayList<YTItemObject> withAds = playlistManager.insertNativeAds(DetailTracksActivity.this, loaded, isCategoryList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        // The ad-filled list becomes the display and the plain list becomes the
                        // queue.
                        setTracks(withAds, loaded);
                    }
                });
            }
        });
    }

    private void setupAppBar() {
        // Locks the DisableAppBarLayoutBehavior declared on the app bar in the layout and opens
        // the bar fully; any other behavior type makes the cast fail.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        DisableAppBarLayoutBehavior behavior = (DisableAppBarLayoutBehavior) params.getBehavior();
        behavior.setLocked(true);
        appBar.setExpanded(true);
        appBar.setActivated(true);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.btn_refresh:
                loadTracksAsync();
                break;
            case R.id.btn_add:
                addPlaylist();
                break;
            case R.id.btn_play_small:
                sendServiceAction(".action.ACTION_TOGGLE_PLAY");
                break;
            default:
                break;
        }
    }

    /**
     * Saves the selected group as a local playlist identified by the current time in milliseconds,
     * refusing with a toast when a playlist of that name exists. On success it hides the add
     * button, recentres the header and broadcasts ACTION_PLAYLIST.
     */
    private void addPlaylist() {
        final PlaylistGroup group = playlistManager.getSelectedGroup();
        if (group == null) {
            return;
        }
        if (playlistManager.hasPlaylist(group.getName())) {
            showToastFromRes(R.string.info_playlist_name_existed);
            return;
        }
        long id = System.currentTimeMillis();
        String name = group.getName();
        Playlist playlist = new Playlist(id, group.getPlaylistId(), group.getImageUrl(), group.getVideoCount(), name);
        playlistManager.addPlaylist(playlist);
        showToast(String.format(getString(R.string.format_playlist_added), name));
        addButton.setVisibility(View.GONE);
        adjustHeaderLayout();
        sendPlayerBroadcast(".action.ACTION_PLAYLIST");
    }

    @Override
    public void onLoadMore() {
        if (!AppUtils.isOnline(this)) {
            showToastFromRes(R.string.info_lose_internet);
            return;
        }
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<YTItemObject> nextItems = fetchNextPage();
                playlistManager.markFavorites(nextItems);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingFooter();
                        // Results are dropped when the activity is gone, the page is empty or no
                        // list is shown, and paging is then switched off.
                        if (!isDestroyed && nextItems != null && nextItems.size() > 0 && tracks != null) {
                            for (YTItemObject item : nextItems) {
                                synchronized (tracks) {
                                    if (!MusicLibrary.containsItem(tracks, item)) {
                                        tracks.add(item);
                                        allTracks.add(item);
                                    }
                                }
                            }
                            if (listType == 16) {
                                // Paging stays on only while fetchNextPage left a token behind.
                                trackList.setAllowAddPage(!StringUtils.isEmpty(nextPageToken));
                            } else {
                                trackList.setAllowAddPage(false);
                            }
                        } else {
                            trackList.setAllowAddPage(false);
                        }
                        // Ends the current page request so a later scroll to the bottom can start
                        // the next one.
                        trackList.setStartAddingPage(false);
                        refreshAdapter();
                    }
                });
            }
        });
    }

    @Override
    public void hideLoadingFooter() {
        if (loadingFooter != null && loadingFooter.getVisibility() == View.VISIBLE) {
            loadingFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoadingFooter() {
        if (listenMusicLayout.getVisibility() != View.VISIBLE && loadingFooter != null && loadingFooter.getVisibility() != View.VISIBLE) {
            loadingFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the background executor and returns null unless type 16 has a group and a token. A
     * successful page replaces the token, which is empty on the last page; a failed call clears
     * it, so onLoadMore turns paging off either way.
     */
    private ArrayList<YTItemObject> fetchNextPage() {
        ArrayList<YTItemObject> nextItems = null;
        if (listType == 16) {
            PlaylistGroup group = playlistManager.getSelectedGroup();
            if (group != null && !StringUtils.isEmpty(nextPageToken)) {
                String id = group.getPlaylistId();
                YTTotalObject totalObject = YouTubeApiHelper.fetchPlaylistItems(
                        playlistManager.getApiKey(),
                        "playlistItems?",
                        id,
                        nextPageToken, 20
                );
                if (totalObject != null && totalObject.isResultOk()) {
                    nextPageToken = totalObject.getNextPageToken();
                    nextItems = totalObject.getListItemObjects();
                } else {
                    nextPageToken = null;
                }
            }
        }
        return nextItems;
    }

    public void refreshAdapter() {
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void filterFragments(final String videoId, final boolean isFavorite, final boolean needNotifyService) {
        super.filterFragments(videoId, isFavorite, needNotifyService);
        if (trackAdapter == null) {
            return;
        }
        int favoritePosition = -1;
        int updateType = -1;
        if (listType == 14) {
            try {
                if (tracks != null) {
                    if (!isFavorite) {
                        // updateType 1 marks a removal, 2 an insertion and -1 a plain flag change.
                        favoritePosition = playlistManager.removeItemById(tracks, videoId);
                        updateType = 1;
                    } else {
                        YTItemObject objectCopy = playlistManager.getItemById(1, videoId);
                        if (objectCopy != null) {
                            tracks.add(0, objectCopy.cloneObject());
                            favoritePosition = 0;
                            updateType = 2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                favoritePosition = -1;
                updateType = -1;
            }
        } else {
            favoritePosition = playlistManager.setFavoriteFlag(tracks, videoId, isFavorite);
            playlistManager.setFavoriteFlag(allTracks, videoId, isFavorite);
        }
        final int finalPosition = favoritePosition;
        final int finalUpdateType = updateType;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A position of -1 means no shown row changed, and only the empty state and
                // broadcast run.
                if (finalPosition >= 0 && trackAdapter != null) {
                    if (finalUpdateType == 1) {
                        trackAdapter.notifyDataSetChanged();
                    } else if (finalUpdateType == 2) {
                        trackAdapter.notifyItemInserted(finalPosition);
                        // The list is set up with a fixed size: it is measured again for the new row.
                        trackList.requestLayout();
                    } else {
                        // A flag change redraws just that row.
                        trackAdapter.notifyItemChanged(finalPosition);
                    }
                }
                updateEmptyState();
                if (needNotifyService) {
                    // 7 marks a favorite and 8 removes one, the same codes onMediaEvent reads back
                    // in type.
                    int type = isFavorite ? 7 : 8;
                    sendFavoriteBroadcast(videoId, type);
                }
            }
        });
    }

    @Override
    public void onRefreshRequested(int refreshType) {
        super.onRefreshRequested(refreshType);
        if (refreshType == 9) {
            if (listType == 12) {
                loadTracksAsync();
            }
            sendPlayerBroadcast(".action.ACTION_PLAYLIST");
        }
    }

    @Override
    public void hideBannerAd() {
        super.hideBannerAd();
        // Ads are removed from the shown list on the UI thread, which the adapter reads from,
        // just before the adapter is refreshed.
        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playlistManager.removeNativeAds(tracks);
                        refreshAdapter();
                    }
                });
            }
        });
    }

    @Override
    public void onPlaybackPrepared() {
        super.onPlaybackPrepared();
        sendPlayerBroadcast(".action.ACTION_HIDE_ADS");
    }

    @Override
    public void onQueueUpdated() {
        super.onQueueUpdated();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoPlayerFragment != null) {
                    videoPlayerFragment.refreshFragments(false);
                }
            }
        });
    }

    @Override
    public void updateBannerVisibility() {
        super.updateBannerVisibility();
        if (!AppUtils.isOnline(this) ||
                listType == 14 ||
                listType == 22) {
            return;
        }
        ArrayList<YTItemObject> playlist = AppSettings.getInstance().getQueue();
        if ((playlist == null || playlist.size() == 0)) {
            if (allTracks != null) {
                AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<YTItemObject> withAds = playlistManager.insertNativeAds(DetailTracksActivity.this, allTracks, true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTracks(withAds, null);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void reloadFragments() {
        refreshAdapter();
    }

    /**
     * The spinner replaces the small play button; INVISIBLE keeps the button's space so the row
     * does not shift.
     */
    private void setLoadingState(boolean isLoading) {
        statusLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        playSmallButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        if (videoPlayerFragment != null) {
            videoPlayerFragment.showLoading(isLoading);
        }
    }

    /**
     * The icon glyph comes from a string resource passed through Html.fromHtml, and the full
     * player's button follows the same state.
     */
    private void updatePlayIcon() {
        if (playSmallButton != null) {
            boolean isPlaying = AppSettings.getInstance().isPlaying();
            playSmallButton.setText(Html.fromHtml(getString(isPlaying ? R.string.icon_pause : R.string.icon_play)));
        }
        if (videoPlayerFragment != null) {
            videoPlayerFragment.updatePlayButton();
        }
    }

    @Override
    public void onMediaEvent(String videoId, String action, int type) {
        super.onMediaEvent(videoId, action, type);
        final String packageName = getPackageName();
        if (action.equalsIgnoreCase(packageName + ".action.ACTION_FAVORITE")) {
            boolean isFavorite = type == 7;
            filterFragments(videoId, isFavorite, false);
        } else if (action.equalsIgnoreCase(packageName + ".action.PLAY")) {
            refreshAdapter();
            setLoadingState(false);
            updatePlayIcon();
            if (videoPlayerFragment != null) {
                videoPlayerFragment.onVisibilityChanged(true);
            }
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_LOADING")) {
            showListenMusic();
            updateNowPlaying();
            setLoadingState(true);
            if (videoPlayerFragment != null) {
                videoPlayerFragment.refreshSongInfo();
            }
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_TOGGLE_PLAY")) {
            updatePlayIcon();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PIVOT_BOTTOM")) {
            collapseListenMusicOnBack();
        } else if (action.equalsIgnoreCase(packageName + ".action.STOP")) {
            collapseListenMusic();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_COMPLETE")) {
            if (videoPlayerFragment != null) {
                videoPlayerFragment.resetProgressViews();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (AppSettings.getInstance().isPlayerActive()) {
            minimizeToThumbnail();
        }
    }
}
