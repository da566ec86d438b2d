/*
 * Shows the list's fast-scroll thumb only while a fling carries the list well away from where the
 * finger left it, and hides it again once the list has rested for hideDelay milliseconds. Scroll
 * callbacks from the list update scrollState, firstVisible and lastScrollTime, and hiding is done
 * by a runnable posted on the list itself.
 */
package torvitix.common;

import android.widget.AbsListView;

public class FastScrollController implements AbsListView.OnScrollListener {
    private int hideDelay = 1000;
    private AbsListView listView;
    private long lastScrollTime = System.currentTimeMillis();
    private int scrollState = -1;
    private int firstVisible = -1;

    /**
     * Reposts itself while scrolling keeps refreshing lastScrollTime, so the thumb disappears only
     * after a full quiet period; it then resets firstVisible to the current row.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastScrollTime >= hideDelay) {
                listView.setFastScrollEnabled(false);
                firstVisible = listView.getFirstVisiblePosition();
            }
            else {
                listView.postDelayed(hideRunnable, hideDelay);
            }
        }
    };

    public FastScrollController(AbsListView listView, int hideDelay) {
        this.hideDelay = hideDelay;
        this.listView = listView;
        // Replaces any scroll listener already set on the list.
        listView.setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastScrollTime = System.currentTimeMillis();
        // During a drag the reference row follows the finger, so the distance check below trips
        // only once a fling moves at least 5 rows past the last dragged position: for example, a
        // lift at row 10 and a fling that reaches row 15.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            firstVisible = firstVisibleItem;
        }
        if ((scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) &&
                Math.abs(firstVisibleItem - firstVisible) >= 5 &&
                !listView.isFastScrollEnabled())
            listView.setFastScrollEnabled(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)
            lastScrollTime = System.currentTimeMillis();
        else if (scrollState == SCROLL_STATE_IDLE && listView.isFastScrollEnabled()) {
            listView.postDelayed(hideRunnable, hideDelay);
        }
    }
}
