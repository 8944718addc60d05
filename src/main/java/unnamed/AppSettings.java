/*
 * Lazy singleton holding the playback state that the screens and the floating player service
 * share. The song and queue methods are synchronized on the instance, so queue edits and track
 * moves don't interleave; the flag getters and setters are not synchronized. Queue items are
 * matched by id throughout. currentIndex finds the current song in the queue, and getNextTrack and
 * getPreviousTrack change the current song through moveTo.
 */
package unnamed;

import android.content.Context;

import com.ypyproductions.youtubeapi.view.DBYoutubeView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;
import java.util.Random;

/**
 * The player's state shared by every screen and the float service: the current song, the queue,
 * the player view and its modes.
 */
public class AppSettings {
    private static AppSettings instance;
    private Context context;
    private YTItemObject currentSong;
    private ArrayList<YTItemObject> queue;
    private YTItemObject pendingPlaylistItem;
    private DBYoutubeView youtubeView;
    private boolean preparing;
    private boolean playerActive;
    private boolean controlHidden;
    /**
     * 5 while save mode is on, 1 once it is left, 0 after a stop.
     */
    private int state;
    /**
     * Where the floating player shows: 1 as a thumbnail, 2 in the player sheet, 3 full screen,
     * 4 pivoted to the bottom under the mini bar.
     */
    private int showMode;
    private final Random random = new Random();

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton holds no activity. Before init,
        // isPremium and isAdsRemoved return false.
        this.context = context.getApplicationContext();
    }

    public boolean isPremium() {
        return context != null && PlayerPreferences.isPremium(context);
    }

    public boolean isAdsRemoved() {
        // Premium counts as ads removed.
        return isPremium() || (context != null && PlayerPreferences.isAdsRemoved(context));
    }

    public synchronized YTItemObject getCurrentSong() {
        return currentSong;
    }

    public synchronized void setCurrentSong(YTItemObject song) {
        this.currentSong = song;
    }

    public synchronized boolean isCurrentSong(String id) {
        return currentSong != null && currentSong.getId().equals(id);
    }

    public synchronized ArrayList<YTItemObject> getQueue() {
        return queue;
    }

    public synchronized void setQueue(ArrayList<YTItemObject> queue) {
        this.queue = queue;
    }

    public synchronized YTItemObject findInQueue(String id) {
        if (queue != null) {
            for (YTItemObject item : queue) {
                if (item.getId().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Not synchronized, but only called from synchronized methods. Returns -1 when there is no
     * queue, no current song, or the current song is not queued.
     */
    private int currentIndex() {
        if (queue == null || currentSong == null) {
            return -1;
        }
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getId().equals(currentSong.getId())) {
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean isNextInQueue(String id) {
        int next = currentIndex() + 1;
        // next > 0 rules out a current song that is not queued. Example: with queue [a, b, c] and
        // b current, next is 2, so only c's id matches.
        return queue != null && next > 0 && next < queue.size() && queue.get(next).getId().equals(id);
    }

    /**
     * Appends the song unless it is queued already.
     */
    public synchronized boolean addToQueue(YTItemObject song) {
        // Duplicates are judged by id, not by object identity.
        if (findInQueue(song.getId()) != null) {
            return false;
        }
        if (queue == null) {
            queue = new ArrayList<>();
        }
        queue.add(song);
        return true;
    }

    /**
     * Moves or inserts the song right after the current one. False when it is there already or is
     * the current song.
     */
    public synchronized boolean insertNext(YTItemObject song) {
        if (isNextInQueue(song.getId()) || isCurrentSong(song.getId())) {
            return false;
        }
        if (queue == null) {
            queue = new ArrayList<>();
        }
        // Removing the song first shifts the indexes, so the insert position is computed after
        // removal. Example: with [a, b, c, d] and a current, inserting d gives [a, b, c], then d
        // goes in at 1 for [a, d, b, c]. If the current song is not queued, the song goes to index
        // 0.
        YTItemObject queued = findInQueue(song.getId());
        if (queued != null) {
            queue.remove(queued);
        }
        queue.add(currentIndex() + 1, song);
        return true;
    }

    /**
     * The song after the current one (a random other one with shuffle), wrapping at the end; it
     * becomes the current song. Null with an empty queue.
     */
    public synchronized YTItemObject getNextTrack(Context context) {
        // moveTo treats a step of -2 as shuffle.
        return moveTo(PlaybackSettings.isShuffle(context) ? -2 : 1);
    }

    public synchronized YTItemObject getPreviousTrack(Context context) {
        // Under shuffle, previous picks a random song just as next does.
        return moveTo(PlaybackSettings.isShuffle(context) ? -2 : -1);
    }

    private YTItemObject moveTo(int step) {
        if (queue == null || queue.size() == 0) {
            return null;
        }
        int size = queue.size();
        int index = currentIndex();
        int next;
        // Shuffle adds 1 to size-1 to the index, so it never lands on the current song again.
        // Example: size 4, index 2 and nextInt giving 1 yield (2 + 1 + 1) % 4 = 0. A current song
        // that is not queued counts as index 0.
        if (step == -2 && size > 1) {
            next = (Math.max(index, 0) + 1 + random.nextInt(size - 1)) % size;
        } else {
            // The double modulo wraps negative indexes: index 0, step -1 and size 3 give 2.
            // Shuffle with a single song, and step 1 with an unqueued current song, both land on
            // 0.
            next = ((index + (step == -2 ? 1 : step)) % size + size) % size;
        }
        // The chosen song also becomes the current song.
        currentSong = queue.get(next);
        return currentSong;
    }

    public YTItemObject getPendingPlaylistItem() {
        return pendingPlaylistItem;
    }

    public void setPendingPlaylistItem(YTItemObject item) {
        this.pendingPlaylistItem = item;
    }

    public DBYoutubeView getYoutubeView() {
        return youtubeView;
    }

    public void setYoutubeView(DBYoutubeView youtubeView) {
        this.youtubeView = youtubeView;
    }

    public boolean isPlaying() {
        // Player state 1 counts as playing; with no view, nothing is playing.
        return youtubeView != null && youtubeView.getState() == 1;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public boolean isPlayerActive() {
        return playerActive;
    }

    public void setPlayerActive(boolean playerActive) {
        this.playerActive = playerActive;
    }

    public boolean isControlHidden() {
        return controlHidden;
    }

    public void setControlHidden(boolean controlHidden) {
        this.controlHidden = controlHidden;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getShowMode() {
        return showMode;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }
}
