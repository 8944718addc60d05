/*
 * Keeps one shared in-memory copy of the user's library and the loaded catalogue. Each list is
 * read lazily from a JSON file in the files folder, and the whole file is rewritten after every
 * change. init must supply a context before any storage call, and prepare follows once the start
 * lists are read; release drops the cached lists so later loads read them again. Mutating methods
 * hold the instance lock while changing and writing a list, then run the caller's callback outside
 * it. Item lists are keyed by int type, playlists and saved searches have their own files, and the
 * config comes from RemoteDataLoader on demand.
 */
package unnamed;

import android.content.Context;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * The user's library (item lists by type, playlists, saved searches), kept as JSON files in the
 * app's files folder, and the online catalogue's groups and config once loaded.
 * Types: 1 favourites, 10 recently added, 5 a list loaded at start beside them, 11 saved searches.
 */
public class MusicLibrary {
    /**
     * Created on first getInstance, under the class lock.
     */
    private static MusicLibrary instance;
    /**
     * The application context set by init or initConfig; readArray and write need it, so storage
     * calls before either fail.
     */
    private Context context;
    /**
     * One list per type; a missing key means that type has not been loaded yet. Type 11 is never
     * stored here.
     */
    private final HashMap<Integer, ArrayList<YTItemObject>> items = new HashMap<>();
    private ArrayList<Playlist> playlists;
    private ArrayList<Keyword> savedKeywords;
    private ArrayList<YTItemObject> searchResults;
    private ArrayList<PlaylistGroup> topPlaylists;
    private ArrayList<PlaylistGroup> countryMixes;
    private PlaylistGroup selectedGroup;
    private Playlist currentPlaylist;
    private ApiConfig config;
    /**
     * True from init until prepare, and true again after release.
     */
    private boolean loading = true;
    /**
     * Only stored and reported back by isMainActivityRunning; nothing else here reads it.
     */
    private boolean active;

    public static synchronized MusicLibrary getInstance() {
        if (instance == null) {
            instance = new MusicLibrary();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
        loading = true;
    }

    /**
     * Called once the start lists are read: loads the config and ends the loading state.
     */
    public void prepare() {
        // initConfig fetches the config only while it is null, so repeated prepare calls do not
        // reload it.
        initConfig(context);
        loading = false;
    }

    /**
     * Forgets what was loaded; the next start reads it again.
     */
    public synchronized void release() {
        items.clear();
        playlists = null;
        savedKeywords = null;
        searchResults = null;
        topPlaylists = null;
        countryMixes = null;
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isMainActivityRunning() {
        return active;
    }

    //=================== config and catalogue ===================

    public synchronized void initConfig(Context context) {
        // The context argument is used only when none is stored yet.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // A null result leaves config null, so every later call, including getApiKey, tries the
        // load again.
        if (config == null) {
            config = RemoteDataLoader.loadConfig();
        }
    }

    public ApiConfig getConfig() {
        return config;
    }

    /**
     * Loads the config first when it is still missing (a start without network), so a request made
     * with the key or the secret after a reconnect gets them.
     */
    public String getApiKey() {
        initConfig(context);
        return config != null ? config.getApiKey() : null;
    }

    public String getApiSecret() {
        initConfig(context);
        return config != null ? config.getApiSecret() : null;
    }

    public ArrayList<YTItemObject> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(ArrayList<YTItemObject> searchResults) {
        this.searchResults = searchResults;
    }

    public ArrayList<PlaylistGroup> getTopPlaylists() {
        return topPlaylists;
    }

    public void loadTopPlaylists(Context context) {
        // Keyed by the default locale's country code; the previous list is replaced by whatever
        // the loader returns.
        topPlaylists = RemoteDataLoader.loadTopPlaylists(Locale.getDefault().getCountry());
    }

    public ArrayList<PlaylistGroup> getCountryMixes() {
        return countryMixes;
    }

    public void loadCountryMixes(Context context) {
        countryMixes = RemoteDataLoader.loadCountryMixes(Locale.getDefault().getCountry());
    }

    public PlaylistGroup getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(PlaylistGroup group) {
        this.selectedGroup = group;
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void setCurrentPlaylist(Playlist playlist) {
        this.currentPlaylist = playlist;
    }

    //=================== item lists ===================

    public synchronized ArrayList<YTItemObject> getItems(int type) {
        // Returns null for a type until loadItems or a lazy add has loaded it.
        return items.get(type);
    }

    /**
     * Reads the list of the type from storage; 11 reads the saved searches.
     */
    public synchronized void loadItems(int type) {
        // Type 11 fills savedKeywords instead of the items map.
        if (type == 11) {
            ArrayList<Keyword> keywords = new ArrayList<>();
            // readArray gives an empty array for a missing or unreadable file, so the result is an
            // empty list, never null.
            JSONArray array = readArray("keywords.json");
            for (int i = 0; i < array.length(); i++) {
                keywords.add(new Keyword(array.optString(i)));
            }
            savedKeywords = keywords;
        } else {
            ArrayList<YTItemObject> list = new ArrayList<>();
            JSONArray array = readArray("items_" + type + ".json");
            for (int i = 0; i < array.length(); i++) {
                list.add(toItem(array.optJSONObject(i)));
            }
            // Stored items carry no favourite flag (toJson omits it), so favourites regain it here
            // on load.
            if (type == 1) {
                for (YTItemObject item : list) {
                    item.setFavorites(true);
                }
            }
            items.put(type, list);
        }
    }

    /**
     * Puts the song first in the list of the type (moving it if it was there) and stores the list.
     */
    public void addItem(int type, YTItemObject song, Callback callback) {
        synchronized (this) {
            if (getItems(type) == null) {
                loadItems(type);
            }
            ArrayList<YTItemObject> list = getItems(type);
            removeItemById(list, song.getId());
            YTItemObject copy = song.cloneObject();
            if (type == 1) {
                copy.setFavorites(true);
            }
            list.add(0, copy);
            saveItems(type);
        }
        // The callback runs on the caller's thread after the lock is released.
        if (callback != null) {
            callback.call();
        }
    }

    public void removeFavorite(YTItemObject song, Callback callback) {
        synchronized (this) {
            if (getItems(1) == null) {
                loadItems(1);
            }
            // The file is rewritten even when the song was not in the list.
            removeItemById(getItems(1), song.getId());
            saveItems(1);
        }
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Linear scan; returns null when the type is unloaded, since it never loads by itself.
     */
    public synchronized YTItemObject getItemById(int type, String id) {
        ArrayList<YTItemObject> list = getItems(type);
        if (list != null) {
            for (YTItemObject item : list) {
                if (item.getId().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Removes the song with the id from the list; returns its position or -1.
     */
    public int removeItemById(ArrayList<YTItemObject> list, String id) {
        // Removes only the first match and skips null entries (ad slots). It takes no lock itself;
        // callers here call it while holding one.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && list.get(i).getId().equals(id)) {
                    list.remove(i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The list must not be null; null entries are skipped.
     */
    public static boolean containsItem(ArrayList<YTItemObject> list, YTItemObject item) {
        for (YTItemObject object : list) {
            if (object != null && object.getId().equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets each song's favourite flag from the favourites list.
     */
    public void markFavorites(ArrayList<YTItemObject> list) {
        if (list != null) {
            for (YTItemObject item : list) {
                if (item != null) {
                    item.setFavorites(getItemById(1, item.getId()) != null);
                }
            }
        }
    }

    /**
     * Sets the flag of the song with the id; returns its position or -1.
     */
    public int setFavoriteFlag(ArrayList<YTItemObject> list, String id, boolean isFavorite) {
        // Only the first matching entry is changed.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && list.get(i).getId().equals(id)) {
                    list.get(i).setFavorites(isFavorite);
                    return i;
                }
            }
        }
        return -1;
    }

    //=================== native ads ===================
    // An ad slot in a list is a null entry that a native ad would fill. The ad network gives no
    // native ad (see stubs/), so no slot is inserted.

    public <T> ArrayList<T> insertNativeAds(Context context, ArrayList<T> list, boolean isCategoryList) {
        // Returns a new list holding the same elements, or null for null, so callers may change
        // the result without touching the input.
        return list != null ? new ArrayList<>(list) : null;
    }

    public ArrayList<Playlist> insertPlaylistAds(Context context, ArrayList<Playlist> list) {
        return insertNativeAds(context, list, false);
    }

    public void removeNativeAds(ArrayList<?> list) {
        if (list != null) {
            // removeAll with a singleton null removes every null entry, not only the first.
            list.removeAll(Collections.singleton(null));
        }
    }

    public boolean hasNativeAds(ArrayList<?> list) {
        // True when any ad slot (null entry) is present.
        return list != null && list.contains(null);
    }

    //=================== playlists ===================

    public synchronized ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public synchronized void loadPlaylists() {
        ArrayList<Playlist> list = new ArrayList<>();
        JSONArray array = readArray("playlists.json");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // A missing group_id or image becomes null rather than an empty string.
            Playlist playlist = new Playlist(object.optLong("id"), object.optString("group_id", null),
                    object.optString("image", null), object.optLong("count"), object.optString("name"));
            JSONArray tracks = object.optJSONArray("tracks");
            // The ids are rebuilt alongside the tracks, so trackIds holds the id of each entry in
            // tracks, in the same order.
            for (int j = 0; tracks != null && j < tracks.length(); j++) {
                YTItemObject item = toItem(tracks.optJSONObject(j));
                playlist.getTracks().add(item);
                playlist.getTrackIds().add(item.getId());
            }
            list.add(playlist);
        }
        playlists = list;
    }

    /**
     * Adds without checking the name; hasPlaylist is the case-insensitive check.
     */
    public synchronized void addPlaylist(Playlist playlist) {
        if (playlists == null) {
            loadPlaylists();
        }
        playlists.add(playlist);
        savePlaylists();
    }

    public synchronized void renamePlaylist(Playlist playlist, String name) {
        playlist.setName(name);
        savePlaylists();
    }

    public synchronized void removePlaylist(Playlist playlist) {
        // Does nothing when playlists have not been loaded.
        if (playlists != null) {
            playlists.remove(playlist);
            savePlaylists();
        }
    }

    public synchronized boolean hasPlaylist(String name) {
        if (playlists == null) {
            loadPlaylists();
        }
        for (Playlist playlist : playlists) {
            // Only the query is trimmed: "Rock " matches a stored "rock", but a stored "rock "
            // would not match "rock".
            if (playlist.getName().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * alreadyThere runs when the playlist has the song; otherwise it is added and added runs.
     */
    public void addTrackToPlaylist(YTItemObject song, Playlist playlist, Callback alreadyThere, Callback added) {
        boolean isNew;
        synchronized (this) {
            isNew = !playlist.getTrackIds().contains(song.getId());
            if (isNew) {
                playlist.getTracks().add(song.cloneObject());
                playlist.getTrackIds().add(song.getId());
                savePlaylists();
            }
        }
        Callback callback = isNew ? added : alreadyThere;
        if (callback != null) {
            callback.call();
        }
    }

    public void removeTrackFromPlaylistAsync(final YTItemObject song, final Playlist playlist, final Callback callback) {
        // Runs on the disk executor, so the callback runs on that background thread.
        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (MusicLibrary.this) {
                    // Removes the first track with the id and one matching id entry, keeping both
                    // lists aligned.
                    removeItemById(playlist.getTracks(), song.getId());
                    playlist.getTrackIds().remove(song.getId());
                    savePlaylists();
                }
                if (callback != null) {
                    callback.call();
                }
            }
        });
    }

    //=================== saved searches ===================

    public synchronized ArrayList<Keyword> getSavedKeywords() {
        return savedKeywords;
    }

    /**
     * Stores the query first in the saved searches, dropping an older copy of it.
     */
    public void saveSearchKeyword(String query, Callback callback) {
        synchronized (this) {
            if (savedKeywords == null) {
                loadItems(11);
            }
            removeKeyword(query);
            savedKeywords.add(0, new Keyword(query));
            saveKeywords();
        }
        if (callback != null) {
            callback.call();
        }
    }

    public void deleteKeyword(Keyword keyword, Callback callback) {
        synchronized (this) {
            if (savedKeywords != null) {
                // Keyword has no equals override, so removal is by identity: the argument must be
                // an instance taken from this list.
                savedKeywords.remove(keyword);
                saveKeywords();
            }
        }
        if (callback != null) {
            callback.call();
        }
    }

    private void removeKeyword(String query) {
        // Walks backwards so a removal does not shift the next unchecked entry, and removes every
        // case-insensitive match.
        for (int i = savedKeywords.size() - 1; i >= 0; i--) {
            if (savedKeywords.get(i).getKeyword().equalsIgnoreCase(query)) {
                savedKeywords.remove(i);
            }
        }
    }

    //=================== storage ===================

    private void saveItems(int type) {
        JSONArray array = new JSONArray();
        // The type's list must be loaded; the whole list replaces the file.
        for (YTItemObject item : getItems(type)) {
            array.put(toJson(item));
        }
        write("items_" + type + ".json", array);
    }

    private void savePlaylists() {
        JSONArray array = new JSONArray();
        // If a put fails, the remaining playlists are skipped, and the entries built so far are
        // still written.
        try {
            for (Playlist playlist : playlists) {
                JSONArray tracks = new JSONArray();
                for (YTItemObject item : playlist.getTracks()) {
                    tracks.put(toJson(item));
                }
                array.put(new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
                        .put("group_id", playlist.getGroupId()).put("image", playlist.getImageUrl())
                        .put("count", playlist.getVideoCount()).put("tracks", tracks));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        write("playlists.json", array);
    }

    private void saveKeywords() {
        JSONArray array = new JSONArray();
        for (Keyword keyword : savedKeywords) {
            array.put(keyword.getKeyword());
        }
        write("keywords.json", array);
    }

    private static JSONObject toJson(YTItemObject item) {
        JSONObject object = new JSONObject();
        try {
            // Keys mirror those read back by toItem; the favourite flag is not stored.
            object.put("id", item.getId()).put("title", item.getTitle()).put("author", item.getAuthor())
                    .put("art", item.getArtWorkUrl()).put("duration", item.getDuration())
                    .put("views", item.getViewCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private static YTItemObject toItem(JSONObject object) {
        // Missing keys read as "" or 0 through the opt getters.
        return new YTItemObject(object.optString("id"), object.optString("title"), object.optString("author"),
                object.optString("art"), object.optLong("duration"), object.optLong("views"));
    }

    private JSONArray readArray(String name) {
        File file = new File(context.getFilesDir(), name);
        if (file.exists()) {
            try (FileInputStream input = new FileInputStream(file)) {
                // The whole file is read into memory in one buffer sized from its length.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full.
                while (read < data.length) {
                    read += input.read(data, read, data.length - read);
                }
                return new JSONArray(new String(data, "UTF-8"));
            } catch (IOException | JSONException e) {
                // A corrupt file reads as an empty list, and the next save overwrites it.
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    private void write(String name, JSONArray array) {
        // FileOutputStream truncates the old file. A failed write is only logged, so the in-memory
        // change stays while the file keeps the old data.
        try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), name))) {
            output.write(array.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
