/*
 * BottomSheetBehavior that ignores user input. It neither intercepts nor handles touches, declines
 * nested scrolls and flings, and leaves the pre-scroll and stop-scroll callbacks empty. The sheet
 * can therefore be moved only from code, for example by setting its state. The two constructors
 * mirror the superclass so the behavior can be created in code or from layout attributes.
 */
package com.brivora.shoto.interfaces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LockedBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public LockedBottomSheetBehavior() {
        super();
    }

    public LockedBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false means the behavior never takes over a touch stream, so touches go to the
        // sheet's children and never start a drag.
        return false;
    }

    @Override public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final V child,
                                                 final View directTargetChild, final View target,
                                                 final int nestedScrollAxes) {
        // Declining at the start means CoordinatorLayout sends this behavior no later nested
        // scroll or fling calls for that gesture.
        return false;
    }

    /**
     * The empty body leaves consumed untouched, so the scrolling child keeps its full dx and dy.
     */
    @Override public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final V child,
                                            final View target, final int dx, final int dy,
                                            final int[] consumed) {

    }

    @Override public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout, final V child,
                                             final View target) {

    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target,
                                    float velocityX, float velocityY) {
        // Returning false lets the scrolling child fling on its own instead of the sheet taking
        // the fling.
        return false;
    }
}
