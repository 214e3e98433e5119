/*
 * A ViewPager whose swipe handling a listener can gate or take over. For each event where
 * overrideHorizontalSwipe returns true, the pager detects swipes itself: it records x on down, and
 * once a move passes the touch slop it calls swipeLeft or swipeRight once and treats the gesture
 * as scrolling until up or cancel, never passing the event to ViewPager. Otherwise, isSwipeAllowed
 * asks the listener about each move by direction and only lets ViewPager act when that is allowed.
 * initialXValue and mIsScrolling are shared by the intercept and touch paths.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    // =============================================================================================
    // Fields
    // =============================================================================================

    private float touchSlop;
    /**
     * X position of the last down event; both swipe paths measure displacement from it.
     */
    private float initialXValue;
    /**
     * True once a custom swipe has fired during the current gesture, so it fires only once per
     * gesture.
     */
    private boolean mIsScrolling;
    private Listener listener;


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public CustomViewPager(Context context) {
        super(context);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }


    // =============================================================================================
    // Methods
    // =============================================================================================

    private boolean handleHorizontalSwipe(MotionEvent ev) {
        // getAction is not masked, so secondary-pointer actions match no case and return false.
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsScrolling = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mIsScrolling) {
                    return true;
                } else {
                    // For example, with a slop of 24px, a down at x=100 and a move to x=130 give
                    // xDiff 30, which calls swipeRight and sets scrolling; later moves in that
                    // gesture just return true.
                    final float xDiff = ev.getX() - initialXValue;
                    if (Math.abs(xDiff) > touchSlop) {
                        if (xDiff > 0.0f) {
                            // The listener is used without a null check here because this method
                            // is only reached after the callers confirm it is set.
                            listener.swipeRight();
                        } else if (xDiff < 0.0f) {
                            listener.swipeLeft();
                        }
                        mIsScrolling = true;
                        return true;
                    } else {
                        return false;
                    }
                }

            case MotionEvent.ACTION_DOWN:
                initialXValue = ev.getX();
                return false;
        }

        return false;
    }

    private boolean isSwipeAllowed(MotionEvent ev) {
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // The down position is recorded here too, so directional checks work even when the
            // override path is inactive.
            initialXValue = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float diffX = ev.getX() - initialXValue;
            // Direction comes from total displacement since the down; zero displacement counts as
            // not left.
            boolean swipingLeft = diffX < 0;
            if (listener != null) {
                return listener.isSwipeAllowed(swipingLeft);
            }
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(listener != null && listener.overrideHorizontalSwipe(ev)) {
            return handleHorizontalSwipe(ev);
        }

        // Returning false keeps the pager from stealing the gesture, so child views continue to
        // receive it.
        return isSwipeAllowed(ev) ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In override mode the pager consumes every event itself and never hands it to ViewPager.
        // Moves are passed to the swipe handler, since they may never reach interception.
        if(listener != null && listener.overrideHorizontalSwipe(ev)) {
            int action = ev.getAction();
            handleHorizontalSwipe(ev);

            switch(action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mIsScrolling = false;
                    break;
            }

            return true;
        }

        // When the listener disallows a move, ViewPager never sees it and so cannot page in that
        // direction.
        return isSwipeAllowed(ev) ? super.onTouchEvent(ev) : false;
    }


    // =============================================================================================
    // Properties
    // =============================================================================================

    public void setListener(Listener val) {
        listener = val;
    }


    // =============================================================================================
    // Listener
    // =============================================================================================

    public interface Listener {
        boolean isSwipeAllowed(boolean swipingLeft);
        boolean overrideHorizontalSwipe(MotionEvent ev);
        void swipeLeft();
        void swipeRight();
    }
}
