/*
 * Switches off both touch paths of ViewPager, so only calls from code can change the page.
 */
package bf.airtel.airbalance.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager the user can't swipe: pages change only through setCurrentItem.
 */
public class TouchlessViewPager extends ViewPager {

    public TouchlessViewPager(Context context) {
        super(context);
    }

    public TouchlessViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting means the pager never takes a gesture away from its children to treat
        // it as a swipe.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reporting every event as unhandled means the pager never starts a drag, and the touch
        // goes back up to the parent.
        return false;
    }
}
