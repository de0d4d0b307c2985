/*
 * Extends ViewPager with a lock that stops it from intercepting or handling touches, so it does
 * not page while locked. When unlocked, an IllegalArgumentException thrown while intercepting is
 * printed and treated as not intercepting.
 */
package gf.zalvodor.starhome.ClassView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {
    private boolean locked;

    public HackyViewPager(Context context) {
        super(context);
        locked = false;
    }
    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        locked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, both touch methods return false, so this pager consumes no gestures and
        // cannot be swiped.
        if (!locked) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }

    public void setLocked(boolean isLocked) {
        locked = isLocked;
    }
}
