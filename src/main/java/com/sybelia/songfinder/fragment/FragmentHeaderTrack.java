/*
 * Draws one header page from the shared search results held by the activity's playlist manager.
 * initViews reads the item at the "index" argument, loads its artwork and sets its title and
 * singer. The page keeps no list of its own; both the display and the tap read the manager's
 * results.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.songfinder.DBFragmentActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

import unnamed.ImageLoader;

/**
 * One page of the home header pager: the top video at "index" in the library's search results.
 * A tap plays it with those results as the queue.
 */
public class FragmentHeaderTrack extends DBFragment {
    public static final String TAG = FragmentHeaderTrack.class.getSimpleName();

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_header_track_page, container, false);
    }

    @Override
    public void initViews() {
        final DBFragmentActivity activity = (DBFragmentActivity) getActivity();
        ArrayList<YTItemObject> tracks = activity.playlistManager.getSearchResults();
        int index = getArguments().getInt("index");
        // The arguments must be set, and a missing "index" reads as 0. Missing results, or an
        // index past the end, leave the layout unfilled and without a click listener. Example:
        // index 5 with 5 results returns here.
        if (tracks == null || index >= tracks.size()) {
            return;
        }
        final YTItemObject item = tracks.get(index);
        ImageLoader.load(activity, (ImageView) rootView.findViewById(R.id.img_track), item.getArtWorkUrl(),
                null, R.drawable.bg_default);
        TextView tvSong = rootView.findViewById(R.id.tv_song);
        tvSong.setTypeface(activity.boldFont);
        tvSong.setText(item.getTitle());
        TextView tvSinger = rootView.findViewById(R.id.tv_singer);
        tvSinger.setTypeface(activity.regularFont);
        tvSinger.setText(item.getAuthor());
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The results are read again at tap time, so if they changed after the page was
                // drawn, the queue differs from the list this item came from.
                activity.playSongs(item, activity.playlistManager.getSearchResults());
            }
        });
    }
}
