/*
 * Robolectric tests of the My playlists tab and the song lists it opens. They cover creating,
 * renaming, playing and deleting playlists through the name dialog and the bottom sheet menu. They
 * also check the favourites and recently added lists, that a favourite change made in one screen
 * shows in the others, and that the library is still listed after a restart. openMyPlaylists
 * starts MainActivity, lets a test seed the library before the tab first loads, and keeps the
 * tab's list in list. row, menu, open and titles then find rows by text and drive the detail
 * screens.
 */
package com.sybelia.songfinder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppSettings;
import unnamed.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends AppTestBase {
    /**
     * Two songs by the same author. The arguments are id, title, author, image URL (none),
     * duration in seconds and views.
     */
    private final YTItemObject rain = new YTItemObject("nwSumRain01", "Summer Rain", "Lena Hart", null, 215, 9);
    private final YTItemObject city = new YTItemObject("nwCityLts02", "City Lights", "Lena Hart", null, 198, 6);
    private MainActivity main;
    private RecyclerView list;

    @Test
    public void myPlaylistTabCreatesOpensPlaysRenamesAndDeletes() throws Exception {
        openMyPlaylists(() -> { });
        // A fresh library shows the two built-in lists, with 0 video for an empty one.
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("My favorites", "Recently added", "0 video")));
        create("");
        // An empty name is refused with a toast.
        assertEquals(main.getString(R.string.info_playlistname_error), ShadowToast.getTextOfLatestToast());
        create("Road");
        waitFor(() -> visibleTexts(list).contains("Road"));
        // Names that differ only in case count as the same name.
        create("road");
        assertEquals(main.getString(R.string.info_playlist_name_existed), ShadowToast.getTextOfLatestToast());
        row(list, "Road").performClick();
        // The opened detail screen's title is the playlist name.
        assertEquals("Road", ((TextView) open(12).findViewById(R.id.tv_title)).getText().toString());
        menu("Road", 6);
        // The empty playlist cannot be played, and a toast says so.
        assertEquals(main.getString(R.string.info_nosong_playlist), ShadowToast.getTextOfLatestToast());
        Playlist road = main.playlistManager.getPlaylists().get(0);
        // After a track is added, the same menu item starts playback.
        main.playlistManager.addTrackToPlaylist(rain, road, null, null);
        menu("Road", 6);
        waitFor(() -> {
            Intent service = shadowOf(main).getNextStartedService();
            return service != null && service.getAction().endsWith(".action.PLAY");
        });
        // The play queue is the playlist's tracks.
        assertEquals(road.getTracks(), AppSettings.getInstance().getQueue());
        menu("Road", 7);
        // The same name dialog, opened from the menu, renames the playlist.
        submit("Trip");
        waitFor(() -> visibleTexts(list).contains("Trip"));
        menu("Trip", 8);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        int background = ((GradientDrawable) confirm.getWindow().getDecorView().getBackground()).getColor().getDefaultColor();
        // The confirmation text must differ from the dialog's background colour.
        assertNotEquals(background, confirm.getContentView().getCurrentTextColor());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !visibleTexts(list).contains("Trip"));
        assertTrue(main.playlistManager.getPlaylists().isEmpty());
    }

    @Test
    public void favouritesAndRecentlyAddedListTheirSongs() throws Exception {
        openMyPlaylists(() -> {
            // rain is added under 1, and city and rain under 10; the rows then read 1 video and 2
            // videos.
            main.playlistManager.addItem(1, rain, null);
            main.playlistManager.addItem(10, city, null);
            main.playlistManager.addItem(10, rain, null);
        });
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("1 video", "2 videos")));
        main.findViewById(R.id.btn_favorite).performClick();
        assertEquals(Arrays.asList("Summer Rain"), titles(open(14)));
        main.findViewById(R.id.btn_history).performClick();
        // The newest addition comes first, since rain was added after city.
        assertEquals(Arrays.asList("Summer Rain", "City Lights"), titles(open(22)));
    }

    @Test
    public void favouriteChangesReachTheOtherScreens() throws Exception {
        openMyPlaylists(() -> {
            main.playlistManager.addItem(10, city, null);
            main.playlistManager.addItem(10, rain, null);
        });
        main.findViewById(R.id.btn_history).performClick();
        final Activity recent = open(22);
        // The first row of the recently added screen is Summer Rain, so favouriting it makes the
        // main screen's count 1 video.
        recent.findViewById(R.id.btn_row_favorite).performClick();
        waitFor(() -> favourites().equals("1 video"));
        main.findViewById(R.id.btn_favorite).performClick();
        final Activity favourites = open(14);
        row(recent.findViewById(R.id.list_datas), "City Lights").findViewById(R.id.btn_row_favorite).performClick();
        // The open favourites screen updates, with the newest favourite first.
        waitFor(() -> titles(favourites).equals(Arrays.asList("City Lights", "Summer Rain")));
        // Its first row is City Lights; unfavouriting it drops it there and leaves the count at 1
        // video.
        favourites.findViewById(R.id.btn_row_favorite).performClick();
        waitFor(() -> titles(favourites).equals(Arrays.asList("Summer Rain")) && favourites().equals("1 video"));
        assertEquals("1 video", ((TextView) favourites.findViewById(R.id.tv_number_song)).getText().toString());
    }

    @Test // The library is there again after the app is started again
    public void libraryIsKeptAcrossRestarts() throws Exception {
        openMyPlaylists(() -> {
            main.playlistManager.addItem(1, rain, null);
            main.playlistManager.saveSearchKeyword("rain", null);
            // A saved group with 12 videos, shown as a playlist row.
            main.playlistManager.addPlaylist(new Playlist(1, "PLtopHits", null, 12, "Top Hits"));
        });
        create("Road");
        waitFor(() -> visibleTexts(list).contains("Road"));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second back press finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // A new MainActivity, with no seeding, must list what the first one saved.
        openMyPlaylists(() -> { });
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("Top Hits", "12 videos", "Road", "1 video")));
        row(list, "Top Hits").performClick();
        assertEquals(16, shadowOf(main).getNextStartedActivity().getIntExtra("type", 0));
        assertEquals("PLtopHits", main.playlistManager.getSelectedGroup().getPlaylistId());
        final SearchActivity search = start(SearchActivity.class, null);
        // The saved search keyword appears in the search screen.
        waitFor(() -> visibleTexts(search.getWindow().getDecorView()).contains("rain"));
    }

    private void openMyPlaylists(Runnable seed) throws Exception {
        main = start(MainActivity.class, null);
        final TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() == 4);
        // The seed runs after the tabs exist but before the My playlists tab is selected, so the
        // tab's first load sees the seeded songs.
        seed.run();
        tabs.getTabAt(2).select();
        // Kept in list for the row and menu helpers.
        list = ((FragmentPagerAdapter) main.viewPager.getAdapter()).getItem(2).getView().findViewById(R.id.list_datas);
        waitFor(() -> visibleTexts(list).contains("Recently added"));
    }

    private void create(String name) {
        main.findViewById(R.id.btn_add_playlist).performClick();
        submit(name);
    }

    private void submit(String name) {
        // The name dialog has to be the latest dialog shown.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_name)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private void menu(String playlist, int item) {
        row(list, playlist).findViewById(R.id.btn_row_more).performClick();
        pickSheetItem(item);
    }

    private Activity open(int type) throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails unless the started screen has the expected type, then starts DetailTracksActivity
        // with that intent and waits for its progress bar to go.
        assertEquals(type, intent.getIntExtra("type", 0));
        final Activity detail = start(DetailTracksActivity.class, intent);
        waitFor(() -> detail.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return detail;
    }

    private String favourites() {
        return ((TextView) main.findViewById(R.id.tv_number_favorite)).getText().toString();
    }

    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (visibleTexts(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        // Thrown with the text sought when no row shows it.
        throw new AssertionError(text);
    }

    private static ArrayList<String> titles(Activity detail) {
        RecyclerView rows = detail.findViewById(R.id.list_datas);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only rows that are laid out as children are read.
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_row_title)).getText().toString());
        }
        return titles;
    }
}
