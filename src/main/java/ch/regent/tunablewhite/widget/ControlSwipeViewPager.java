package ch.regent.tunablewhite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be limited: all allows both directions, left only going back to the
 * previous page, none no swiping at all.
 */
public class ControlSwipeViewPager extends ViewPager {

    public enum SwipeDirection { all, left, none }

    /**
     * Starts at all, so a pager that is never set behaves as a plain ViewPager.
     */
    private SwipeDirection mDirection = SwipeDirection.all;
    private float mInitialX;

    public ControlSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A refused event never reaches the base class, so the pager neither drags nor starts
        // intercepting.
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (mDirection == SwipeDirection.all) {
            return true;
        }
        if (mDirection == SwipeDirection.none) {
            return false;
        }
        // In left mode the down always passes and sets the start point that later moves are
        // measured from.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialX = event.getX();
            return true;
        }
        // A finger moving right brings in the previous page; moving left would bring in the next.
        return event.getAction() != MotionEvent.ACTION_MOVE || event.getX() - mInitialX > 0;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        mDirection = direction;
    }
}
