/*
 * Implements a ListView that lets several scroll listeners coexist. It installs one internal
 * OnScrollListener on the superclass, and its setOnScrollListener override appends to a list
 * instead of replacing that listener. addFooter appends an empty 100dp spacer, and the
 * PausableList pause and resume hooks do nothing here.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivora.shoto.interfaces.PausableList;
import com.brivora.shoto.lib.Util;

import java.util.ArrayList;
import java.util.List;

public class BaseListView extends ListView implements PausableList {

    /**
     * Given in dp; initBaseListView scales it by screen density, so a density of 2.0 gives 100 px.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 50;
    List<AbsListView.OnScrollListener> scrollListeners;

    private Context mContext;
    private int mMaxYOverscrollDistance;

    public BaseListView(Context context) {
        super(context);
        mContext = context;
        initBaseListView();
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBaseListView();
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBaseListView();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    public void addFooter() {
        LinearLayout footer_layout = new LinearLayout(mContext);

        footer_layout.setOrientation(LinearLayout.HORIZONTAL);
        // Full width with a fixed 100dp height, giving empty space at the bottom; each call adds
        // one more spacer.
        footer_layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPx(100)));
        addFooterView(footer_layout);
    }

    private void initBaseListView() {
        final float density = mContext.getResources().getDisplayMetrics().density;
        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);

        // super is called directly because this class's own setOnScrollListener only appends to
        // the list.
        scrollListeners = new ArrayList<>();

        // Fan out scroll events to every registered listener
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for(AbsListView.OnScrollListener listener: scrollListeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                for(AbsListView.OnScrollListener listener: scrollListeners) {
                    listener.onScroll(absListView, i, i1, i2);
                }
            }
        });
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Listeners are called in the order they were added; a listener added twice is called
        // twice, and none can be removed.
        scrollListeners.add(l);
    }
}
