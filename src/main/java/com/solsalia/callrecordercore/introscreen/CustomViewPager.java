/*
 * A ViewPager whose touch paging can be limited by direction: ALL, LEFT, RIGHT or NONE, with NONE
 * as the default until setDirection is called. onInterceptTouchEvent and onTouchEvent both call
 * isSwipeAllowed first and pass the event to ViewPager only when it returns true. For LEFT and
 * RIGHT, the down event stores the start x, and each later move is compared with it.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager{

    private SwipeDirection direction;

    /**
     * Set only on ACTION_DOWN and kept for the whole gesture.
     */
    private float touchStartX;

    public CustomViewPager(Context ct, AttributeSet attrs) {
        super(ct, attrs);
        this.direction = SwipeDirection.NONE;
    }

    public enum SwipeDirection {
        ALL, LEFT, RIGHT, NONE
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if(this.direction == SwipeDirection.ALL) return true;

        if(direction == SwipeDirection.NONE )//disable any swipe
            return false;

        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            return true;
        }

        if(event.getAction()==MotionEvent.ACTION_MOVE) {
            try {
                // Positive means the finger moved right, e.g. a down at 100 and a move at 160 give
                // 60, which RIGHT refuses; LEFT refuses negative distances.
                float distance = (event.getX() - touchStartX);
                if(distance > 0 && direction == SwipeDirection.RIGHT) {
                    return false;
                } else if(distance < 0 && direction == SwipeDirection.LEFT) {
                    return false;
                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        // Up, cancel and permitted moves pass through unchanged.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits, so a refused event never reaches ViewPager.
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    public void setDirection(SwipeDirection direction) {
        this.direction = direction;
    }

}
