package com.brivora.shoto.feature.drag;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Drag selection on a RecyclerView: after startDragSelection(position) (from a long press), moving
 * the finger over items reports the range from the start item to the item under the finger, as
 * the ranges that became selected or unselected. Near the top or bottom of the list it scrolls
 * on its own, faster the closer the finger is to the edge.
 */
public class DragTouchListener_1 implements RecyclerView.OnItemTouchListener {

    public interface OnDragSelectListener {
        void onSelectChange(int start, int end, boolean isSelected);
    }

    private static final int HOTSPOT_HEIGHT_DP = 56;
    private static final int MAX_SCROLL_DP = 16;

    private OnDragSelectListener selectListener;
    private RecyclerView recyclerView;
    private AppBarLayout appBarLayout;
    private boolean appBarExpanded = false;
    private int touchRegionTopOffset = 0;
    private int touchRegionBottomOffset = 0;

    private boolean active = false;
    private int start = RecyclerView.NO_POSITION;
    private int end = RecyclerView.NO_POSITION;
    private int lastStart = RecyclerView.NO_POSITION;
    private int lastEnd = RecyclerView.NO_POSITION;
    private int scrollDistance = 0;
    private float lastX;
    private float lastY;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (recyclerView != null && scrollDistance != 0) {
                recyclerView.scrollBy(0, scrollDistance);
                updateSelectedRange(lastX, lastY);
                recyclerView.postOnAnimation(this);
            }
        }
    };

    public DragTouchListener_1 withSelectListener(OnDragSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    /**
     * Moves the top auto-scroll region down by this many pixels.
     */
    public void setTouchRegionTopOffset(int offset) {
        touchRegionTopOffset = offset;
    }

    /**
     * Moves the bottom auto-scroll region by this many pixels (negative: up).
     */
    public void setTouchRegionBottomOffset(int offset) {
        touchRegionBottomOffset = offset;
    }

    /**
     * The app bar above the list: while it is expanded, the list's bottom is pushed off screen by
     * the part of the app bar that can still collapse.
     */
    public void setAppBarLayout(AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
    }

    public void setAppBarExpanded(boolean appBarExpanded) {
        this.appBarExpanded = appBarExpanded;
    }

    public void startDragSelection(int position) {
        active = true;
        start = position;
        end = position;
        lastStart = position;
        lastEnd = position;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active || rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
            return false;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            reset();
            return false;
        }
        recyclerView = rv;
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = e.getX();
                lastY = e.getY();
                updateAutoScroll(rv, lastY);
                if (scrollDistance == 0) {
                    updateSelectedRange(lastX, lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                reset();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void updateAutoScroll(RecyclerView rv, float y) {
        float density = rv.getResources().getDisplayMetrics().density;
        float hotspot = HOTSPOT_HEIGHT_DP * density;
        float maxScroll = MAX_SCROLL_DP * density;
        int hiddenBottom = appBarExpanded && appBarLayout != null
                ? appBarLayout.getTotalScrollRange() + appBarLayout.getTop() : 0;
        float topEnd = touchRegionTopOffset + hotspot;
        float bottomStart = rv.getHeight() + touchRegionBottomOffset - hiddenBottom - hotspot;

        int distance = 0;
        if (y < topEnd) {
            distance = -(int) (maxScroll * Math.min(1f, (topEnd - y) / hotspot));
        } else if (y > bottomStart) {
            distance = (int) (maxScroll * Math.min(1f, (y - bottomStart) / hotspot));
        }
        boolean wasScrolling = scrollDistance != 0;
        scrollDistance = distance;
        if (distance != 0 && !wasScrolling) {
            rv.postOnAnimation(autoScroll);
        } else if (distance == 0 && wasScrolling) {
            rv.removeCallbacks(autoScroll);
        }
    }

    private void updateSelectedRange(float x, float y) {
        View child = recyclerView.findChildViewUnder(x, y);
        if (child == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(child);
        if (position != RecyclerView.NO_POSITION && position != end) {
            end = position;
            notifySelectRangeChange();
        }
    }

    /**
     * Reports only what changed since the last report, e.g. dragging from 5 to 9 and back to 7
     * gives (6, 9, true) then (8, 9, false).
     */
    private void notifySelectRangeChange() {
        if (selectListener == null || start == RecyclerView.NO_POSITION) {
            return;
        }
        int newStart = Math.min(start, end);
        int newEnd = Math.max(start, end);
        if (newStart > lastStart) {
            selectListener.onSelectChange(lastStart, newStart - 1, false);
        } else if (newStart < lastStart) {
            selectListener.onSelectChange(newStart, lastStart - 1, true);
        }
        if (newEnd > lastEnd) {
            selectListener.onSelectChange(lastEnd + 1, newEnd, true);
        } else if (newEnd < lastEnd) {
            selectListener.onSelectChange(newEnd + 1, lastEnd, false);
        }
        lastStart = newStart;
        lastEnd = newEnd;
    }

    private void reset() {
        active = false;
        start = RecyclerView.NO_POSITION;
        end = RecyclerView.NO_POSITION;
        lastStart = RecyclerView.NO_POSITION;
        lastEnd = RecyclerView.NO_POSITION;
        if (recyclerView != null) {
            recyclerView.removeCallbacks(autoScroll);
        }
        scrollDistance = 0;
    }
}
