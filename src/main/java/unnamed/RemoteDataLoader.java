/*
 * Fetches JSON through HttpDownloader.downloadString and turns it into app objects. Throughout, a
 * null download or malformed JSON gives null, or for fillGroupDetails no change, rather than an
 * exception. Terms become a string list and the config becomes an ApiConfig. The playlist files go
 * through loadGroups and the recursive parseGroups into PlaylistGroup trees.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the app's own data files (config, trending terms, top playlists, country mixes) and fills in
 * a remote playlist's details from the YouTube Data API.
 */
public class RemoteDataLoader {
    private static final String DATA_URL = "https://data.example/raw/upload/";

    /**
     * The trending search terms, or null when the request fails.
     */
    public static ArrayList<String> getTrendingTerms() {
        String json = HttpDownloader.downloadString(DATA_URL + "trending.json");
        try {
            if (json == null) {
                return null;
            }
            JSONArray array = new JSONArray(json);
            ArrayList<String> terms = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // A JSONException here fails the whole list: the method returns null, not a
                // partial list.
                terms.add(array.getString(i));
            }
            return terms;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sets the playlist's video count, and its image when withImage, from the API's playlists resource.
     * The group is left as it was when the request fails.
     */
    public static void fillGroupDetails(PlaylistGroup item, boolean withImage) {
        String json = HttpDownloader.downloadString(YouTubeApiHelper.API_URL + "playlists?part=snippet,contentDetails&id="
                + item.getPlaylistId() + "&key=" + MusicLibrary.getInstance().getApiKey());
        try {
            // A missing "items" array throws and lands in the catch, as does any other absent
            // field below; an empty array returns quietly.
            JSONArray items = json != null ? new JSONObject(json).getJSONArray("items") : null;
            if (items == null || items.length() == 0) {
                return;
            }
            // Only the first entry is read, since the query asks for a single id.
            JSONObject playlist = items.getJSONObject(0);
            // The count is set before the snippet is read, so a failure there still leaves the new
            // count in place.
            item.setVideoCount(playlist.getJSONObject("contentDetails").getLong("itemCount"));
            if (withImage) {
                item.setImageUrl(YouTubeApiHelper.thumbnailUrl(playlist.getJSONObject("snippet")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<PlaylistGroup> loadTopPlaylists(String countryCode) {
        return loadGroups(DATA_URL + "top_playlists.json?country=" + countryCode);
    }

    public static ArrayList<PlaylistGroup> loadCountryMixes(String countryCode) {
        return loadGroups(DATA_URL + "country_mixes.json?country=" + countryCode);
    }

    /**
     * The config file's keys and switches, or null when the request fails.
     */
    public static ApiConfig loadConfig() {
        String json = HttpDownloader.downloadString(DATA_URL + "config.json");
        try {
            if (json == null) {
                return null;
            }
            JSONObject config = new JSONObject(json);
            // api_key and api_secret are required and throw if absent; the two switches fall back
            // to false.
            return new ApiConfig(config.getString("api_key"), config.getString("api_secret"),
                    config.optBoolean("enabled"), config.optBoolean("search_enabled"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static ArrayList<PlaylistGroup> loadGroups(String url) {
        String json = HttpDownloader.downloadString(url);
        try {
            return json != null ? parseGroups(new JSONArray(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Groups of {"name", "playlist_id", "image", "count", "items": [groups]}.
     */
    private static ArrayList<PlaylistGroup> parseGroups(JSONArray array) throws JSONException {
        ArrayList<PlaylistGroup> groups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Only name is required; a missing playlist_id or image becomes an empty string and a
            // missing count becomes 0, so callers see empty strings rather than null.
            PlaylistGroup group = new PlaylistGroup(o.getString("name"), o.optString("playlist_id"),
                    o.optString("image"), o.optLong("count"));
            JSONArray items = o.optJSONArray("items");
            if (items != null) {
                // Recurses for nested groups to any depth; a JSONException at any level fails the
                // whole load.
                group.setItems(parseGroups(items));
            }
            groups.add(group);
        }
        return groups;
    }
}
