/*
 * Runs the group detail screen end to end through openGroup. openGroup starts MainActivity and
 * clicks the home tile at position 8, whose intent carries type 16. It then starts
 * DetailTracksActivity with that intent, optionally pointing the songfinder.server property at
 * another address first. The helpers split the checks: rows counts adapter items, and loaded
 * treats a transition or Glide drawable as a finished image. assertPlayed waits for a PLAY start
 * of VideoFloatService and then reads the current song and queue from AppSettings. menu and pick
 * drive a row's bottom sheet and the following MaterialDialog list.
 */
package com.sybelia.songfinder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.cocosw.bottomsheet.BottomSheet;
import com.sybelia.songfinder.youtubeplayer.playerservice.VideoFloatService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.MusicLibrary;
import unnamed.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrackListTest extends AppTestBase {

    // A remote group from the home grid: title, count, header images, play all, row play, favourite, next page, add as playlist.
    @Test
    public void remoteGroupPlaysPagesAndIsSaved() throws Exception {
        // A null server leaves the property as it is, so the detail screen loads from the same
        // server as the home screen.
        DetailTracksActivity a = openGroup(null);
        RecyclerView list = a.findViewById(R.id.list_datas);
        // 20 rows is the first page of the group's 25 videos; the other five arrive only after the
        // scroll to the bottom further down.
        waitFor(() -> rows(list) == 20 && loaded(a, R.id.img_header) && loaded(a, R.id.img_category));
        assertEquals("Lo-fi Study Sessions", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("25 videos", ((TextView) a.findViewById(R.id.tv_number_song)).getText().toString());
        // The fab plays the whole loaded page: the first row becomes the current song and all 20
        // rows become the queue.
        a.findViewById(R.id.fab).performClick();
        assertPlayed("lfStudy0113", 20);
        // Playing the third row still leaves 20 in the queue, so a row play uses the page as the
        // queue rather than appending to it.
        list.getChildAt(2).performClick();
        assertPlayed("lfStudy0315", 20);
        // The heart toggles membership in list 1 of MusicLibrary: the first click adds the second
        // row's video and the second click removes it again.
        View heart = list.getChildAt(1).findViewById(R.id.btn_row_favorite);
        heart.performClick();
        assertNotNull(MusicLibrary.getInstance().getItemById(1, "lfStudy0214"));
        heart.performClick();
        assertNull(MusicLibrary.getInstance().getItemById(1, "lfStudy0214"));
        ((NestedScrollView) a.findViewById(R.id.layout_scroll)).scrollTo(0, 100000);
        waitFor(() -> rows(list) == 25);
        // Adding the group stores it as a playlist whose group id is the playlist id, and the
        // button is then hidden.
        a.findViewById(R.id.btn_add).performClick();
        assertEquals("Lo-fi Study Sessions was added to your playlists", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.btn_add).getVisibility());
        assertEquals("PLlofiStudySessions", MusicLibrary.getInstance().getPlaylists().get(0).getGroupId());
    }

    // Refresh after a failed load; more menu (queue, play next, playlists, share); a taken name refuses the group.
    @Test
    public void refreshMenuAndTakenName() throws Exception {
        // Kept so the working address can be restored after the failing one has been used for the
        // first load.
        String server = System.getProperty("songfinder.server");
        // Nothing normally listens on port 1 of the loopback address, so the first load fails and
        // the refresh button appears.
        DetailTracksActivity a = openGroup("http://127.0.0.1:1");
        RecyclerView list = a.findViewById(R.id.list_datas);
        waitFor(() -> a.findViewById(R.id.btn_refresh).isShown());
        // Restoring the property before the click makes the refresh load from the working server.
        System.setProperty("songfinder.server", server);
        a.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> rows(list) == 20);
        // Sheet item 1 on the first row plays only that song, so the queue holds one track.
        menu(list, 0, 1);
        assertPlayed("lfStudy0113", 1);
        // Sheet item 2 on the second row puts that song behind the playing one, so the queue grows
        // to two with it at index 1.
        menu(list, 1, 2);
        waitFor(() -> AppSettings.getInstance().getQueue().size() == 2);
        assertEquals("lfStudy0214", AppSettings.getInstance().getQueue().get(1).getId());
        // Sheet item 3 opens the playlist picker, and picking its row 0 opens a dialog that asks
        // for a name.
        menu(list, 0, 3);
        pick(0);
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.ed_name)).setText("lo-fi study sessions");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        // Row 1 of the picker is now the playlist just created with the first row's song, so
        // adding the second row's song gives it two tracks.
        menu(list, 1, 3);
        pick(1);
        ArrayList<Playlist> playlists = MusicLibrary.getInstance().getPlaylists();
        assertEquals(2, playlists.get(0).getTracks().size());
        a.findViewById(R.id.btn_add).performClick();
        // The taken name refuses the group: a toast appears and the playlist count stays at one.
        assertEquals(a.getString(R.string.info_playlist_name_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, playlists.size());
        // Sheet item 5 shares the first row, as a chooser wrapping a text intent that ends with
        // the video's watch link.
        menu(list, 0, 5);
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("watch?v=lfStudy0113"));
    }

    private DetailTracksActivity openGroup(String server) throws Exception {
        MainActivity main = start(MainActivity.class, null);
        RecyclerView home = main.findViewById(R.id.list_datas);
        // Position 8 exists only when more than 8 rows are loaded, and its view holder exists only
        // after RecyclerView has laid it out following the scroll.
        waitFor(() -> rows(home) > 8);
        home.scrollToPosition(8);
        waitFor(() -> home.findViewHolderForAdapterPosition(8) != null);
        home.findViewHolderForAdapterPosition(8).itemView.performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // Checks that the clicked tile's intent carries type 16 before that intent is passed to
        // the detail screen.
        assertEquals(16, next.getIntExtra("type", 0));
        // The property is set only after MainActivity has loaded, so just DetailTracksActivity's
        // requests go to the given address.
        if (server != null) {
            System.setProperty("songfinder.server", server);
        }
        return start(DetailTracksActivity.class, next);
    }

    private static int rows(RecyclerView list) {
        // Returns zero while no adapter is attached, so waits can begin before the screen has set
        // one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static boolean loaded(DetailTracksActivity a, int id) {
        Drawable image = ((ImageView) a.findViewById(id)).getDrawable();
        // Any other drawable, or none at all, reads as an image that has not loaded yet.
        return image instanceof TransitionDrawable || image instanceof GlideDrawable;
    }

    /**
     * getNextStartedService removes each intent it returns, so unrelated service starts are
     * skipped on later polls. The current song and queue are read only after a PLAY start of
     * VideoFloatService has been seen.
     */
    private void assertPlayed(String id, int queueSize) throws Exception {
        waitFor(() -> {
            Intent s = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return s != null && s.getComponent().getClassName().equals(VideoFloatService.class.getName())
                    && s.getAction().endsWith(".action.PLAY");
        });
        assertEquals(id, AppSettings.getInstance().getCurrentSong().getId());
        assertEquals(queueSize, AppSettings.getInstance().getQueue().size());
    }

    private void menu(RecyclerView list, int row, int itemId) throws Exception {
        // row is a child index of the views on screen, not an adapter position, so it matches rows
        // only while the list sits at the top.
        list.getChildAt(row).findViewById(R.id.btn_row_more).performClick();
        // The sheet must be both the latest dialog and showing before pickSheetItem selects itemId
        // from it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog().isShowing());
        pickSheetItem(itemId);
    }

    private void pick(int row) throws Exception {
        // row is an adapter position in the latest MaterialDialog's list; its view holder exists
        // only after layout, hence the wait.
        RecyclerView rows = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }
}
