/*
 * Drives the help, main and launcher screens through Robolectric with the shared base's helpers
 * (start, waitFor, hold, tapSearch, controllers) and checks what each screen starts, shows or
 * leaves behind. The help test idles the main looper to move the auto-advancing pager. The
 * main-screen test reads the intents that menu items queue on the activity's shadow. The offline
 * test swaps the active network and the catalogue server around the start. The leaving test holds
 * executor threads with latches so results arrive after destroy. The ad test relies on launch
 * order, because the rate dialog is expected only from the third launch.
 */
package com.sybelia.songfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.abtractclass.fragment.FragmentListPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import server.CatalogueServer;
import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.HttpUtils;
import unnamed.PlayerPreferences;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {
    /**
     * Shared by the rate item, the share text and the rating dialog, so all three must point at
     * the same store page.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.sybelia.songfinder";
    /**
     * A single key-down event is reused because the screens are driven through onKeyDown directly;
     * no key-up is ever sent.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    // Help pages advance every 5 s and wrap; Start and Back open the main screen without the start ad
    @Test
    public void helpAdvancesAndStartOrBackOpensMain() throws Exception {
        HelpActivity help = start(HelpActivity.class, null);
        ViewPager pager = help.findViewById(R.id.view_pager);
        // The pager's adapter is set only after its pages are built off the main thread, so
        // reading its count earlier would hit a null adapter.
        waitFor(() -> pager.getAdapter() != null);
        ShadowLooper looper = shadowOf(getMainLooper());
        // Idling five seconds lets the delayed advance run once, moving the pager from page 0 to
        // page 1.
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        // Jumping to the last page checks the wrap: the next five-second tick must go back to page
        // 0 rather than stop.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(0, pager.getCurrentItem());

        help.findViewById(R.id.btn_start).performClick();
        assertOpensMainWithoutAd(help);
        // A fresh help screen is needed because the first one is already finishing after Start.
        HelpActivity again = start(HelpActivity.class, null);
        // A true result means the help screen consumed the back key itself instead of leaving the
        // default back handling to run.
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertOpensMainWithoutAd(again);
    }

    private static void assertOpensMainWithoutAd(Activity help) {
        // getNextStartedActivity removes the intent it returns, so each check sees only what this
        // screen started.
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and explicitly false.
        assertFalse(next.getBooleanExtra("bonus_data", true));
        assertTrue(help.isFinishing());
    }

    // Tabs after load, tab and swipe in step, menu items, search, back twice exits
    @Test
    public void mainTabsMenuSearchAndBack() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The four tabs are added only after loading finishes, so counting them earlier would see
        // fewer.
        waitFor(() -> tabs.getTabCount() == 4);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals("[Top charts, My mix, My playlist, Themes]", titles.toString());
        // With the network online, the first tab is the one selected on start.
        assertEquals(0, main.viewPager.getCurrentItem());
        // Selecting a tab must move the pager, and moving the pager must select the tab, in both
        // directions.
        tabs.getTabAt(3).select();
        assertEquals(3, main.viewPager.getCurrentItem());
        main.viewPager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());

        Menu menu = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
        assertEquals(STORE, clickMenu(main, menu, R.id.action_rate_me).getDataString());
        // The more-apps item is expected to open a plain view intent on a fixed page.
        Intent more = clickMenu(main, menu, R.id.action_more_apps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://company.example/app/privacy-policy/", more.getDataString());
        Intent mail = clickMenu(main, menu, R.id.action_contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart drops the URI scheme, so only the recipient address is compared.
        assertEquals("contact@company.example", mail.getData().getSchemeSpecificPart());
        Intent chooser = clickMenu(main, menu, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent sits inside the chooser as its EXTRA_INTENT, so its action and text are
        // read from there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Find and play any song with Song Finder: " + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(SearchActivity.class.getName(), tapSearch(main).getComponent().getClassName());

        // The first back is consumed: it only shows the press-again toast and leaves the screen
        // open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(main.getString(R.string.info_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second back right after the first finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(main.isFinishing());
    }

    private static Intent clickMenu(Activity activity, Menu menu, int id) {
        // Runs the item's handler as if it had been tapped on the toolbar.
        menu.performIdentifierAction(id, 0);
        // Idling runs any work the item posts to the main looper before the started intent is
        // read; the result is null if nothing was started.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    // Offline at start selects My playlist and online tabs show the offline message; after a
    // reconnect the top charts header gets the top videos with the config read then
    @Test
    public void offlineStartSelectsMyPlaylistAndReconnectLoads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the reconnect step later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The catalogue server is stopped as well, so no load can succeed while the screen
        // believes it is offline.
        CatalogueServer.stop();
        MainActivity main = start(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() == 4);
        // When the network is down at start, tab index 2 (My playlist) is selected instead of the
        // first tab.
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(2, tabs.getSelectedTabPosition());
        FragmentListPagerAdapter adapter = (FragmentListPagerAdapter) main.viewPager.getAdapter();
        // Tabs 0, 1 and 3 need the network; each is selected so that its fragment builds its view
        // before the message is checked.
        for (int tab : new int[]{0, 1, 3}) {
            tabs.getTabAt(tab).select();
            TextView message = ((DBFragment) adapter.getItem(tab)).rootView.findViewById(R.id.tv_no_result);
            waitFor(() -> message.getVisibility() == View.VISIBLE
                    && main.getString(R.string.info_lose_internet).equals(message.getText().toString()));
        }

        // Port 0 lets the server pick a free port, which start returns. The property is set before
        // the broadcast because the server address is read when the reconnect triggers the load.
        System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + CatalogueServer.start(0));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Changing the shadow's network does not notify anyone; this broadcast is what makes the
        // screen react and reload.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        View home = ((DBFragment) adapter.getItem(0)).rootView;
        // The header pager exists only after a successful load; a count of 5 means the top videos
        // arrived.
        waitFor(() -> home.findViewById(R.id.view_pager) != null
                && ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount() == 5);
    }

    // The help screen, and the main screen before and after its tabs are built, left while their
    // background work waits for a thread; its results, handed over after the screen is gone, raise nothing
    @Test
    public void leavingWhileLoadingRaisesNothing() throws Exception {
        // Holds the background executor so the help pages cannot be built until the latch is
        // counted down.
        CountDownLatch pages = hold(AppExecutors.getInstance().getBackgroundExecutor(), 2);
        // Built here rather than through start, so the test holds this screen's controller and can
        // destroy it itself.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        pages.countDown();
        // Waits at most 500 × 10 ms = 5 s for the released worker to post its result, seen as the
        // main looper becoming busy.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // until the pages are built and handed to the main thread
        }
        // The screen is destroyed while that result is still queued. Idling six seconds then
        // delivers it and lets the five-second page timer fire after the destroy.
        help.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The pool is captured before the main screen starts so its termination can be awaited
        // after onDestroy shuts it down.
        ExecutorService background = AppExecutors.getInstance().getBackgroundExecutor();
        CountDownLatch library = hold(background, 2);
        start(MainActivity.class, null);
        // start records controllers in the order screens are started; the help screen was built
        // directly, so the main screen is index 0.
        controllers.get(0).pause().stop().destroy();
        library.countDown();
        // The screen's onDestroy shut the pool down: it ends once the held load has run (here and below).
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        // Delivers whatever the held load posted to the already destroyed screen.
        shadowOf(getMainLooper()).idle();

        ExecutorService network = AppExecutors.getInstance().getNetworkExecutor();
        // This time the network executor is held, so the top charts load is still waiting when the
        // screen is left.
        CountDownLatch topCharts = hold(network, 3);
        MainActivity main = start(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() == 4);
        // Two backs finish the screen, as in the main-screen test, before its controller (index 1)
        // is destroyed.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(main.isFinishing());
        controllers.get(1).pause().stop().destroy();
        topCharts.countDown();
        assertTrue(network.awaitTermination(10, TimeUnit.SECONDS));
        // Idling three seconds delivers the late top charts result and any timers still pending.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    // Starts from the launcher alternate the start ad's two networks; each fails and the flow goes on
    // to the rate dialog (from the 3rd launch); rating opens the store
    @Test
    public void failedStartAdLeadsToRateDialog() throws Exception {
        // Help is marked as already shown for the app before any launch in the loop.
        PlayerPreferences.setHelpShown(RuntimeEnvironment.getApplication(), true);
        StringBuilder networks = new StringBuilder();
        MainActivity main = null;
        AlertDialog dialog = null;
        for (int launch = 1; launch <= 4; launch++) {
            // Logs are cleared on each launch so the check below sees only this launch's messages.
            ShadowLog.clear();
            // The intent the launcher starts is handed to the main screen, just as a launch from
            // the launcher would deliver it.
            main = start(MainActivity.class, shadowOf(start(LauncherActivity.class, null)).getNextStartedActivity());
            shadowOf(getMainLooper()).idle();
            // F when a log message contains "FB intertestial", A otherwise.
            networks.append(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("FB intertestial")) ? "F" : "A");
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Launches 1 and 2 show no showing dialog; launches 3 and 4 must show one.
            assertEquals(launch >= 3, dialog != null && dialog.isShowing());
            if (launch == 3) {
                // After the failed ad its layout is hidden.
                assertEquals(View.GONE, main.findViewById(R.id.layout_ads).getVisibility());
                // Dismissing the third launch's dialog means a showing dialog on launch 4 must be
                // a new one.
                dialog.dismiss();
            }
        }
        // Four launches alternating from the first give F, A, F, A.
        assertEquals("FAFA", networks.toString());
        // The dialog from launch 4 is still held and showing, so its positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(PlayerPreferences.isRated(main));
        ArrayList<String> opened = new ArrayList<>();
        // All queued intents are drained, because the store intent need not be the first one the
        // screen started.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            opened.add(next.getDataString());
        }
        assertTrue(opened.toString(), opened.contains(STORE));
        assertFalse(AppSettings.getInstance().isPremium());
    }
}
