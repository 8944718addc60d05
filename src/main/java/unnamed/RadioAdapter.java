/*
 * Binds PlaylistGroup entries to cells of a caller-given width, each loading its image through
 * RowHolder.load. Each bound cell carries its group as its tag, and the shared onClick hands that
 * group to the listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * Mix cells of a given width: image, name and, for a playlist, its video count.
 */
public class RadioAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final Context context;
    private final ArrayList<PlaylistGroup> items;
    private final Typeface boldFont;
    private final int cellWidth;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(PlaylistGroup group);
    }

    public RadioAdapter(Context context, ArrayList<PlaylistGroup> items, Typeface boldFont, int cellWidth) {
        this.context = context;
        this.items = items;
        this.boldFont = boldFont;
        this.cellWidth = cellWidth;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_cell);
        // The width is set on the inflated layout params before the holder is returned, so every
        // cell gets the caller's width whatever the layout file says.
        holder.itemView.getLayoutParams().width = cellWidth;
        holder.title.setTypeface(boldFont);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        PlaylistGroup group = items.get(position);
        holder.title.setText(group.getName());
        // Groups with children show no count, since they are not a single playlist; the empty
        // string also clears text left over in a recycled holder.
        holder.info.setText(group.hasItems() ? "" : HomeAdapter.RowHolder.count(context, group.getVideoCount()));
        HomeAdapter.RowHolder.load(context, holder.image, group.getImageUrl());
        holder.itemView.setTag(group);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onClick((PlaylistGroup) v.getTag());
    }
}
