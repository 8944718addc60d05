/*
 * Robolectric tests of the main screen's four tabs against the catalogue server. They cover the
 * home tab's grouped rows and auto-scrolling header, the country groups in the second tab, the
 * view-more screen, and the themes grid. The helpers start MainActivity once, pick a tab, then
 * wait until every row of its list is laid out, so rows and tap always read whole lists. One test
 * holds the network executor's threads to check that a tab shown again while loading does not load
 * twice. It also checks that an offline start followed by reconnection keeps one header page per
 * track.
 */
package com.sybelia.songfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.abtractclass.fragment.FragmentListPagerAdapter;
import com.sybelia.songfinder.fragment.FragmentRadio;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.HeaderPagerAdapter;
import unnamed.MusicLibrary;
import unnamed.PlayerPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A very tall screen lets the RecyclerViews lay out every row as a child, which list relies on
 * when it waits for childCount to equal the adapter's item count.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class CatalogueTabsTest extends AppTestBase {
    /**
     * Started by the first tab call; setting it to null makes the next call start a new activity.
     */
    private MainActivity main;

    private View tab(int index) throws Exception {
        if (main == null) {
            main = start(MainActivity.class, null);
        }
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Waits for all four tabs before selecting one, so index must be below 4.
        waitFor(() -> tabs.getTabCount() == 4);
        tabs.getTabAt(index).select();
        // The fragment is taken from the pager's adapter at the same index, and its rootView is
        // returned.
        return ((DBFragment) ((FragmentListPagerAdapter) main.viewPager.getAdapter()).getItem(index)).rootView;
    }

    private RecyclerView list(View root) throws Exception {
        waitFor(() -> {
            RecyclerView list = root.findViewById(R.id.list_datas);
            // Waits until the adapter is set and each of its items has a child view, so later
            // reads see the whole list.
            return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount();
        });
        return root.findViewById(R.id.list_datas);
    }

    private List<String> rows(View root, int from) throws Exception {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = from; i < list(root).getChildCount(); i++) {
            // Each row becomes its visible texts joined by |, so a group row reads Pop Hits Now|5
            // videos. from skips leading children such as the home header.
            rows.add(String.join("|", visibleTexts(list(root).getChildAt(i))));
        }
        return rows;
    }

    private void tap(View root, String name) throws Exception {
        for (int i = 0; i < list(root).getChildCount(); i++) {
            if (visibleTexts(list(root).getChildAt(i)).contains(name)) {
                // Clicks the first row whose texts include the name exactly, then runs the main
                // looper so the click's results are posted.
                list(root).getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private void assertOpensTracks(String group) {
        // The next started screen must be DetailTracksActivity with type 16, and the library's
        // selected group must be the one tapped.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailTracksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(16, next.getIntExtra("type", 0));
        assertEquals(group, MusicLibrary.getInstance().getSelectedGroup().getName());
    }

    private static String page(ViewPager pager, int index) {
        return ((TextView) ((HeaderPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.tv_song)).getText().toString();
    }

    @Test
    public void topChartsShowsTopVideosAndGroups() throws Exception {
        View home = tab(0);
        // Rows after the header: section titles without a count, each followed by its groups. A
        // group may appear under several sections.
        assertEquals(Arrays.asList("Top Hits", "Pop Hits Now|5 videos", "Dance Party|3 videos", "Night Drive|0 videos",
                "V-Pop Top|3 videos", "Chill", "Acoustic Mornings|0 videos", "Lo-fi Study Sessions|25 videos", "After Dark",
                "Night Drive|0 videos", "V-Pop Top|3 videos", "Lo-fi Study Sessions|25 videos"), rows(home, 1));
        ViewPager pager = home.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // One page indicator per header page.
        assertEquals(5, ((ViewGroup) home.findViewById(R.id.layout_page)).getChildCount());
        assertEquals("Lena Hart - Summer Rain (Official Video)", page(pager, 0));
        // After fifteen seconds of looper time, the header has moved on to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Kira Vale - Fire Inside", page(pager, 1));
        ((HeaderPagerAdapter) pager.getAdapter()).getItem(1).getView().performClick();
        // Started services are read until the PLAY one; any started before it are dropped.
        waitFor(() -> {
            Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return s != null && s.getAction().equals(main.getPackageName() + ".action.PLAY");
        });
        assertEquals("Kira Vale - Fire Inside", AppSettings.getInstance().getCurrentSong().getTitle());

        // A section title opens its full list in the container and hides the tabs; back brings the
        // tabs back.
        tap(home, "Top Hits");
        assertEquals("Top Hits", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.container).getVisibility());
        tap(home, "Pop Hits Now");
        assertOpensTracks("Pop Hits Now");
    }

    // A tab shown again while its load waits for the network starts no second load; a Top charts
    // load from the cache while offline, then one on reconnect, leave one header page and dot per track
    @Test
    public void tabsShownAgainLoadOnceAndHeaderKeepsOnePagePerTrack() throws Exception {
        ExecutorService network = AppExecutors.getInstance().getNetworkExecutor();
        // first and rest put three blocking tasks on the network executor before the home tab
        // starts. The tab's load is queued behind them, so its progress bar shows.
        CountDownLatch first = hold(network, 1);
        CountDownLatch rest = hold(network, 2);
        View home = tab(0);
        waitFor(() -> home.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE);
        // A further blocked task, queued after the home tab's load and released only once the
        // adapter has been captured.
        CountDownLatch behindFirstLoad = hold(network, 1);
        // Leaves the home tab and shows it again while its load is still waiting.
        tab(1);
        tab(0);
        first.countDown();
        // Releasing first lets the queued load run. list waits for its rows, and that adapter is
        // kept for comparison.
        RecyclerView.Adapter<?> shown = list(home).getAdapter();
        rest.countDown();
        behindFirstLoad.countDown();
        // Shutting down and awaiting termination runs every queued task to the end, so any second
        // load would have replaced the adapter by now.
        AppExecutors.getInstance().shutdown();
        assertTrue(network.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, list(home).getAdapter());
        // Exactly one entry under FragmentRadio's tag shows that one load ran.
        assertEquals(1, ShadowLog.getLogsForTag(FragmentRadio.TAG).size());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the new activity's home tab shows the no-result view.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Makes tab start a new MainActivity.
        main = null;
        View again = tab(0);
        waitFor(() -> again.findViewById(R.id.tv_no_result).isShown());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast lets the tab load again now that the network is back.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        list(again);
        // Still five pages and five dots after both loads, not ten.
        assertEquals(5, ((ViewPager) again.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(5, ((ViewGroup) again.findViewById(R.id.layout_page)).getChildCount());
    }

    @Test
    public void myMixShowsCountryGroupsWithAllChildren() throws Exception {
        // Set before the tab loads; the first group section is named for this locale.
        Locale.setDefault(Locale.UK);
        View mix = tab(1);
        // This tab has no header row, so rows start at 0, and each section lists all of its
        // groups.
        assertEquals(Arrays.asList("UK Mix", "Acoustic Mornings|0 videos", "Night Drive|0 videos", "Pop Hits Now|5 videos",
                "Indie Folk", "Lo-fi Study Sessions|25 videos", "Acoustic Mornings|0 videos", "Night Drive|0 videos",
                "V-Pop Top|3 videos", "Dance Party|3 videos"), rows(mix, 0));
        View home = tab(0);
        rows(home, 1);
        // Under the UK locale, the header's first page is a different track from the one in the
        // default-locale test.
        assertEquals("The Valleys - Midnight Drive", page(home.findViewById(R.id.view_pager), 0));
        tap(mix, "Pop Hits Now");
        assertOpensTracks("Pop Hits Now");
        tap(mix, "Indie Folk");
        assertEquals("Indie Folk", main.getSupportActionBar().getTitle());
    }

    @Test
    public void viewMoreFetchesMissingDetails() throws Exception {
        tap(tab(0), "Top Hits");
        View more = main.findViewById(R.id.container);
        // Night Drive and Acoustic Mornings showed 0 videos on the home tab; here their counts
        // come from the fetched details.
        assertEquals(Arrays.asList("Pop Hits Now|5 videos", "Dance Party|3 videos", "Night Drive|4 videos", "V-Pop Top|3 videos",
                "Acoustic Mornings|3 videos"), rows(more, 0));
        // The third group's image URL now ends in its video's hqdefault.jpg path.
        assertTrue(MusicLibrary.getInstance().getSelectedGroup().getItems().get(2).getImageUrl().endsWith("/nwMidDrv03/hqdefault.jpg"));
        tap(more, "Night Drive");
        assertOpensTracks("Night Drive");
    }

    @Test
    public void themesTapSavesThemeAndChangesBackground() throws Exception {
        View home = tab(0);
        list(home);
        RecyclerView grid = tab(3).findViewById(R.id.grid_datas);
        // Four theme cells are shown, and the second one is tapped.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 4);
        grid.getChildAt(1).performClick();
        // The saved theme name is read back through PlayerPreferences.
        assertEquals("sunset", PlayerPreferences.getTheme(main));
        View bg = main.findViewById(R.id.layout_bg);
        // The background bitmap arrives asynchronously, so it is polled until its top-left pixel
        // has the expected colour.
        waitFor(() -> bg.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) bg.getBackground()).getBitmap().getPixel(0, 0) == 0xFFEF6C00);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.tv_row_check).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.tv_row_check).getVisibility());
        // names take the new background's palette colour, yet not as it is: they stay readable on it
        tab(0);
        TextView title = list(home).getChildAt(1).findViewById(R.id.tv_row_title);
        // Waits until the row title leaves the accent colour, then checks that it is not the raw
        // palette colour.
        waitFor(() -> title.getCurrentTextColor() != main.getResources().getColor(R.color.colorAccent));
        assertNotEquals(main.paletteColor, title.getCurrentTextColor());
        tap(home, "Top Hits");
        TextView name = list(main.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.tv_row_title);
        // Rows in the view-more screen follow the same rule.
        assertNotEquals(main.paletteColor, name.getCurrentTextColor());
    }

    @Test
    public void themesOfflineShowsMessageAndRefresh() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        View themes = tab(3);
        assertEquals(main.getString(R.string.info_lose_internet), ((TextView) themes.findViewById(R.id.tv_no_result)).getText().toString());
        assertTrue(themes.findViewById(R.id.btn_refresh).isShown());
    }
}
