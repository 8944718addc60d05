/*
 * Hosts the main screen: a pager of four tab fragments, plus a container for stacked fragments
 * that takes their place in "home mode". onCreate sets up the toolbar, tabs, ads and rate dialog,
 * then loads the playlist library on a background executor. Tabs and fragments are built on the UI
 * thread only after that load finishes. Network changes, favorite updates, ad visibility and
 * palette colors are passed on to the tab fragments. Back presses go first to open fragments, then
 * to the fragment stack, then to exit handling. Other screens open by Intent, and the detail
 * screen is told which list to show by an integer type.
 */
package com.sybelia.songfinder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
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
import com.sybelia.songfinder.fragment.FragmentHome;
import com.sybelia.songfinder.fragment.FragmentPlaylistHome;
import com.sybelia.songfinder.fragment.FragmentRadio;
import com.sybelia.songfinder.fragment.FragmentThemes;
import com.sybelia.songfinder.fragment.FragmentViewMore;
import com.sybelia.songfinder.view.DBViewPager;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropTransformation;

import unnamed.ApiConfig;
import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.IntentUtils;
import unnamed.Playlist;
import unnamed.PlayerPreferences;
import unnamed.PlaylistGroup;
import unnamed.StatusListener;
import unnamed.StringUtils;

public class MainActivity extends DBFragmentActivity implements DBFragmentActivity.ConnectionListener {
    public static final String TAG = MainActivity.class.getSimpleName();

    public DBViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Stays false unless the launch Intent carries the extra or omits it, which defaults to true.
     * The help screen passes false.
     */
    private boolean showBonusData;
    private AppBarLayout appBar;
    private FrameLayout container;
    /**
     * Kept so updateSearchVisibility can still act after the menu has been created.
     */
    private Menu menu;
    public CropTransformation cropTransformation;

    private FragmentListPagerAdapter fragmentAdapter;

    /**
     * Indexed by tab position, so its order must match the tab order. It is null after onDestroy,
     * which is why the other methods check for null.
     */
    private ArrayList<Fragment> tabFragments = new ArrayList<>();
    /**
     * The four tab fragments below stay null until the library load finishes and
     * setupTabsAndFragments runs.
     */
    private FragmentHome homeFragment;
    private FragmentPlaylistHome playlistHomeFragment;
    private FragmentRadio radioFragment;
    private FragmentThemes themesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_bar_main);

        Intent intent = getIntent();
        if (intent != null) {
            showBonusData = intent.getBooleanExtra("bonus_data", true);
        }

        setupActionBar();
        setExitOnBack(true);

        playlistManager.setActive(true);

        setActionBarTitle("");

        initFragments();

        appBar = findViewById(R.id.app_bar);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(true);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_secondary_text), Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tabs stay hidden until the background load has built their fragments.
        tabLayout.setVisibility(View.INVISIBLE);
        ViewCompat.setElevation(tabLayout, 0);

        // mode fragment container
        container = findViewById(R.id.container);

        findViewById(R.id.img_touch).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on this view, so no touch reaches whatever
                // lies beneath it.
                return true;
            }
        });

        isVisible = true;

        // A 640 x 240 crop transformation that reuses Glide's bitmap pool. It is public so other
        // code can share it.
        cropTransformation = new CropTransformation(Glide.get(this).getBitmapPool(),
                640,
                240);

        firstFragmentTag = "MainScreen";

        registerPlayerReceiver();

        showBannerAd();

        if (!AppUtils.isOnline(this)) {
            // While offline, the screen listens for connectivity so onConnectionChanged can
            // restore ads and notify the fragments.
            registerConnectionListener(this);
        }

        // The start ad is shown only for non-premium users who came with the bonus flag and whose
        // preference allows it. The rate dialog runs in the ad's callback in that case; otherwise
        // it runs at once. Either way it runs exactly once.
        if (!AppSettings.getInstance().isPremium() && showBonusData && PlayerPreferences.shouldShowStartAd(this)) {
            showRandomAd(new Callback() {
                @Override
                public void call() {
                    showRateDialog();
                }
            });
        } else {
            showRateDialog();
        }

        loadDataInBackground();
    }

    private void loadDataInBackground() {
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The library is initialised, its three item sets loaded in this order and then
                // prepared, all off the UI thread before any tab exists.
                playlistManager.init(MainActivity.this);
                playlistManager.loadItems(1);
                playlistManager.loadItems(10);
                playlistManager.loadItems(5);
                playlistManager.prepare();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A screen destroyed while the library loaded builds no tabs.
                        if (getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        // Both this line and onCreateOptionsMenu call updateSearchVisibility.
                        // Whichever runs later, the menu or the loaded config, decides the final
                        // visibility.
                        setupTabsAndFragments();
                        updateSearchVisibility(true);
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The playlist manager is marked inactive only after the screen begins finishing; onCreate
        // marked it active.
        playlistManager.setActive(false);
    }

    private void setupActionBar() {
        setupToolbar();
        clearActionBarElevation();
        setActionBarColor(Color.TRANSPARENT);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_home_24dp);
    }

    @Override
    public void onExit() {
        try {
            if (!AppSettings.getInstance().isPremium()) {
                // Only non-premium users release the playlist manager on exit. Any exception is
                // printed and swallowed, so the exit still goes ahead.
                playlistManager.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupTabsAndFragments() {
        tabLayout.setVisibility(View.VISIBLE);
        // Tab order must match the order fragments are added to tabFragments, because a tab's
        // position indexes tabFragments directly.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_top_charts));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_my_mix));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_my_playlist));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_themes));
        // The fragment order below maps tab 0 to home, 1 to radio, 2 to the playlist home and 3 to
        // themes.
        applyTabFont(tabLayout, boldFont);

         // init fragment
        homeFragment = (FragmentHome) Fragment.instantiate(this, FragmentHome.class.getName(), new Bundle());
        tabFragments.add(homeFragment);

        radioFragment = (FragmentRadio) Fragment.instantiate(this, FragmentRadio.class.getName(), new Bundle());
        tabFragments.add(radioFragment);

        playlistHomeFragment = (FragmentPlaylistHome) Fragment.instantiate(this, FragmentPlaylistHome.class.getName(), new Bundle());
        tabFragments.add(playlistHomeFragment);

        themesFragment = (FragmentThemes) Fragment.instantiate(this, FragmentThemes.class.getName(), new Bundle());
        tabFragments.add(themesFragment);


        // Offline, the playlist home fragment is the default page; online, the home fragment is.
        if (!AppUtils.isOnline(this)) {
            playlistHomeFragment.setDefaultPage(true);
        } else {
            homeFragment.setDefaultPage(true);
        }

        fragmentAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), tabFragments);
        viewPager.setAdapter(fragmentAdapter);
        // The offscreen limit equals the fragment count (4), so the pager keeps every tab fragment
        // alive instead of rebuilding it.
        viewPager.setOffscreenPageLimit(tabFragments.size());
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Changing tabs closes the search, re-expands the app bar, moves the pager and
                // tells the new fragment it is visible. Position indexes tabFragments directly.
                closeSearch();
                appBar.setExpanded(true);
                viewPager.setCurrentItem(tab.getPosition());
                ((DBFragment) tabFragments.get(tab.getPosition())).onVisibilityChanged(true);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (!AppUtils.isOnline(this)) {
            // move list music to first for support offline
            viewPager.setCurrentItem(2);
            registerConnectionListener(this);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            // On reconnecting, the banner comes back and every tab fragment is told. On
            // disconnecting, the service is sent the stop action instead.
            showBannerAd();
            // notify fragment
            if (tabFragments != null && tabFragments.size() > 0) {
                for (Fragment fragment : tabFragments) {
                    ((DBFragment) fragment).onNetworkChanged(isConnected);
                }
            }
        } else {
            sendServiceAction(".action.STOP");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tabFragments != null) {
            tabFragments.clear();
            tabFragments = null;
        }
        // The executors are shut down after the tab list is released.
        AppExecutors.getInstance().shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        // Opening the search widget launches SearchActivity through openSearch instead of
        // searching inline. The submit, change and close callbacks do nothing.
        setupSearchView(menu, R.id.action_search, new StatusListener(){
            @Override
            public void onQuerySubmit(String message) {

            }

            @Override
            public void onQueryChange(String message) {

            }

            @Override
            public void onSearchOpen() {
                openSearch();
            }

            @Override
            public void onSearchClose() {

            }
        });
        updateSearchVisibility(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackPress();
                break;
            case R.id.action_rate_me:
                // The store link is built from the package name, which fills the %1$s placeholder.
                // Sharing builds the same link below.
                String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
                IntentUtils.openUrl(this, url);
                break;
            case R.id.action_more_apps:
                url = "http://company.example/app/privacy-policy/";
                IntentUtils.openUrl(this, url);
                break;
            case R.id.action_contact:
                IntentUtils.sendEmail(this, "contact@company.example", "", "");
                break;
            case R.id.action_share:
                String shareData = String.format(getString(R.string.info_share_app),
                        getString(R.string.app_name),
                        String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/*");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareData);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.info_share)));
                break;
        }

        // Every branch, handled or not, falls through to the base class, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    // Update menu item with the search view
    private void updateSearchVisibility(boolean isTop) {
        // Nothing happens before the menu exists. When there is a config, it decides; otherwise
        // isTop does, and every caller passes true.
        if (menu != null) {
            final ApiConfig config = playlistManager.getConfig();
            if (config != null) {
                menu.findItem(R.id.action_search)
                        .setVisible(config.isSearchEnabled());
            } else {
                menu.findItem(R.id.action_search).setVisible(isTop);
            }
        }
    }

    public void openPlaylist(Playlist playlistModel) {
        logSelectContent("GoToScreen", "DetailPlaylist");
        // A playlist with no group ID opens as a single playlist (type 12). Otherwise its group
        // opens (type 16). A grouped playlist whose group is null opens nothing.
        if (TextUtils.isEmpty(playlistModel.getGroupId())) {
            playlistManager.setCurrentPlaylist(playlistModel);
            openDetailTracks(12);
        } else {
            PlaylistGroup model = playlistModel.getGroup();
            if (model != null) {
                playlistManager.setSelectedGroup(model);
                openDetailTracks(16);
            }
        }
    }


    public void openFavorites() {
        logSelectContent("GoToScreen", "FavoriteScreen");
        openDetailTracks(14);
    }

    public void openDetailTracks(final int type) {
        // Cleared before starting the next screen, as openSearch also does for in-app navigation.
        notifyOnPause = false;
        final Intent i = new Intent(this, DetailTracksActivity.class);
        i.putExtra("type", type);
        startActivity(i);
    }

    public void openRecentlyAdded() {
        logSelectContent("GoToScreen", "RecentlyAdded");
        openDetailTracks(22);
    }

    public void openSearch() {
        logSelectContent("GoToScreen", "SearchScreen");
        closeSearch();
        notifyOnPause = false;
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * A null model does nothing. A group with items switches to home mode and shows
     * FragmentViewMore in the container. A group without items opens the detail screen as type 16.
     */
    public void openGenre(PlaylistGroup model) {
        if (model != null) {
            playlistManager.setSelectedGroup(model);
            if (model.hasItems()) {
                setHomeMode(true);
                setActionBarTitle(model.getName());

                Bundle bundle = new Bundle();

                String currentTag = getCurrentFragmentTag();
                // With no current fragment tag, the new fragment is shown by hiding ID 0;
                // otherwise the fragment with the current tag is hidden.
                if (StringUtils.isEmpty(currentTag)) {
                    showFragmentHidingId("TAG_FRAGMENT_YOUTUBE_SEE_MORE",
                            R.id.container, FragmentViewMore.class.getName(),
                            0, bundle);
                } else {
                    showFragmentHidingTag("TAG_FRAGMENT_YOUTUBE_SEE_MORE",
                            R.id.container, FragmentViewMore.class.getName(),
                            currentTag, bundle);
                }
            } else {
                logSelectContent("GoToScreen", "GenreScreen");
                logSelectContent("Genres", model.getName());
                openDetailTracks(16);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first collapses an expanded search, then gives open fragments and the fragment
            // stack a turn. Premium users then exit directly, while non-premium users fall through
            // to the base class.
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                return true;
            } else {
                if (handleBackPress()) {
                    return true;
                } else {
                    if (AppSettings.getInstance().isPremium()) {
                        onExit();
                        notifyOnPause = false;
                        finish();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackPress() {
        // Each DBFragment in list order gets the first chance to handle back, and the first one
        // that returns true stops the search.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof DBFragment) {
                    final DBFragment fragment = (DBFragment) f;
                    if (fragment.handleBackPressed()) {
                        return true;
                    }
                }
            }
        }
        // After a pop, any fragment still stacked keeps home mode and the selected group's title;
        // an empty stack brings the tabs back. It returns false only when nothing could be popped.
        if (popFragment(null)) {
            if (fragments.size() >= 1) {
                setHomeMode(true);
                final PlaylistGroup currentModel = playlistManager.getSelectedGroup();
                if (currentModel != null) {
                    setActionBarTitle(currentModel.getName());
                }
            } else {
                setHomeMode(false);
            }
            updateSearchVisibility(true);
            return true;
        }
        return false;
    }

    public void setHomeMode(boolean homemode) {
        // True shows the fragment container with an up arrow and hides the tabs and pager; false
        // reverses this and restores the logo and the empty title.
        container.setVisibility(homemode ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(homemode ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(homemode ? View.GONE : View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(homemode);
        getSupportActionBar().setHomeButtonEnabled(homemode);
        getSupportActionBar().setDisplayUseLogoEnabled(!homemode);
        getSupportActionBar().setDisplayShowHomeEnabled(!homemode);
        if (homemode) {
            appBar.setExpanded(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        } else {
            getSupportActionBar().setIcon(R.drawable.ic_home_24dp);
            setActionBarTitle("");
        }
    }

    @Override
    public void onRefreshRequested(final int type) {
        // Only type 9 is handled. It does nothing until the tabs exist; then it refreshes the
        // playlist home and, when present, the detail playlist fragment.
        switch (type) {
            case 9:
                if (playlistHomeFragment != null) {
                    playlistHomeFragment.refresh();
                    FragmentDetailTracks fragment = (FragmentDetailTracks) getSupportFragmentManager()
                            .findFragmentByTag("TAG_FRAGMENT_DETAIL_PLAYLIST");
                    if (fragment != null) {
                        fragment.refresh();
                    }
                }
                break;
        }
    }

    @Override
    public void filterFragments(final String id, final boolean isFavorite, final boolean needNotifyService) {
        // After the base class handles it, every DBFragment tab receives the favorite change.
        super.filterFragments(id, isFavorite, needNotifyService);
        if (tabFragments != null && tabFragments.size() > 0) {
            for (Fragment fragment : tabFragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).updateFavorite(id, isFavorite);
                }
            }
        }
    }

    @Override
    public void hideBannerAd() {
        super.hideBannerAd();
        // notify fragment
        hideNativeAds(fragments);
        // Both the stacked fragments and the tab fragments hide their native ads.
        hideNativeAds(tabFragments);
    }

    @Override
    public void updateBannerVisibility() {
        super.updateBannerVisibility();
        // notify fragment
        if (AppUtils.isOnline(this)
                && !AppSettings.getInstance().isPremium()) {

            showNativeAds(fragments);
            showNativeAds(tabFragments);

        }
    }

    @Override
    public void setPaletteColor(int color) {
        super.setPaletteColor(color);
        // The color is forwarded on the UI thread, so callers on other threads can use this
        // method. Fragments that do not exist are skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (homeFragment != null) {
                    homeFragment.setPaletteColor(color);
                }
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_YOUTUBE_SEE_MORE");
                if (fragment != null) {
                    ((FragmentViewMore) fragment).setPaletteColor(color);
                }
            }
        });
    }
}
