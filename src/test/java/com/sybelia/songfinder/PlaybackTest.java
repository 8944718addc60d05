/*
 * Plays songs from a playlist detail screen and checks the mini bar, the full player fragment, the
 * floating window player, the screen-off warning and save mode against the shared AppSettings.
 * Every test begins with playFromList, which fills the fields that the helpers read, so it must
 * run first. Work sent to the service is handed over by deliverServiceIntents from the base, whose
 * result lists the actions delivered. playing and settle poll until that list comes back empty, so
 * assertions see the state after the service has acted. idle advances playback time by idling the
 * main looper.
 */
package com.sybelia.songfinder;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.fragment.FragmentVideoPlayer;
import com.sybelia.songfinder.view.SliderView;
import com.sybelia.songfinder.youtubeplayer.view.WindowPlayerView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.AppSettings;
import unnamed.MusicLibrary;
import unnamed.PlaybackSettings;
import unnamed.PlayerPreferences;
import unnamed.Playlist;
import unnamed.PlaylistGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaybackTest extends AppTestBase {
    /**
     * Filled by playFromList; the helpers assume it has already run.
     */
    private Application app;
    private AppSettings settings;
    private DetailTracksActivity screen;
    /**
     * The mini control bar at the bottom of the detail screen; tapping it opens the full player.
     */
    private View bar;
    /**
     * The full player fragment; its rootView holds the controls that click finds.
     */
    private FragmentVideoPlayer player;

    // Row tap, mini bar, toggle, next/previous, seek and times, repeat, shuffle, track end, favourite.
    @Test
    public void rowTapPlaysAndPlayerControlsActOnQueue() throws Exception {
        playFromList();
        // The bar shows the first row's title and, on the second line, its channel name.
        assertEquals("Lena Hart - Summer Rain (Official Video)", text(bar, R.id.tv_song));
        assertEquals("Northwind Records", text(bar, R.id.tv_singer));
        assertEquals(app.getString(R.string.icon_pause), text(bar, R.id.btn_play_small));
        // Toggling from the bar: afterwards the view's state reads 2 and the button shows the play
        // icon.
        bar.findViewById(R.id.btn_play_small).performClick();
        settle();
        assertEquals(2, settings.getYoutubeView().getState());
        assertEquals(app.getString(R.string.icon_play), text(bar, R.id.btn_play_small));
        // next and prev step through the queue built from the list, so after one of each the first
        // song plays again.
        click(R.id.btn_next);
        playing("emFireIn04");
        assertEquals("Kira Vale - Fire Inside", text(player.rootView, R.id.tv_song));
        click(R.id.btn_prev);
        playing("nwSumRain01");
        SliderView seek = player.rootView.findViewById(R.id.seekBar1);
        // A down and an up at half the slider's width seek to the middle of the track.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seek.getWidth() / 2f, 1, 0));
        }
        // The track lasts 03:35, which is 215 s; half is 107.5 s, truncated to 107.
        assertEquals(107, settings.getYoutubeView().getCurrentPos());
        idle(1);
        // One second later the clock shows 107 or 108 s (01:47 or 01:48), depending on when the
        // tick lands, so both are accepted.
        assertTrue(text(player.rootView, R.id.tv_current_time).matches("01:4[78]"));
        assertEquals("03:35", text(player.rootView, R.id.tv_duration));
        click(R.id.cb_repeat);
        // Shuffle is clicked twice to check that a second click turns it back off while repeat
        // stays on.
        click(R.id.cb_shuffle);
        assertTrue(PlaybackSettings.isRepeat(app) && PlaybackSettings.isShuffle(app));
        click(R.id.cb_shuffle);
        assertFalse(PlaybackSettings.isShuffle(app));
        // From about 108 s, 110 s more passes the 215 s end, so the track finishes; with repeat
        // on, the same song starts again near 0.
        idle(110);
        playing("nwSumRain01");
        assertTrue(settings.getYoutubeView().getCurrentPos() < 5);
        // With repeat clicked again, 216 s exceeds the 215 s track, so the queue moves on to the
        // next song.
        click(R.id.cb_repeat);
        idle(216);
        playing("emFireIn04");
        click(R.id.img_favorite);
        // The favourite is saved off the main thread, so the test waits for the icon rather than
        // checking it at once.
        waitFor(() -> text(player.rootView, R.id.img_favorite).equals(app.getString(R.string.icon_heart)));
        assertTrue(MusicLibrary.getInstance().getItemById(1, "emFireIn04").isFavorites());
        click(R.id.img_favorite);
        waitFor(() -> text(player.rootView, R.id.img_favorite).equals(app.getString(R.string.icon_heart_outline)));
        // Pending service work is settled before the current song's flag is read.
        settle();
        assertFalse(settings.getCurrentSong().isFavorites());
        assertEquals(app.getString(R.string.icon_heart_outline), text(player.rootView, R.id.img_favorite));
    }

    // The player's tabs: queue, lyrics, suggestions (menu: add to queue, play next; a tap plays).
    @Test
    public void playerTabsShowQueueLyricsAndSuggestions() throws Exception {
        playFromList();
        // The queue page lists the 5 songs taken from the playlist.
        assertEquals(5, list(0).getAdapter().getItemCount());
        tab(2);
        TextView lyrics = page(2).findViewById(R.id.tv_lyrics);
        // The lyrics page fills in asynchronously once the current song's text arrives.
        waitFor(() -> lyrics.getText().toString().startsWith("Summer rain on the window pane"));
        tab(1);
        waitFor(() -> list(1).getAdapter() != null);
        assertEquals("nwCityLts02", row(1, 0).getId());
        // The first menu item on a suggestion appends it to the queue, at index 5 just after the 5
        // songs already there.
        menu(row(1, 1), 1);
        assertEquals("swMuaHa007", settings.getQueue().get(5).getId());
        // The second menu item makes the song play next instead of adding it at the end.
        menu(row(1, 3), 2);
        assertTrue(settings.isNextInQueue("nwMidDrv03"));
        tab(0);
        // 5 + 2 = 7 songs; the play-next song sits at index 1, directly after the current one.
        assertEquals(7, list(0).getAdapter().getItemCount());
        assertEquals("nwMidDrv03", row(0, 1).getId());
        click(R.id.btn_next);
        playing("nwMidDrv03");
        tab(2);
        // A song without lyrics shows the no-data text on the lyrics page.
        waitFor(() -> lyrics.getText().toString().equals(app.getString(R.string.title_no_datas)));
        tab(1);
        waitFor(() -> list(1).getAdapter() != null);
        // The suggestions are reloaded for the new song, so their first id and count are read
        // afresh.
        String id = row(1, 0).getId();
        int count = list(1).getAdapter().getItemCount();
        list(1).getChildAt(0).performClick();
        playing(id);
        // Tapping a suggestion replaces the queue with the suggestion list, so the queue size
        // equals the suggestion count.
        assertEquals(count, settings.getQueue().size());
    }

    // Full screen on and off, back and add to playlist from the floating player.
    @Test
    public void floatingPlayerControls() throws Exception {
        playFromList();
        // A playlist is added so the add-to-playlist dialog has something to pick.
        Playlist mine = new Playlist(1, "Mine");
        MusicLibrary.getInstance().addPlaylist(mine);
        // Full screen sets show mode 3; leaving it brings back 2.
        window(R.id.btn_full_screen);
        assertEquals(3, settings.getShowMode());
        // Robolectric does not rotate by itself, so the configuration change is dispatched to
        // match the orientation the window asks for.
        WindowPlayerView window = rotateAsAsked();
        assertEquals(View.VISIBLE, window.findViewById(R.id.layout_control_land).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.findViewById(R.id.layout_container).getLayoutParams().height);
        window(R.id.btn_exit_screen);
        assertEquals(2, settings.getShowMode());
        assertEquals(View.GONE, rotateAsAsked().findViewById(R.id.layout_control_land).getVisibility());
        window(R.id.btn_add_playlist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> mine.getTrackIds().contains("nwSumRain01"));
        window(R.id.btn_full_screen);
        // In full screen, back first returns to show mode 2; a second back gives mode 4 and hides
        // the detail screen's player container.
        window(R.id.btn_back);
        assertEquals(2, settings.getShowMode());
        window(R.id.btn_back);
        settle();
        assertEquals(4, settings.getShowMode());
        assertEquals(View.GONE, screen.findViewById(R.id.play_container).getVisibility());
    }

    // Screen off pauses with a warning; OK lets it come again, "don't show again" ends it.
    @Test
    public void screenOffWarnsUntilDontShowAgain() throws Exception {
        playFromList();
        // The warning dialog appears and playback is toggled, so the view's state reads 2.
        MaterialDialog first = screenOff();
        assertEquals(2, settings.getYoutubeView().getState());
        // OK keeps the warning enabled, so the next screen-off builds a new dialog.
        first.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog second = screenOff();
        assertNotSame(first, second);
        // The negative button stores the hide flag; after that no new dialog is made, so the
        // latest dialog is still the second one.
        second.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(PlayerPreferences.isHideBackgroundWarning(app));
        assertSame(second, screenOff());
    }

    // The save-mode button; save mode dims, shows the title, a touch returns to main, STOP ends it;
    // both put back the brightness and its automatic mode.
    @Test
    public void saveModeDimsAndTouchReturnsToMain() throws Exception {
        playFromList();
        ContentResolver resolver = app.getContentResolver();
        // The brightness and its automatic mode are seeded first so the test can check they are
        // put back afterwards.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        window(R.id.btn_save_mode);
        assertTrue(deliverServiceIntents().contains("ACTION_GO_TO_SAVE_MODE"));
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SaveModeActivity.class.getName(), intent.getComponent().getClassName());
        SaveModeActivity save = start(SaveModeActivity.class, intent);
        // While in save mode the brightness reads 76.
        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("Lena Hart - Summer Rain (Official Video)", text(save.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(5, settings.getState());
        settle();
        // A single touch-down anywhere on the touch area leaves save mode.
        save.findViewById(R.id.img_touch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertRestored(resolver);
        assertTrue(deliverServiceIntents().contains("ACTION_UPDATE_THUMB_POS"));
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        assertTrue(save.isFinishing());

        // The same intent is reused to enter save mode again, this time to end it with STOP
        // instead of a touch.
        SaveModeActivity again = start(SaveModeActivity.class, intent);
        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        screen.sendServiceAction(".action.STOP");
        settle();
        assertTrue(again.isFinishing());
        assertRestored(resolver);
        // After STOP the state is 0, the player is inactive and the detail screen hides its
        // listening layout.
        assertEquals(0, settings.getState());
        assertFalse(settings.isPlayerActive());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_listen_music).getVisibility());
    }

    /**
     * Both ways out of save mode must restore the seeded brightness of 200 and the automatic mode.
     */
    private static void assertRestored(ContentResolver resolver) throws Exception {
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /**
     * Resets the library, selects a playlist group, opens its detail screen with type 16 and taps
     * the first row. It then waits for the PLAY action to be delivered and the first song to play.
     * Finally it opens the full player from the bar, idles one second and looks up the player
     * fragment that the other helpers use.
     */
    private void playFromList() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        MusicLibrary.getInstance().init(app);
        MusicLibrary.getInstance().setSelectedGroup(new PlaylistGroup("Pop", "PLpopHitsNow", null, 0));
        screen = start(DetailTracksActivity.class, new Intent().putExtra("type", 16));
        RecyclerView rows = screen.findViewById(R.id.list_datas);
        waitFor(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        waitFor(() -> deliverServiceIntents().contains("PLAY"));
        playing("nwSumRain01");
        bar = screen.findViewById(R.id.layout_control_music);
        bar.performClick();
        settle();
        idle(1);
        player = (FragmentVideoPlayer) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_listen_music);
    }

    private void playing(String id) throws Exception {
        // All four conditions must hold at once: no service work pending, the expected song
        // current, playing, and no longer preparing.
        waitFor(() -> deliverServiceIntents().isEmpty() && settings.isCurrentSong(id) && settings.isPlaying()
                && !settings.isPreparing());
    }

    private void settle() throws Exception {
        waitFor(() -> deliverServiceIntents().isEmpty());
    }

    /**
     * Advances main-looper time, which the playback clock runs on.
     */
    private void idle(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void click(int id) throws Exception {
        // Clicks a control in the full player and then waits for the service to finish acting on
        // it.
        player.rootView.findViewById(id).performClick();
        settle();
    }

    private WindowPlayerView windowView() {
        View view = settings.getYoutubeView();
        // Climbs from the player view through its parents to the floating window; the view must
        // sit inside a WindowPlayerView.
        while (!(view instanceof WindowPlayerView)) {
            view = (View) view.getParent();
        }
        return (WindowPlayerView) view;
    }

    private void window(int id) throws Exception {
        windowView().findViewById(id).performClick();
    }

    /**
     * Turns the configuration as the system does for the orientation that the player's window asks for.
     */
    private WindowPlayerView rotateAsAsked() {
        WindowPlayerView window = windowView();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // Landscape only when the window asks for landscape; any other request is treated as
        // portrait.
        config.orientation = ((WindowManager.LayoutParams) window.getLayoutParams()).screenOrientation
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        window.dispatchConfigurationChanged(config);
        return window;
    }

    private MaterialDialog screenOff() throws Exception {
        // When the view's state is 2, as after an earlier screen-off, playback is resumed first so
        // that every call starts from a playing song.
        if (settings.getYoutubeView().getState() == 2) {
            bar.findViewById(R.id.btn_play_small).performClick();
            playing("nwSumRain01");
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        // Returns the latest dialog, which is still the earlier one when this screen-off made
        // none.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void tab(int index) {
        ((TabLayout) player.rootView.findViewById(R.id.tab_layout)).getTabAt(index).select();
    }

    private View page(int index) {
        ViewPager pager = player.rootView.findViewById(R.id.view_pager);
        // The adapter's getItem gives the page's fragment, whose rootView holds that page's views.
        return ((DBFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index)).rootView;
    }

    private RecyclerView list(int index) {
        return page(index).findViewById(R.id.list_datas);
    }

    private YTItemObject row(int page, int position) {
        RecyclerView list = list(page);
        // The row is scrolled into place and laid out before its view holder is read; the holder's
        // view carries the item as its tag.
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (YTItemObject) list.findViewHolderForAdapterPosition(position).itemView.getTag();
    }

    private void menu(YTItemObject song, int item) {
        // The row is found by its tag on the suggestions page, and pickSheetItem then picks the
        // menu entry at the given index.
        list(1).findViewWithTag(song).findViewById(R.id.btn_row_more).performClick();
        pickSheetItem(item);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
