/*
 * Implements a RelativeLayout that opens an OnboardingDialog of the given type 3 seconds after
 * enableOnBoarding is called. The dialog is not shown if any touch passed through this layout's
 * onInterceptTouchEvent before then.
 */
package com.brivora.shoto.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.dialogs.contextual.OnboardingDialog;

public class BaseRelativeLayout extends RelativeLayout {
    /**
     * Never set back to false, so after one touch every later enableOnBoarding call also shows
     * nothing.
     */
    boolean isTouchedBeforeTimer = false;
    final long TIMER = 3000L;

    public BaseRelativeLayout(Context context) {
        super(context);
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enableOnBoarding(final int type) {
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog needs a live Activity, so it is skipped for other contexts or for an
                // activity that is finishing.
                if (!isTouchedBeforeTimer && getContext() instanceof Activity && !((Activity)getContext()).isFinishing()) {
                    new OnboardingDialog(getContext(), type).slideUp();
                }
            }
        }, TIMER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Set for any touch that reaches the intercept step, whichever child ends up handling it.
        isTouchedBeforeTimer = true;
        return super.onInterceptTouchEvent(ev);
    }
}
