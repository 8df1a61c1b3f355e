// Stand-in for RecyclerViewPager (com.lsjwzh.widget.recyclerviewpager), which no registry serves.
// An androidx RecyclerView that moves one page per fling and settles with the nearest page centred.
// When a SnapHelper is attached, the helper does the paging instead.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewPager extends RecyclerView {

    public RecyclerViewPager(Context context) {
        super(context);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The adapter position of the child nearest the centre, or NO_POSITION when there is none. */
    public int getCurrentPosition() {
        View child = centreChild();
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }

    private boolean horizontal() {
        return getLayoutManager() != null && getLayoutManager().canScrollHorizontally();
    }

    /** How far the child's centre lies from this view's centre, along the scroll axis. */
    private int offsetFromCentre(View child) {
        return horizontal() ? (child.getLeft() + child.getRight() - getWidth()) / 2
                : (child.getTop() + child.getBottom() - getHeight()) / 2;
    }

    private View centreChild() {
        View best = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (best == null || Math.abs(offsetFromCentre(child)) < Math.abs(offsetFromCentre(best))) best = child;
        }
        return best;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        int position = getCurrentPosition();
        if (getOnFlingListener() != null || getAdapter() == null || position == NO_POSITION) {
            return super.fling(velocityX, velocityY);
        }
        int velocity = horizontal() ? velocityX : velocityY;
        int target = position + Integer.signum(velocity);
        smoothScrollToPosition(Math.max(0, Math.min(target, getAdapter().getItemCount() - 1)));
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getOnFlingListener() != null) return;
        View child = centreChild();
        if (child == null) return;
        int offset = offsetFromCentre(child);
        // At either end the list may not move further; asking then would repeat for ever.
        if (horizontal() && canScrollHorizontally(Integer.signum(offset))) smoothScrollBy(offset, 0);
        else if (!horizontal() && canScrollVertically(Integer.signum(offset))) smoothScrollBy(0, offset);
    }
}
