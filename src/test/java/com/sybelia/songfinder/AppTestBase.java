/*
 * Base for the Robolectric tests. Before each test it starts the catalogue server with port 0,
 * points the app at the port it returns through a system property, and clears static singletons by
 * reflection. After each test it stops the server and shuts the app's executors down. Subclasses
 * start activities with start, let background work reach the screen with waitFor, block pool
 * threads with hold, feed started services in through deliverServiceIntents, and read what the
 * screen shows with visibleTexts.
 */
package com.sybelia.songfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import com.sybelia.songfinder.youtubeplayer.playerservice.VideoFloatService;

import com.bumptech.glide.Glide;

import hotchemi.android.rate.AppRate;
import server.CatalogueServer;
import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.MusicLibrary;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-in server, points the app at it, and gives each test a fresh app state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every activity started through start, in order.
     */
    protected final ArrayList<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Created on the first intent deliverServiceIntents hands over, then reused, so all commands
     * reach one service instance.
     */
    protected ServiceController<VideoFloatService> service;

    @Before
    public void startServer() throws Exception {
        int port = CatalogueServer.start(0);
        // Set before any activity starts, so the app's requests go to the local server.
        System.setProperty("songfinder.server", "http://127.0.0.1:" + port);
        // These static instances are set to null so that each test begins without the state an
        // earlier test left in them.
        reset(MusicLibrary.class, "instance");
        reset(AppSettings.class, "instance");
        reset(AppRate.class, "singleton");
        reset(Glide.class, "glide");
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for static fields. A wrong name throws NoSuchFieldException and
        // fails the set-up.
        field.set(null, null);
    }

    @After
    public void stopServer() {
        CatalogueServer.stop();
        // Stops the app's background executors so that work from this test does not run on into
        // the next.
        AppExecutors.getInstance().shutdown();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Hands the intents started for VideoFloatService to it, as the system would; returns their actions.
     */
    protected ArrayList<String> deliverServiceIntents() {
        ArrayList<String> actions = new ArrayList<>();
        Intent intent;
        // Robolectric only records startService calls. Each recorded intent is taken from the
        // queue once, so a later call delivers only intents started since.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(VideoFloatService.class).create();
            }
            // Keeps the part after the last dot, so an action ending in .action.PLAY gives PLAY.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            service.withIntent(intent).startCommand(0, 1);
        }
        return actions;
    }

    /**
     * Holds that many threads of the pool until the returned latch is counted down.
     */
    protected static CountDownLatch hold(ExecutorService pool, int threads) {
        CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            // Each task blocks a pool thread on the shared latch until one countDown releases all
            // of them at once; meanwhile later work can only use the pool's other threads.
            pool.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        return hold;
    }

    /**
     * Runs the main looper until the condition holds (background work included), or fails after 10 s.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs anything background threads posted to the main thread, so the
            // condition sees their results.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The short pause lets background threads progress between checks. An exception from
            // the condition ends the wait at once.
            Thread.sleep(20);
        }
    }

    /**
     * Taps the search icon in the main screen's toolbar (its search view, iconified); returns the screen it starts.
     */
    protected static Intent tapSearch(MainActivity main) {
        assertTrue(main.searchView.isShown());
        // The toolbar's search view is iconified, so clicking its search button does what a user's
        // tap does.
        main.searchView.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /**
     * Clicks the item with the id in the bottom sheet menu shown last.
     */
    protected static void pickSheetItem(int itemId) {
        GridView grid = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) grid.getItemAtPosition(i)).getItemId() == itemId) {
                // Every matching position is clicked, not just the first; when none matches,
                // nothing happens.
                grid.performItemClick(null, i, i);
            }
        }
    }

    /**
     * The texts of the visible TextViews under the view, in layout order.
     */
    protected static ArrayList<String> visibleTexts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, ArrayList<String> texts) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and children are visited depth first, so texts come out in
        // layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
