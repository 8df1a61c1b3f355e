/*
 * A SmoothRefreshLayout whose touch dispatch reports any exception thrown while handling an event
 * instead of letting it propagate.
 */
package com.brivora.shoto.views.refreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brivora.shoto.lib.util.ExceptionHandler;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

public class ShotoSmoothRefreshLayout  extends SmoothRefreshLayout {

    public ShotoSmoothRefreshLayout(Context context) {
        super(context);
    }

    public ShotoSmoothRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShotoSmoothRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
            // Returning false tells the caller the failed event was not consumed.
            return false;
        }
    }
}
