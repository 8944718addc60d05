/*
 * Calls YouTubeApiHelper, HttpUtils and SuggestionParser against the server named by the
 * songfinder.server system property, using a key that server accepts. ids turns a result into its
 * item ids, and it first asserts isResultOk, so every call through it also checks for success. The
 * tests cover page tokens, search filters, key refusal, related videos, lyrics and URL rewriting.
 */
package unnamed;

import com.sybelia.songfinder.AppTestBase;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WebClientsTest extends AppTestBase {
    private static final String KEY = "test-api-key";

    private static List<String> ids(YTTotalObject result) {
        assertTrue(result.isResultOk());
        ArrayList<String> ids = new ArrayList<>();
        for (YTItemObject item : result.getListItemObjects()) {
            ids.add(item.getId());
        }
        return ids;
    }

    // Next pages follow the server's tokens, items carry the video's details
    @Test
    public void playlistPagesFollowNextPageTokens() {
        // A null page token asks for the first page, and 20 is the page size.
        YTTotalObject first = YouTubeApiHelper.fetchPlaylistItems(KEY, "playlistItems?", "PLlofiStudySessions", null, 20);
        assertEquals(20, ids(first).size());
        YTItemObject item = first.getListItemObjects().get(0);
        // Duration and view count come back as longs, hence the 96L and 41000L literals; boxed
        // Integers would not be equal to them in this list.
        assertEquals(Arrays.asList("lfStudy0113", "Study Beats 01", "Harbour Lights", 96L, 41000L),
                Arrays.asList(item.getId(), item.getTitle(), item.getAuthor(), item.getDuration(), item.getViewCount()));
        YTTotalObject second = YouTubeApiHelper.fetchPlaylistItems(KEY, "playlistItems?", "PLlofiStudySessions", first.getNextPageToken(), 20);
        // The playlist has 25 items, so the second page of 20 holds the last five and carries no
        // further token.
        assertEquals(Arrays.asList("nwCityLts02", "nwMidDrv03", "emFireIn04", "emDanceD05", "swPhoDem08"), ids(second));
        assertNull(second.getNextPageToken());
    }

    // Results hold every query word, in the channel when one is given
    @Test
    public void searchFiltersByQueryWordsAndChannel() {
        // searchVideos is given an already URL-encoded query, so the space is encoded here; the
        // single words passed to the other searches need no encoding.
        String query = StringUtils.urlEncode("summer rain");
        assertEquals(Arrays.asList("nwSumRain01", "swMuaHa007"), ids(YouTubeApiHelper.searchVideos(KEY, query, null, null, 10)));
        // Adding a channel id narrows the same two-hit query to the one video from that channel.
        assertEquals(Arrays.asList("swMuaHa007"), ids(YouTubeApiHelper.searchVideos(KEY, query, "UCsaigonWave", null, 10)));
        YTTotalObject playlists = YouTubeApiHelper.searchPlaylists(KEY, "night", null, null, 10);
        assertEquals(Arrays.asList("PLnightDrive"), ids(playlists));
        assertEquals("Northwind Records", playlists.getListItemObjects().get(0).getAuthor());
        assertEquals(Arrays.asList("UCharbourLights"), ids(YouTubeApiHelper.searchChannels(KEY, "harbour", null, 10)));
    }

    // A refused key fails the request; related videos leave out the video itself
    @Test
    public void wrongKeyFailsAndRelatedExcludesTheVideo() {
        // A refused key shows up as a result whose isResultOk is false, not as a thrown exception.
        assertFalse(YouTubeApiHelper.getTopVideos("wrong-key", "US", 5).isResultOk());
        List<String> related = ids(YouTubeApiHelper.getRelatedVideos(KEY, "nwSumRain01", 10, null));
        assertEquals("nwCityLts02", related.get(0));
        assertFalse(related.contains("nwSumRain01"));
    }

    // Lyrics by title, null when the service has none
    @Test
    public void lyricsFoundOrNull() {
        // The second argument is the key for the lyrics service; a title the service does not know
        // gives null.
        assertTrue(YouTubeApiHelper.getLyrics("Jonah Reed - Harbour Song", "test-lyrics-secret").startsWith("Boats come home"));
        assertNull(YouTubeApiHelper.getLyrics("Study Beats 01", "test-lyrics-secret"));
    }

    // Requests keep path and query on the server; suggestions parse in the service's order
    @Test
    public void resolvedUrlsKeepPathAndSuggestionsParse() {
        // resolveUrl replaces the scheme and host with the property's value and keeps the path and
        // query unchanged.
        assertEquals(System.getProperty("songfinder.server") + "/complete/search?ds=yt&q=night",
                HttpUtils.resolveUrl("http://suggestqueries.google.com/complete/search?ds=yt&q=night"));
        // openStream goes through the same URL resolution, so the suggestion request reaches the
        // property's server, and parse keeps the order the service gives.
        assertEquals(Arrays.asList("night drive", "the valleys - midnight drive", "bao long - pho dem (night street)"),
                SuggestionParser.parse(HttpUtils.openStream("http://suggestqueries.google.com/complete/search?ds=yt&q=night")));
    }
}
