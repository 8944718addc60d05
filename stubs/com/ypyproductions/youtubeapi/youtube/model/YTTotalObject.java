// Stand-in for the YouTube helper library's result page model (not served by any registry):
// one page of items, its next-page token and whether the request succeeded.
package com.ypyproductions.youtubeapi.youtube.model;

import java.util.ArrayList;

public class YTTotalObject {
    private final boolean resultOk;
    private final String nextPageToken;
    private final ArrayList<YTItemObject> listItemObjects;

    public YTTotalObject(boolean resultOk, String nextPageToken, ArrayList<YTItemObject> listItemObjects) {
        this.resultOk = resultOk;
        this.nextPageToken = nextPageToken;
        this.listItemObjects = listItemObjects;
    }

    public boolean isResultOk() {
        return resultOk;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public ArrayList<YTItemObject> getListItemObjects() {
        return listItemObjects;
    }
}
