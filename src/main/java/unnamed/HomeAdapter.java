/*
 * Feeds a RecyclerView with a flat list of playlist groups, where a group that hasItems is drawn
 * as a bold title row and any other group as a cell with count and image. An optional header view
 * takes position 0, and every other position is shifted down by that offset. Each bound row
 * carries its group as the view tag, and the single adapter-wide click handler reads it back and
 * passes it to the listener. RowHolder is the shared holder and helper set reused by
 * KeywordAdapter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * The home list: an optional header, then each group's title row followed by its child cells.
 * View types: -1 header, 1 group title (both full rows in the caller's grid), 0 child cell.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final Context context;
    private final ArrayList<PlaylistGroup> items;
    private final View header;
    private final Typeface boldFont;
    private final Typeface regularFont;
    /**
     * Colour of the title rows: the accent colour until setPaletteColor replaces it.
     */
    private int titleColor;
    /**
     * onClick calls this without a null check, so it must be set before any row can be clicked.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(PlaylistGroup group);
    }

    public HomeAdapter(Context context, ArrayList<PlaylistGroup> items, Typeface boldFont, Typeface regularFont) {
        this(context, items, null, boldFont, regularFont);
    }

    public HomeAdapter(Context context, ArrayList<PlaylistGroup> items, View header, Typeface boldFont, Typeface regularFont) {
        this.context = context;
        this.items = items;
        this.header = header;
        this.boldFont = boldFont;
        this.regularFont = regularFont;
        this.titleColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a light shade of the current background's palette colour for the group titles, so they
     * stay readable over that background.
     */
    public void setPaletteColor(int color) {
        // Mixes 60% white into the colour; black (0xFF000000) becomes about 0xFF999999, since 0.6
        // × 255 ≈ 153. notifyDataSetChanged rebinds rows already on screen, which would otherwise
        // keep the old colour.
        this.titleColor = ColorUtils.blendARGB(color, Color.WHITE, 0.6f);
        notifyDataSetChanged();
    }

    private int offset() {
        // The header, when present, occupies position 0, so list positions are shifted by one.
        return header != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < offset()) {
            return -1;
        }
        // With a header, position 3 reads items[2]; a group with items is a title row (1),
        // otherwise a cell (0).
        return items.get(position - offset()).hasItems() ? 1 : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            // The header view is wrapped as-is rather than inflated, so it can live in one row
            // holder only.
            return RowHolder.wrap(header, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return RowHolder.inflate(parent, viewType == 1 ? R.layout.item_row_title : R.layout.item_row_cell);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        if (position < offset()) {
            // The header row has no data to bind and no tag, so it never reaches onClick.
            return;
        }
        PlaylistGroup group = items.get(position - offset());
        holder.title.setText(group.getName());
        // Title rows get only their title styled; info and image are set only on cells, because
        // title layouts may lack those views.
        if (group.hasItems()) {
            holder.title.setTypeface(boldFont);
            holder.title.setTextColor(titleColor);
        } else {
            holder.title.setTypeface(regularFont);
            holder.info.setTypeface(regularFont);
            holder.info.setText(RowHolder.count(context, group.getVideoCount()));
            RowHolder.load(context, holder.image, group.getImageUrl());
        }
        // onClick recovers the group from this tag, so tag and listener are reset on every bind of
        // a recycled row.
        holder.itemView.setTag(group);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onClick((PlaylistGroup) v.getTag());
    }

    /**
     * The views of a row, shared by the adapters of this package; those its layout lacks stay null.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView info;
        final TextView favorite;
        final View more;
        final View check;

        RowHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img_row);
            title = view.findViewById(R.id.tv_row_title);
            info = view.findViewById(R.id.tv_row_info);
            favorite = view.findViewById(R.id.btn_row_favorite);
            more = view.findViewById(R.id.btn_row_more);
            check = view.findViewById(R.id.tv_row_check);
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
         */
        static RowHolder inflate(ViewGroup parent, int layout) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        /**
         * A full-width row around a given view: a list header, or an empty (0 px) native-ad slot.
         */
        static RowHolder wrap(View view, int height) {
            // RecyclerView.LayoutParams are set so the list accepts the view at full width with
            // the given height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new RowHolder(view);
        }

        static String count(Context context, long count) {
            // A count of exactly 1 picks the singular string; 0 and every other count use the
            // plural one.
            return context.getString(count == 1 ? R.string.format_number_video : R.string.format_number_videos,
                    String.valueOf(count));
        }

        static void load(Context context, ImageView image, String url) {
            // The placeholder shows while the URL loads and stays if it fails.
            Glide.with(context).load(url).placeholder(R.drawable.ic_rect_music_default).into(image);
        }
    }
}
