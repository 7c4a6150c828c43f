/*
 * Keeps the support LinearLayoutManager's vertical layout but refuses vertical scrolling, so the
 * RecyclerView never scrolls its own rows.
 */
package bf.airtel.airbalance.views;

import android.content.Context;

/**
 * Vertical layout manager for the lists that sit inside the page's scroll view: the list measures
 * to the height of all its rows and leaves scrolling to the page.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        // Because this returns false, RecyclerView ignores vertical drags and flings and leaves
        // them to its parent.
        return false;
    }
}
