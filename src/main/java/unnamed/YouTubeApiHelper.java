/*
 * Builds YouTube Data API v3 request URLs, downloads them through HttpDownloader and turns the
 * JSON answers into YTTotalObject pages of YTItemObject entries. Every list method funnels into
 * loadPage, with searchUrl and pageParams assembling the query string. For search and
 * playlist-item answers, loadPage makes a second videos request through loadDetails to fill in
 * duration and view count. itemId handles the three id layouts the API returns, and parseDuration
 * turns the ISO 8601 duration into seconds. getLyrics is a separate single request that answers
 * null rather than a failed result.
 */
package unnamed;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;
import com.ypyproductions.youtubeapi.youtube.model.YTTotalObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests to the YouTube Data API v3 (videos, playlist items, search) and the lyrics service.
 * A failed request or an unreadable answer gives a result whose isResultOk() is false.
 */
public class YouTubeApiHelper {
    static final String API_URL = "https://www.googleapis.com/youtube/v3/";
    private static final String LYRICS_URL = "https://api.lyrics.example/v1/lyrics?q=%1$s&apikey=%2$s";
    /**
     * Days come from the part before T, while hours, minutes and seconds are each optional after
     * it, so groups 1 to 4 are D, H, M and S and any group left out is null.
     */
    private static final Pattern ISO_DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /**
     * The most popular music videos in the country, with duration and views.
     */
    public static YTTotalObject getTopVideos(String apiKey, String countryCode, int maxResults) {
        return loadPage(apiKey, API_URL + "videos?part=snippet,contentDetails,statistics&chart=mostPopular&regionCode="
                + countryCode + "&videoCategoryId=10&maxResults=" + maxResults + "&key=" + apiKey, false);
    }

    /**
     * One page of a playlist's videos; pageToken is null for the first page.
     */
    public static YTTotalObject fetchPlaylistItems(String apiKey, String path, String playlistId, String pageToken, int maxResults) {
        // path is joined straight to part=, so it has to end with the resource name and the
        // query's question mark.
        return loadPage(apiKey, API_URL + path + "part=snippet&playlistId=" + playlistId
                + pageParams(pageToken, maxResults, apiKey), true);
    }

    public static YTTotalObject getRelatedVideos(String apiKey, String videoId, int maxResults, String pageToken) {
        return loadPage(apiKey, API_URL + "search?part=snippet&type=video&relatedToVideoId=" + videoId
                + pageParams(pageToken, maxResults, apiKey), true);
    }

    /**
     * Videos matching the query (already URL-encoded), or a channel's videos when channelId is given.
     */
    public static YTTotalObject searchVideos(String apiKey, String encodedQuery, String channelId, String pageToken, int maxResults) {
        return loadPage(apiKey, searchUrl("video", encodedQuery, channelId, pageToken, maxResults, apiKey), true);
    }

    /**
     * Playlists matching the query: each item's id is the playlist id and its author the channel.
     */
    public static YTTotalObject searchPlaylists(String apiKey, String encodedQuery, String channelId, String pageToken, int maxResults) {
        // No details request here: playlist and channel search results carry no contentDetails or
        // statistics, so duration and views stay 0.
        return loadPage(apiKey, searchUrl("playlist", encodedQuery, channelId, pageToken, maxResults, apiKey), false);
    }

    /**
     * Channels matching the query: each item's id is the channel id.
     */
    public static YTTotalObject searchChannels(String apiKey, String encodedQuery, String pageToken, int maxResults) {
        return loadPage(apiKey, searchUrl("channel", encodedQuery, null, pageToken, maxResults, apiKey), false);
    }

    /**
     * The lyrics the lyrics service has for the title, or null when it has none or the request fails.
     */
    public static String getLyrics(String title, String apiSecret) {
        try {
            // The title is URL-encoded as UTF-8; apiSecret is inserted as given.
            String json = HttpDownloader.downloadString(String.format(LYRICS_URL, URLEncoder.encode(title, "UTF-8"), apiSecret));
            if (json == null) {
                return null;
            }
            String lyrics = new JSONObject(json).optString("lyrics");
            // optString answers an empty string when the key is missing, and that is mapped to
            // null just like a failed download.
            return lyrics.length() > 0 ? lyrics : null;
        } catch (UnsupportedEncodingException | JSONException e) {
            return null;
        }
    }

    private static String searchUrl(String type, String encodedQuery, String channelId, String pageToken, int maxResults, String apiKey) {
        // Example: type video, query rain, no channel or token and 10 results give
        // search?part=snippet&type=video&q=rain&maxResults=10&key= followed by the key. A null or
        // empty query or channel is left out.
        StringBuilder url = new StringBuilder(API_URL).append("search?part=snippet&type=").append(type);
        if (encodedQuery != null && encodedQuery.length() > 0) {
            url.append("&q=").append(encodedQuery);
        }
        if (channelId != null && channelId.length() > 0) {
            url.append("&channelId=").append(channelId);
        }
        return url.append(pageParams(pageToken, maxResults, apiKey)).toString();
    }

    private static String pageParams(String pageToken, int maxResults, String apiKey) {
        // An empty token counts as none, so the first page is asked for.
        return (pageToken != null && pageToken.length() > 0 ? "&pageToken=" + pageToken : "")
                + "&maxResults=" + maxResults + "&key=" + apiKey;
    }

    /**
     * Reads a list answer. For video lists that carry no duration or views (search, playlist items),
     * withDetails asks the videos resource for them.
     */
    private static YTTotalObject loadPage(String apiKey, String url, boolean withDetails) {
        String json = HttpDownloader.downloadString(url);
        try {
            if (json == null) {
                // A failed download and a JSON error both end in the same not-ok result with no
                // items and no token.
                return new YTTotalObject(false, null, null);
            }
            JSONObject root = new JSONObject(json);
            JSONArray items = root.getJSONArray("items");
            // Any JSON error inside loadDetails also lands in the catch below, so a bad details
            // answer fails the whole page.
            HashMap<String, JSONObject> details = withDetails ? loadDetails(apiKey, items) : null;
            ArrayList<YTItemObject> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                String id = itemId(item);
                // With details, an id missing from the videos answer gives null and leaves
                // duration and views at 0. Without details, the item itself is read, which carries
                // these parts only when its request asked for them, as getTopVideos does.
                JSONObject video = details != null ? details.get(id) : item;
                long duration = 0;
                long views = 0;
                if (video != null && video.has("contentDetails")) {
                    duration = parseDuration(video.getJSONObject("contentDetails").optString("duration"));
                }
                if (video != null && video.has("statistics")) {
                    views = video.getJSONObject("statistics").optLong("viewCount");
                }
                // The author prefers videoOwnerChannelTitle, which playlist items carry, and falls
                // back to channelTitle.
                list.add(new YTItemObject(id, snippet.optString("title"),
                        snippet.optString("videoOwnerChannelTitle", snippet.optString("channelTitle")),
                        thumbnailUrl(snippet), duration, views));
            }
            // nextPageToken defaults to null, which marks the last page.
            return new YTTotalObject(true, root.optString("nextPageToken", null), list);
        } catch (JSONException e) {
            return new YTTotalObject(false, null, null);
        }
    }

    /**
     * The videos resource (duration and views) of each item, by video id; empty when that request fails.
     */
    private static HashMap<String, JSONObject> loadDetails(String apiKey, JSONArray items) throws JSONException {
        HashMap<String, JSONObject> details = new HashMap<>();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // All ids go into one comma-separated request such as a,b,c. The answer's order does
            // not matter because results are keyed by id.
            ids.append(i > 0 ? "," : "").append(itemId(items.getJSONObject(i)));
        }
        // No items means no ids, so no request is made.
        if (ids.length() == 0) {
            return details;
        }
        String json = HttpDownloader.downloadString(API_URL + "videos?part=contentDetails,statistics&id=" + ids + "&key=" + apiKey);
        if (json != null) {
            JSONArray videos = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < videos.length(); i++) {
                details.put(videos.getJSONObject(i).getString("id"), videos.getJSONObject(i));
            }
        }
        return details;
    }

    /**
     * A video's, playlist's or channel's id: "id" in videos, "id.videoId/playlistId/channelId" in
     * search results, "snippet.resourceId.videoId" in playlist items.
     */
    private static String itemId(JSONObject item) throws JSONException {
        // resourceId is checked first because playlist items also have a plain string id of their
        // own, which is not the video's.
        JSONObject resource = item.getJSONObject("snippet").optJSONObject("resourceId");
        if (resource != null) {
            return resource.getString("videoId");
        }
        // A string id, as in the videos resource, makes optJSONObject return null; search results
        // hold an object instead.
        JSONObject id = item.optJSONObject("id");
        if (id == null) {
            return item.getString("id");
        }
        // When none of the three keys is present, getString throws JSONException, which fails the
        // page in loadPage.
        return id.has("videoId") ? id.getString("videoId")
                : id.has("playlistId") ? id.getString("playlistId") : id.getString("channelId");
    }

    static String thumbnailUrl(JSONObject snippet) {
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        JSONObject high = thumbnails != null ? thumbnails.optJSONObject("high") : null;
        // Null when there are no thumbnails or no high size; other sizes are not tried.
        return high != null ? high.optString("url") : null;
    }

    /**
     * Seconds in an ISO 8601 duration such as PT1H2M3S.
     */
    static long parseDuration(String iso) {
        Matcher m = ISO_DURATION.matcher(iso);
        if (!m.matches()) {
            // Text that does not fit the pattern counts as 0. This includes the empty string
            // optString gives for a missing duration.
            return 0;
        }
        long seconds = 0;
        // Seconds per day, hour, minute and second, matching groups 1 to 4. Example: PT1H2M3S
        // gives 3600 + 2*60 + 3 = 3723, and P1DT30M gives 86400 + 1800 = 88200.
        int[] units = {86400, 3600, 60, 1};
        for (int i = 0; i < units.length; i++) {
            if (m.group(i + 1) != null) {
                seconds += Long.parseLong(m.group(i + 1)) * units[i];
            }
        }
        return seconds;
    }
}
