/*
 * Binds song items to rows, with a placeholder view for each null entry that onBindViewHolder
 * skips. Each row's three clickable views (row, favourite, more) share this adapter as listener
 * and find their item through the tag set on bind, and onClick tells them apart by view id. The
 * favourite toggle updates the item and MusicLibrary before notifying the listener, so the
 * listener sees the new state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.R;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

/**
 * Song rows: artwork, title, author and duration, a favourite toggle and a more button. The current
 * song's title is in the accent colour. A null entry is an empty native-ad slot.
 */
public class TrackListAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final Context context;
    private final ArrayList<YTItemObject> items;
    private final Typeface boldFont;
    private final Typeface regularFont;
    private OnTrackListener listener;

    public interface OnTrackListener {
        void onItemClick(YTItemObject item);

        void onFavoriteChanged(YTItemObject item, boolean isFavorite);

        void onMenuClick(View view, YTItemObject item);
    }

    public TrackListAdapter(Context context, ArrayList<YTItemObject> items, Typeface boldFont, Typeface regularFont) {
        this.context = context;
        this.items = items;
        this.boldFont = boldFont;
        this.regularFont = regularFont;
    }

    public void setOnTrackListener(OnTrackListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks a null slot; every other position is a normal row of type 0.
        return items.get(position) == null ? 2 : 0;
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return HomeAdapter.RowHolder.wrap(new View(context), 0);
        }
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_track);
        holder.title.setTypeface(boldFont);
        holder.info.setTypeface(regularFont);
        holder.itemView.setOnClickListener(this);
        holder.favorite.setOnClickListener(this);
        holder.more.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        YTItemObject item = items.get(position);
        if (item == null) {
            return;
        }
        // Titles are parsed as HTML, so entities such as &amp; show as their characters.
        holder.title.setText(Html.fromHtml(item.getTitle()));
        // The colour is chosen on each bind from AppSettings.isCurrentSong, so a change of current
        // song shows only after the rows are rebound.
        holder.title.setTextColor(ContextCompat.getColor(context, AppSettings.getInstance().isCurrentSong(item.getId())
                ? R.color.colorAccent : R.color.white_text));
        // The duration is multiplied by 1000 because formatTime takes milliseconds; for example
        // 245 becomes 245000 ms and shows as 04:05.
        holder.info.setText(item.getAuthor() + " • " + TimeUtils.formatTime(item.getDuration() * 1000));
        holder.favorite.setText(item.isFavorites() ? R.string.icon_heart : R.string.icon_heart_outline);
        HomeAdapter.RowHolder.load(context, holder.image, item.getArtWorkUrl());
        holder.itemView.setTag(item);
        holder.favorite.setTag(item);
        holder.more.setTag(item);
    }

    @Override
    public void onClick(View v) {
        YTItemObject item = (YTItemObject) v.getTag();
        if (v.getId() == R.id.btn_row_favorite) {
            // The new state is the inverse of the item's own flag, not of the icon, so the item
            // object decides.
            boolean favorite = !item.isFavorites();
            item.setFavorites(favorite);
            // The favourites list is stored here; the listeners only spread the change.
            if (favorite) {
                MusicLibrary.getInstance().addItem(1, item, null);
            } else {
                MusicLibrary.getInstance().removeFavorite(item, null);
            }
            ((TextView) v).setText(favorite ? R.string.icon_heart : R.string.icon_heart_outline);
            listener.onFavoriteChanged(item, favorite);
        } else if (v.getId() == R.id.btn_row_more) {
            listener.onMenuClick(v, item);
        } else {
            listener.onItemClick(item);
        }
    }
}
