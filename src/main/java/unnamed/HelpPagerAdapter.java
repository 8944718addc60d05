/*
 * Builds each help page on demand from a list of HelpItem. The pager calls instantiateItem to
 * inflate a page, fill it in the two given typefaces and attach it, and destroyItem to detach it
 * again. The page view itself is the key object the pager holds, which is why isViewFromObject
 * compares by identity.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * Pages of the help screen: each shows an item's title and info.
 */
public class HelpPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<HelpItem> items;
    private final Typeface titleFont;
    private final Typeface infoFont;

    public HelpPagerAdapter(Context context, ArrayList<HelpItem> items, Typeface titleFont, Typeface infoFont) {
        this.context = context;
        this.items = items;
        this.titleFont = titleFont;
        this.infoFont = infoFont;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so a view belongs to a key only when
        // they are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching (false) so the page is added exactly once, by the explicit
        // addView below.
        View page = LayoutInflater.from(context).inflate(R.layout.item_help_page, container, false);
        HelpItem item = items.get(position);
        TextView title = page.findViewById(R.id.tv_help_title);
        title.setTypeface(titleFont);
        title.setText(item.getTitle());
        TextView info = page.findViewById(R.id.tv_help_info);
        info.setTypeface(infoFont);
        info.setText(item.getInfo());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view returned by instantiateItem, so it can be cast back and removed
        // directly.
        container.removeView((View) object);
    }
}
