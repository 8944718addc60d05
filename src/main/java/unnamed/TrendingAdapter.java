/*
 * Shows each trending term as a chip whose title view is the click target. The clicked term is
 * read back from the view's text rather than from a tag, so the listener gets exactly the
 * displayed string.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * Trending search terms as chips.
 */
public class TrendingAdapter extends RecyclerView.Adapter<HomeAdapter.RowHolder> implements View.OnClickListener {
    private final ArrayList<String> items;
    private final Typeface typeface;
    private OnTrendingListener listener;

    public interface OnTrendingListener {
        void onTrendingClick(String item);
    }

    public TrendingAdapter(Context context, ArrayList<String> items, Typeface typeface) {
        this.items = items;
        this.typeface = typeface;
    }

    public void setOnTrendingListener(OnTrendingListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HomeAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HomeAdapter.RowHolder holder = HomeAdapter.RowHolder.inflate(parent, R.layout.item_row_chip);
        holder.title.setTypeface(typeface);
        // The listener is attached to the title view, not to itemView, so only taps on the chip's
        // text count and onClick can cast the view to TextView.
        holder.title.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.RowHolder holder, int position) {
        holder.title.setText(items.get(position));
    }

    @Override
    public void onClick(View v) {
        listener.onTrendingClick(((TextView) v).getText().toString());
    }
}
