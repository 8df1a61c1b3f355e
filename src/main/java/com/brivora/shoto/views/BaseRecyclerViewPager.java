/*
 * Implements a RecyclerViewPager that follows the horizontal direction of a drag by watching the
 * touch events passed to onInterceptTouchEvent. On ACTION_UP it stores the last direction in a
 * SwipeDirection, and getDirection exposes the same value. setForceLeaveTouch skips the tracking
 * for one event.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.brivora.shoto.lib.eventbus.events.recyclerView.SwipeDirection;

public class BaseRecyclerViewPager extends RecyclerViewPager {

    SwipeDirection swipeDirection;

    float prevX = 0;
    float currX = 0;

    /**
     * Starts at -1; each move sets 1 when x grew and 0 otherwise, including when x did not change.
     */
    int direction = -1;

    boolean mForceLeaveTouch = false;

    public BaseRecyclerViewPager(Context context) {
        super(context);
        initVars();
    }

    public BaseRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVars();
    }

    public BaseRecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVars();
    }

    protected void initVars() {
        swipeDirection = new SwipeDirection(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // One-shot flag: exactly one event skips tracking, then the flag clears itself.
        if (mForceLeaveTouch) {
            mForceLeaveTouch = false;
            return super.onInterceptTouchEvent(ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            prevX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            currX = ev.getX();
            // For example, prevX 100 and currX 120 give 1, while currX 100 gives 0.
            if (currX > prevX) {
                direction = 1;
            } else {
                direction = 0;
            }
            // Compares consecutive move events, so the direction reflects the last step, not the
            // whole drag.
            prevX = currX;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // direction is not reset afterwards and keeps its value until the next move.
            swipeDirection.setDirection(direction);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setForceLeaveTouch(boolean forceLeaveTouch) {
        mForceLeaveTouch = forceLeaveTouch;
    }

    public int getDirection() {
        return direction;
    }
}
