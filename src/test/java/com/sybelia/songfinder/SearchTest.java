/*
 * Opens the search screen from the main screen and checks its home list of trending chips and
 * saved keywords, the suggestion cursor, the four result tabs, and the playlist and channel detail
 * fragments, both online and offline. The helpers reach each list through its DBFragment's
 * rootView. back sends a key event and idles the main looper, so fragment changes are done before
 * the next assertion. openSearch waits for the music library to finish loading before it taps
 * search.
 */
package com.sybelia.songfinder;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.sybelia.songfinder.abtractclass.fragment.DBFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

import unnamed.MusicLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

    // Trending and saved searches, suggestions, four result tabs, playlist and channel details, back out and leave.
    @Test
    public void searchFromMainScreenAndBackOut() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        SearchActivity s = openSearch(main);
        RecyclerView home = list(s.getSupportFragmentManager().findFragmentById(R.id.fragment_home_search));
        // The home list is ready only when its adapter is set and its chips row has been added.
        waitFor(() -> home.getAdapter() != null && home.findViewById(R.id.list_chips) != null);
        assertTrue(visibleTexts(home).containsAll(Arrays.asList("summer rain", "lena hart", "night drive", "vpop", "acoustic", "lofi study")));

        // false sets the text without submitting, so only the suggestions are loaded.
        s.searchView.setQuery("saigon", false);
        waitFor(() -> s.searchView.getSuggestionsAdapter() != null);
        Cursor c = s.searchView.getSuggestionsAdapter().getCursor();
        assertFalse(c.isClosed());
        // One suggestion matches, and its text is read from cursor column 1.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("saigon wave", c.getString(1));

        ((AutoCompleteTextView) s.searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text))
                .getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Calling the dropdown's click listener for position 0 picks that suggestion, which runs
        // the search and shows the result tabs.
        TabLayout tabs = s.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(Arrays.asList("Songs", "Playlists", "Albums", "Channels"), visibleTexts(tabs));
        // The newest keyword is saved at index 0.
        assertEquals("saigon wave", MusicLibrary.getInstance().getSavedKeywords().get(0).getKeyword());
        RecyclerView songs = page(s, 0);
        waitFor(() -> songs.getChildCount() == 3);
        assertTrue(visibleTexts(songs).containsAll(Arrays.asList("Minh Anh - Mua Ha (Summer Rain)",
                "Bao Long - Pho Dem (Night Street)", "Minh Anh - Song Xanh")));

        tabs.getTabAt(1).select();
        openFirst(page(s, 1), "V-Pop Top");
        Fragment playlist = s.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_LIST");
        // Opening a playlist result starts the detail-list fragment with type 15.
        assertEquals(15, playlist.getArguments().getInt("type"));
        RecyclerView detail = list(playlist);
        waitFor(() -> detail.getChildCount() == 3);
        assertEquals("V-Pop Top", s.getSupportActionBar().getTitle());
        // Back from a detail fragment returns to the result tabs and leaves them visible.
        back(s);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        tabs.getTabAt(3).select();
        openFirst(page(s, 3), "Saigon Wave");
        RecyclerView channel = list(s.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_YOUTUBE_DETAIL_CHANNEL"));
        waitFor(() -> channel.getChildCount() == 1);
        assertEquals(Arrays.asList("V-Pop Top"), visibleTexts(channel));
        back(s);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Back from the result tabs hides them, and the home list now shows the saved keyword.
        back(s);
        assertEquals(View.GONE, tabs.getVisibility());
        assertTrue(visibleTexts(home).contains("saigon wave"));

        // true submits at once, so the tabs appear and the keyword is saved without any suggestion
        // being picked.
        s.searchView.setQuery("summer rain", true);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("summer rain", MusicLibrary.getInstance().getSavedKeywords().get(0).getKeyword());
        back(s);
        // Home has 3 rows: the chips row and the two saved keywords, the newest first. Deleting
        // row 1 removes the second search's keyword, leaving 2 rows with the first search's
        // keyword at row 1.
        waitFor(() -> home.getChildCount() == 3);
        home.getChildAt(1).findViewById(R.id.btn_row_more).performClick();
        waitFor(() -> home.getChildCount() == 2);
        assertEquals(Arrays.asList("saigon wave", s.getString(R.string.icon_row_delete)), visibleTexts(home.getChildAt(1)));
        assertEquals(1, MusicLibrary.getInstance().getSavedKeywords().size());

        // With the main screen already finished, backing out of search finishes it and starts a
        // new main screen.
        main.finish();
        back(s);
        assertTrue(s.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    // Offline, no trending chips and the result tabs show the no-connection message; the query is still saved,
    // and the search screen opened again shows it with no message.
    @Test
    public void offlineSearchShowsMessage() throws Exception {
        // No active network from the start, for both the main screen and the search screen.
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = start(MainActivity.class, null);
        SearchActivity s = openSearch(main);
        DBFragment home = (DBFragment) s.getSupportFragmentManager().findFragmentById(R.id.fragment_home_search);
        waitFor(() -> list(home).getAdapter() != null);
        // Offline, the home list gets no chips row and shows the message instead.
        assertNull(list(home).findViewById(R.id.list_chips));
        assertEquals(View.VISIBLE, home.rootView.findViewById(R.id.tv_no_result).getVisibility());
        s.searchView.setQuery("saigon", true);
        View songs = ((DBFragment) ((FragmentPagerAdapter) s.viewPager.getAdapter()).getItem(0)).rootView;
        assertEquals(s.getString(R.string.info_lose_internet), ((TextView) songs.findViewById(R.id.tv_no_result)).getText().toString());
        // The submitted query is saved even though no results could load.
        assertEquals("saigon", MusicLibrary.getInstance().getSavedKeywords().get(0).getKeyword());
        DBFragment again = (DBFragment) openSearch(main).getSupportFragmentManager().findFragmentById(R.id.fragment_home_search);
        // Reopened, the home list holds only the saved keyword, and the message stays hidden
        // because the list has a row.
        waitFor(() -> list(again).getChildCount() == 1);
        assertEquals("saigon", visibleTexts(list(again)).get(0));
        assertEquals(View.GONE, again.rootView.findViewById(R.id.tv_no_result).getVisibility());
    }

    private SearchActivity openSearch(MainActivity main) throws Exception {
        // The search is opened only once the library has finished loading, so the home list reads
        // the saved keywords after loading is done.
        waitFor(() -> !MusicLibrary.getInstance().isLoading());
        return start(SearchActivity.class, tapSearch(main));
    }

    private static RecyclerView list(Fragment fragment) {
        return ((DBFragment) fragment).rootView.findViewById(R.id.list_datas);
    }

    private static RecyclerView page(SearchActivity s, int position) {
        return list(((FragmentPagerAdapter) s.viewPager.getAdapter()).getItem(position));
    }

    private void openFirst(RecyclerView grid, String title) throws Exception {
        // Waits for the grid's first row, checks that its first text is the expected title, then
        // opens it and idles so the detail fragment is in place.
        waitFor(() -> grid.getChildCount() > 0);
        assertEquals(title, visibleTexts(grid.getChildAt(0)).get(0));
        grid.getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void back(SearchActivity s) {
        // The event goes to the screen's onKeyDown, and idling then completes any fragment pop or
        // finish it triggers.
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
