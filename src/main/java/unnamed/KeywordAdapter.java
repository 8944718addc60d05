/*
 * Lists saved searches under an optional header view at position 0. Click listeners are attached
 * once per holder in onCreateViewHolder, while each bind only updates the keyword tags on the row
 * and its delete button. onClick tells the two apart by view id, then passes the tagged keyword to
 * the listener.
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
 * Saved search keywords, each with a delete button, under an optional header.
 */
public class KeywordAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final ArrayList<Keyword> items;
    private final View header;
    private final Typeface typeface;
    private OnKeywordListener listener;

    public interface OnKeywordListener {
        void onKeywordClick(Keyword keyword);

        void onKeywordDelete(Keyword keyword);
    }

    public KeywordAdapter(Context context, ArrayList<Keyword> items, Typeface typeface) {
        this(context, items, null, typeface);
    }

    public KeywordAdapter(Context context, ArrayList<Keyword> items, View header, Typeface typeface) {
        this.items = items;
        this.header = header;
        this.typeface = typeface;
    }

    public void setOnKeywordListener(OnKeywordListener listener) {
        this.listener = listener;
    }

    private int offset() {
        return header != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the header row (-1) differs; every keyword row uses one layout.
        return position < offset() ? -1 : 0;
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            // The header gets no listener, so tapping it does nothing.
            return HomeAdapter.RowHolder.wrap(header, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_keyword);
        // Listeners and typeface are set here, once per holder; recycled rows keep them, and only
        // the tags change on bind.
        holder.title.setTypeface(typeface);
        holder.itemView.setOnClickListener(this);
        holder.more.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        if (position < offset()) {
            return;
        }
        Keyword keyword = items.get(position - offset());
        holder.title.setText(keyword.getKeyword());
        holder.itemView.setTag(keyword);
        // Both views carry the keyword because either one can be the clicked view in onClick.
        holder.more.setTag(keyword);
    }

    @Override
    public void onClick(View v) {
        Keyword keyword = (Keyword) v.getTag();
        // The "more" button is the delete control; any other click on the row counts as selecting
        // the keyword.
        if (v.getId() == R.id.btn_row_more) {
            listener.onKeywordDelete(keyword);
        } else {
            listener.onKeywordClick(keyword);
        }
    }
}
