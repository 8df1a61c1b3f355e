/*
 * Pull-to-refresh container whose touch dispatch can be switched. When enableForceTouch is true it
 * uses PtrFrameLayout's own dispatch; when false it takes the library's dispatchTouchEventSupper
 * path instead.
 */
package com.brivora.shoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class ShotoPullToRefreshLayout extends PtrFrameLayout {
    /**
     * Defaults to true, so the pull-to-refresh dispatch is on until setEnableForceTouch(false) is
     * called.
     */
    boolean enableForceTouch = true;
    public ShotoPullToRefreshLayout(Context context) {
        super(context);
    }

    public ShotoPullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShotoPullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // With the flag off, touches skip the pull handling in dispatchTouchEvent and go through
        // the library's plain dispatch method.
        if (!enableForceTouch) {
            return super.dispatchTouchEventSupper(e);
        } else {
            return super.dispatchTouchEvent(e);
        }
    }

    @Override
    public boolean dispatchTouchEventSupper(MotionEvent e) {
        return super.dispatchTouchEventSupper(e);
    }

    public void setEnableForceTouch(boolean enableForceTouch) {
        this.enableForceTouch = enableForceTouch;
    }

    public boolean isEnableForceTouch() {
        return enableForceTouch;
    }
}
