/*
 * Unit-tests the queue rules of AppSettings on a new instance for each test, using five songs
 * whose id and title are the same letter. The first test traces plain adds and play-next inserts
 * around the current song b. The second test checks that next and previous wrap at the ends of the
 * queue, then runs twenty shuffle steps.
 */
package unnamed;

import android.content.Context;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final AppSettings settings = new AppSettings();
    private final YTItemObject a = song("a"), b = song("b"), c = song("c"), d = song("d"), e = song("e");

    // A queued song is not added twice; play next moves or inserts after the current song.
    @Test
    public void addToQueueAndInsertNext() {
        settings.setQueue(new ArrayList<>(Arrays.asList(a, b, c)));
        settings.setCurrentSong(b);
        // song("c") is a new object that only shares c's id, so the queue finds duplicates by id,
        // not by identity.
        assertFalse(settings.addToQueue(song("c")));
        assertTrue(settings.addToQueue(d));
        assertTrue(settings.insertNext(a));
        assertFalse(settings.insertNext(a));
        assertFalse(settings.insertNext(b));
        assertTrue(settings.insertNext(e));
        // Traced: a,b,c plus d gives a,b,c,d; inserting a moves it behind the current b, giving
        // b,a,c,d. A second insert of a is refused because a is already next, and b is refused
        // because it is current. Inserting e lands it behind b: b,e,a,c,d.
        assertEquals(Arrays.asList(b, e, a, c, d), settings.getQueue());
    }

    // Next wraps at the end, previous from the first goes to the last, shuffle picks another song.
    @Test
    public void nextPreviousAndShuffle() {
        Context context = RuntimeEnvironment.getApplication();
        settings.setQueue(new ArrayList<>(Arrays.asList(a, b, c)));
        settings.setCurrentSong(c);
        assertSame(a, settings.getNextTrack(context));
        assertSame(c, settings.getPreviousTrack(context));
        PlaybackSettings.setShuffle(context, true);
        for (int i = 0; i < 20; i++) {
            YTItemObject before = settings.getCurrentSong();
            // Each of the twenty rounds must move to a different song, and the new current song
            // must still be the same object found in the queue by its id.
            assertNotSame(before, settings.getNextTrack(context));
            assertSame(settings.getCurrentSong(), settings.findInQueue(settings.getCurrentSong().getId()));
        }
    }

    private static YTItemObject song(String id) {
        return new YTItemObject(id, id, "author", null, 60, 0);
    }
}
