// Stand-in for ChipsLayoutManager's IChildGravityResolver: the gravity of one chip inside its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {

    int getItemGravity(int position);
}
