/*
 * Drives the app's launch flow under Robolectric with native graphics on a 360x640dp xhdpi screen.
 * The launcher's first start hands off to HelpActivity, whose screen texts are printed and drawn
 * to a PNG once its pager has an adapter. A second launcher start then hands off to MainActivity
 * instead. Since two identical starts lead to different screens, the first start must leave state
 * behind, so the two starts must stay in this order.
 */
package com.sybelia.songfinder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's start command: the app's launcher as its host starts it, through the stand-in
 * server; prints what the first screen shows and saves target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest extends AppTestBase {

    @Test
    public void firstStartShowsHelpThenLaterStartsOpenMain() throws Exception {
        Activity launcher = start(LauncherActivity.class, null);
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        final HelpActivity help = start(HelpActivity.class, next);
        // Waiting for the pager's adapter keeps the printed texts and the saved image from
        // catching the help screen before its pages are filled.
        waitFor(() -> ((android.support.v4.view.ViewPager) help.findViewById(R.id.view_pager)).getAdapter() != null);
        View screen = help.getWindow().getDecorView();
        System.out.println("First screen shows: " + visibleTexts(screen));
        save(screen, new File("target/first-screen.png"));

        Activity again = start(LauncherActivity.class, null);
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static void save(View view, File file) throws Exception {
        // The view must already be laid out, because createBitmap throws when the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; the length check below
            // proves only that some bytes were written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
