/*
 * Grid layout manager subclass that forwards each of its three constructors to the matching
 * library constructor unchanged. It adds no behavior of its own, so it lays out exactly like the
 * library grid.
 */
package com.brivora.shoto.views.layoutManagers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class BaseGridlayoutManager extends GridLayoutManager {
    public BaseGridlayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BaseGridlayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public BaseGridlayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
