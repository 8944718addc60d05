/*
 * Shows ThemeObject entries as square cells sized by the caller. Each cell loads the theme's image
 * and shows a check view when its id matches PlayerPreferences.getTheme. The click listener is set
 * once at creation and reads the bound theme back from the tag.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * Square theme cells; the saved theme carries a check mark.
 */
public class ThemeAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final Context context;
    private final ArrayList<ThemeObject> items;
    private final int itemWidth;
    private OnThemeClickListener listener;

    public interface OnThemeClickListener {
        void onClick(ThemeObject theme);
    }

    public ThemeAdapter(Context context, ArrayList<ThemeObject> items, int itemWidth) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
    }

    public void setOnThemeClickListener(OnThemeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_theme);
        holder.itemView.getLayoutParams().width = itemWidth;
        // Height is given the same value as width, which makes the cell square whatever the layout
        // file says.
        holder.itemView.getLayoutParams().height = itemWidth;
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        ThemeObject theme = items.get(position);
        HomeAdapter.RowHolder.load(context, holder.image, theme.getImageUrl());
        // The stored theme is read on every bind, so after a new theme is saved the list must be
        // rebound (for example with notifyDataSetChanged) for the mark to move.
        holder.check.setVisibility(theme.getId().equals(PlayerPreferences.getTheme(context)) ? View.VISIBLE : View.GONE);
        holder.itemView.setTag(theme);
    }

    @Override
    public void onClick(View v) {
        listener.onClick((ThemeObject) v.getTag());
    }
}
