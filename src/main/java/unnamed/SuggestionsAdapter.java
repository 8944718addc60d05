/*
 * Inflates the suggestion row layout and sets its text from the current cursor row's "text"
 * column. CursorAdapter moves the cursor to each position before calling bindView.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.songfinder.R;

import java.util.ArrayList;

/**
 * Search suggestions of the SearchView: one text row per cursor row ("text" column). The list is
 * the one the cursor was built from.
 */
public class SuggestionsAdapter extends CursorAdapter {

    public SuggestionsAdapter(Context context, Cursor cursor, ArrayList<String> suggestions) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so the row gets the parent's layout params without being added to
        // the parent here.
        return LayoutInflater.from(context).inflate(R.layout.item_row_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("text")));
    }
}
