/*
 * Implements a RecyclerView that tells an optional ScrollToPositionCallback about each
 * scrollToPosition call. It also catches exceptions thrown during layout and sends them to
 * ExceptionHandler instead of letting them propagate.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brivora.shoto.interfaces.ScrollToPositionCallback;
import com.brivora.shoto.lib.util.ExceptionHandler;

public class BaseRecyclerView extends RecyclerView {

    ScrollToPositionCallback scrollToPositionCallback;

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setScrollToPositionCallback(ScrollToPositionCallback scrollToPositionCallback) {
        this.scrollToPositionCallback = scrollToPositionCallback;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public void scrollToPosition(int position) {
        // The callback runs after the scroll request, with the same position;
        // smoothScrollToPosition is not overridden and does not call it.
        super.scrollToPosition(position);
        if (scrollToPositionCallback != null) {
            scrollToPositionCallback.scrollToPosition(position);
        }
    }

    private void init() {

    }

    public void toggleAnimation(boolean enable) {
        RecyclerView.ItemAnimator animator = getItemAnimator();
        // Only a SimpleItemAnimator, such as the default DefaultItemAnimator, is changed; passing
        // false stops the cross-fade on item change notifications.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(enable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            // Any Exception from layout is reported and swallowed, so that layout pass may end
            // with children left unplaced.
            super.onLayout(changed, l, t, r, b);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

    }
}
