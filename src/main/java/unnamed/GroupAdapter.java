/*
 * Binds a list of PlaylistGroup items to cell holders built by HomeAdapter.RowHolder. The list is
 * used as passed, so changes made to it elsewhere show only after a notify call. Each bound cell
 * stores its group in the view's tag and uses this adapter as its click listener. onClick
 * therefore forwards whichever group the recycled view shows at that moment.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * Grid cells of remote playlists or channels: image, name and video count.
 */
public class GroupAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final Context context;
    private final ArrayList<PlaylistGroup> items;
    private final Typeface typeface;
    /**
     * 0 until setPaletteColor is called, which means the plain text colour is used.
     */
    private int nameColor;
    private OnGroupClickListener listener;

    public interface OnGroupClickListener {
        void onClick(PlaylistGroup group);
    }

    public GroupAdapter(Context context, ArrayList<PlaylistGroup> items, Typeface typeface) {
        this.context = context;
        this.items = items;
        this.typeface = typeface;
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    /**
     * Tints the names with a light shade of the background's palette colour, readable over the
     * darkened background; 0 keeps the plain text colour.
     */
    public void setPaletteColor(int color) {
        this.nameColor = color;
        // Rebinds every cell so the new colour reaches the visible rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_cell);
        // The typeface is set once per holder rather than on every bind.
        holder.title.setTypeface(typeface);
        holder.info.setTypeface(typeface);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        PlaylistGroup group = items.get(position);
        holder.title.setText(group.getName());
        // Blends 60% toward white: pure blue 0xFF0000FF becomes 0xFF9999FF.
        holder.title.setTextColor(nameColor != 0 ? ColorUtils.blendARGB(nameColor, Color.WHITE, 0.6f) : ContextCompat.getColor(context, R.color.white_text));
        // Search results carry no count (0): nothing is shown rather than "0 videos".
        holder.info.setText(group.getVideoCount() > 0 ? HomeAdapter.RowHolder.count(context, group.getVideoCount()) : "");
        HomeAdapter.RowHolder.load(context, holder.image, group.getImageUrl());
        holder.itemView.setTag(group);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A listener must be set before any cell can be clicked. The group comes from the tag set
        // in onBindViewHolder.
        listener.onClick((PlaylistGroup) v.getTag());
    }
}
