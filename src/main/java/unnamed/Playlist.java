/*
 * Holds a user playlist's id, its editable name and its songs in two forms, as item objects and as
 * id strings, each in a list that the setters replace wholesale. The remote-group fields are fixed
 * at construction. A non-empty group id makes isReadOnly true, and getGroup rebuilds a
 * PlaylistGroup from these fields so the playlist can be opened like any remote one.
 */
package unnamed;

import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

/**
 * A playlist of the user's. One made from a remote group keeps the group's playlist id, image and
 * count; its songs are the group's, so it is read-only here.
 */
public class Playlist {
    private final long id;
    private String name;
    private final String groupId;
    private final String imageUrl;
    private final long videoCount;
    private ArrayList<YTItemObject> tracks;
    private ArrayList<String> trackIds;

    public Playlist(long id, String name) {
        // A local playlist: no group id, image or count, so it is editable and its size comes from
        // its tracks.
        this(id, null, null, 0, name);
    }

    public Playlist(long id, String groupId, String imageUrl, long videoCount, String name) {
        this.id = id;
        this.groupId = groupId;
        this.imageUrl = imageUrl;
        this.videoCount = videoCount;
        this.name = name;
        this.tracks = new ArrayList<>();
        this.trackIds = new ArrayList<>();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public PlaylistGroup getGroup() {
        // Builds a new object on each call, with the playlist's current name and no child items.
        return new PlaylistGroup(name, groupId, imageUrl, videoCount);
    }

    public boolean isReadOnly() {
        return groupId != null && groupId.length() > 0;
    }

    public ArrayList<YTItemObject> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<YTItemObject> tracks) {
        this.tracks = tracks;
    }

    public ArrayList<String> getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(ArrayList<String> trackIds) {
        this.trackIds = trackIds;
    }
}
