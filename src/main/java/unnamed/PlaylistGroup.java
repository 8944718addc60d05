/*
 * A named remote playlist id with an image and a video count that can be filled in later, plus an
 * optional child list that turns it into a group. RemoteDataLoader.parseGroups builds nested trees
 * of these, and fillGroupDetails updates the mutable image and count.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A remote playlist, or a group of them (its items), as listed by the top charts and mixes.
 */
public class PlaylistGroup {
    private final String name;
    private final String playlistId;
    private String imageUrl;
    private long videoCount;
    private ArrayList<PlaylistGroup> items;

    public PlaylistGroup(String name, String playlistId, String imageUrl, long videoCount) {
        this.name = name;
        this.playlistId = playlistId;
        this.imageUrl = imageUrl;
        this.videoCount = videoCount;
    }

    public String getName() {
        return name;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public ArrayList<PlaylistGroup> getItems() {
        return items;
    }

    public void setItems(ArrayList<PlaylistGroup> items) {
        this.items = items;
    }

    public boolean hasItems() {
        // Null and empty child lists both count as no items, so such an entry is shown as a single
        // playlist with its count.
        return items != null && items.size() > 0;
    }
}
