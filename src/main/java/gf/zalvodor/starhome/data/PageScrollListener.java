/*
 * Converts RecyclerView scroll callbacks into three events for paging screens. The direction comes
 * from the sign of dy, and the end is detected by asking whether the list can still scroll down.
 * Subclasses supply the three handlers.
 */
package gf.zalvodor.starhome.data;

import android.support.v7.widget.RecyclerView;

/**
 * Reports the direction of each scroll of a list, and onScrollEnd once the list has reached its
 * end (it cannot scroll further down), where the next page is loaded.
 */
public abstract class PageScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onScrollDown();

    public abstract void onScrollUp();

    public abstract void onScrollEnd();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            onScrollDown();
            if (!recyclerView.canScrollVertically(1)) {
                onScrollEnd();
            }
        } else if (dy < 0) {
            onScrollUp();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Also fires when the list settles at its end, or when it is too short to scroll.
        // onScrollEnd can therefore repeat for the same end, and a page loader sees duplicates.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
            onScrollEnd();
        }
    }
}
