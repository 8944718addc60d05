/*
 * Pager adapter over a caller-built list of header fragments; it adds nothing of its own and
 * passes the fragment manager and list straight to FragmentListPagerAdapter.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sybelia.songfinder.abtractclass.fragment.FragmentListPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the home header, one fragment per top track.
 */
public class HeaderPagerAdapter extends FragmentListPagerAdapter {
    public HeaderPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm, fragments);
    }
}
