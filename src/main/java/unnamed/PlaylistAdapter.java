/*
 * Lays out a playlist list under a fixed header view: position 0 is the header and position p
 * shows items[p - 1]. View type -1 is the header, 2 is a placeholder for a null entry and 0 is a
 * playlist row. Rows store their playlist as the tag of the row and of its more button. The single
 * onClick reads that tag to call the listener.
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
 * The header, then a row per playlist (name, song count, more button). A null entry is an
 * empty native-ad slot.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final Context context;
    private final ArrayList<Playlist> items;
    private final View header;
    private final Typeface boldFont;
    private final Typeface regularFont;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Playlist playlist);

        void onMenuClick(View view, Playlist playlist);
    }

    public PlaylistAdapter(Context context, ArrayList<Playlist> items, View header, Typeface boldFont, Typeface regularFont) {
        this.context = context;
        this.items = items;
        this.header = header;
        this.boldFont = boldFont;
        this.regularFont = regularFont;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, so an empty list still shows it.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with items [A, null], position 0 gives -1, position 1 gives 0 (A) and position
        // 2 gives 2.
        return position == 0 ? -1 : items.get(position - 1) == null ? 2 : 0;
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            return HomeAdapter.RowHolder.wrap(header, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (viewType == 2) {
            // A bare view stands in for the null entry; onBindViewHolder returns early for it, so
            // it is never filled.
            return HomeAdapter.RowHolder.wrap(new View(context), 0);
        }
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_playlist);
        holder.title.setTypeface(boldFont);
        holder.info.setTypeface(regularFont);
        holder.itemView.setOnClickListener(this);
        holder.more.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        if (getItemViewType(position) != 0) {
            return;
        }
        Playlist playlist = items.get(position - 1);
        holder.title.setText(playlist.getName());
        holder.info.setText(HomeAdapter.RowHolder.count(context,
                playlist.isReadOnly() ? playlist.getVideoCount() : playlist.getTracks().size()));
        holder.itemView.setTag(playlist);
        holder.more.setTag(playlist);
    }

    @Override
    public void onClick(View v) {
        Playlist playlist = (Playlist) v.getTag();
        // The more button is told apart by its id; any other click came from the row itself.
        if (v.getId() == R.id.btn_row_more) {
            listener.onMenuClick(v, playlist);
        } else {
            listener.onItemClick(playlist);
        }
    }
}
