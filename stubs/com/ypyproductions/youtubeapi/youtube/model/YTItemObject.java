// Stand-in for the YouTube helper library's video item model (not served by any registry):
// one video with the fields the app reads and writes.
package com.ypyproductions.youtubeapi.youtube.model;

public class YTItemObject {
    private String id;
    private String title;
    private String author;
    private String artWorkUrl;
    private long duration;
    private long viewCount;
    private String lyrics;
    private boolean favorites;

    public YTItemObject(String id, String title, String author, String artWorkUrl, long duration, long viewCount) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.artWorkUrl = artWorkUrl;
        this.duration = duration;
        this.viewCount = viewCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getArtWorkUrl() {
        return artWorkUrl;
    }

    public long getDuration() {
        return duration;
    }

    public long getViewCount() {
        return viewCount;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public boolean isFavorites() {
        return favorites;
    }

    public void setFavorites(boolean favorites) {
        this.favorites = favorites;
    }

    public YTItemObject cloneObject() {
        YTItemObject copy = new YTItemObject(id, title, author, artWorkUrl, duration, viewCount);
        copy.lyrics = lyrics;
        copy.favorites = favorites;
        return copy;
    }
}
