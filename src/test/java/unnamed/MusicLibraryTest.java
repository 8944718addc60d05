/*
 * Checks what MusicLibrary keeps across a restart. fresh builds an instance initialised with the
 * application context. A second fresh instance reads back what the first one stored, through
 * loadItems for a numbered list or loadPlaylists for playlists. Within each test, both instances
 * share that storage.
 */
package unnamed;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    private final MusicLibrary library = fresh();
    private final YTItemObject a = new YTItemObject("a", "A", "x", null, 1, 1);
    private final YTItemObject b = new YTItemObject("b", "B", "x", null, 1, 1);

    @Test
    public void savedSearchesAreNewestFirstWithoutDuplicates() {
        library.saveSearchKeyword("rain", null);
        library.saveSearchKeyword("city", null);
        library.saveSearchKeyword("rain", null);
        // Saving rain again moves it to the front instead of adding a copy, so rain, city, rain
        // gives rain, city.
        assertEquals(Arrays.asList("rain", "city"), words(library));
        // Deleting index 0 removes rain; the restarted library loads only city, so the deletion
        // reaches storage and not just memory.
        library.deleteKeyword(library.getSavedKeywords().get(0), null);
        MusicLibrary restarted = fresh();
        restarted.loadItems(11);
        assertEquals(Arrays.asList("city"), words(restarted));
    }

    @Test
    public void recentlyAddedMovesAnExistingSongToTheTop() {
        library.addItem(10, a, null);
        library.addItem(10, b, null);
        // Re-adding a moves it back to the top, so a, b, a leaves two items with a first.
        library.addItem(10, a, null);
        assertEquals("a", library.getItems(10).get(0).getId());
        assertEquals(2, library.getItems(10).size());
    }

    @Test
    public void favouriteFlagsFollowTheFavouritesList() {
        library.addItem(1, a, null);
        ArrayList<YTItemObject> list = new ArrayList<>(Arrays.asList(b, a));
        // Flags follow membership in list 1: a was added there and b was not, whatever order the
        // given list has.
        library.markFavorites(list);
        assertFalse(b.isFavorites());
        assertTrue(a.isFavorites());
        // The return value is the index of the matching id in the given list, or -1 when the id is
        // absent; b sits at index 0.
        assertEquals(-1, library.setFavoriteFlag(list, "unknown", true));
        assertEquals(0, library.setFavoriteFlag(list, "b", true));
        assertTrue(b.isFavorites());
    }

    @Test
    public void playlistsKeepTheirSongsOnceAndRemoteGroupsStayReadOnly() {
        Playlist road = new Playlist(1, "Road");
        library.addPlaylist(road);
        // The five-argument constructor makes a remote group playlist; after the reload, its
        // playlist id and video count 12 come back from storage.
        library.addPlaylist(new Playlist(2, "PLtopHits", "img", 12, "Top Hits"));
        final int[] calls = new int[2];
        library.addTrackToPlaylist(a, road, () -> calls[0]++, () -> calls[1]++);
        library.addTrackToPlaylist(a, road, () -> calls[0]++, () -> calls[1]++);
        // Over the two adds of the same song, each callback runs exactly once, so calls ends as
        // {1, 1}.
        assertArrayEquals(new int[]{1, 1}, calls);
        MusicLibrary restarted = fresh();
        restarted.loadPlaylists();
        // The playlists come back in the order they were added, so index 0 is Road and index 1 is
        // the group.
        Playlist own = restarted.getPlaylists().get(0);
        Playlist group = restarted.getPlaylists().get(1);
        assertEquals(1, own.getTracks().size());
        assertFalse(own.isReadOnly());
        // Only the group playlist is read-only; the user's own playlist stays editable after the
        // reload.
        assertTrue(group.isReadOnly());
        assertEquals("PLtopHits", group.getGroup().getPlaylistId());
        assertEquals(12, group.getGroup().getVideoCount());
    }

    private static MusicLibrary fresh() {
        MusicLibrary library = new MusicLibrary();
        library.init(RuntimeEnvironment.getApplication());
        return library;
    }

    private static ArrayList<String> words(MusicLibrary library) {
        ArrayList<String> words = new ArrayList<>();
        for (Keyword keyword : library.getSavedKeywords()) {
            words.add(keyword.getKeyword());
        }
        return words;
    }
}
