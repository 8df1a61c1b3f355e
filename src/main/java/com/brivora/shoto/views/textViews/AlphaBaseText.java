/*
 * A text view that dims to 60% alpha while pressed. It also has activate and deactivate helpers
 * that switch enabled and clickable state and set alpha unless enableAlpha is false. Every
 * constructor runs init. init clears the background unless the layout sets android:background,
 * then installs the touch listener. That listener also asks an optional scroll callback to stop
 * intercepting touches while a press lasts.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivora.shoto.interfaces.ScrollViewTouchEventCallback;
import com.brivora.shoto.lib.util.SupportUtil;

public class AlphaBaseText extends BaseTextView {
    public AlphaBaseText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AlphaBaseText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AlphaBaseText(Context context) {
        super(context);
        init(null);
    }

    ScrollViewTouchEventCallback scrollViewTouchEventCallback;
    /**
     * When false, activate and deactivate change only the enabled and clickable state and leave
     * alpha alone.
     */
    boolean enableAlpha = true;

    public void init(AttributeSet attrs) {
        // Skips all setup in the layout editor preview.
        if (isInEditMode()) return;
        Boolean hasBackground = true;
        // hasBackground stays true when the XML gives no android:background. Only then is the
        // background cleared, so a background set in the layout is kept.
        if (attrs != null && attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") != null) {
            hasBackground = false;
        }

        if (hasBackground) {
            SupportUtil.setBackground(this, null);
        }
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event asks the enclosing scroll view not to intercept. Only
                // ACTION_UP or ACTION_CANCEL releases that request.
                if (scrollViewTouchEventCallback != null)
                    scrollViewTouchEventCallback.requestDisallowInterceptTouchEvent(true);

                if (event.getAction()== MotionEvent.ACTION_DOWN) {
                    v.setAlpha(.6f);
                } else if (event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);

                    if (scrollViewTouchEventCallback != null)
                        scrollViewTouchEventCallback.requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * With the listener gone, presses no longer dim the view and the scroll callback gets no
     * requests.
     */
    public void removeTouchListener(){
        this.setOnTouchListener(null);
    }

    public void setScrollViewTouchEventCallback(ScrollViewTouchEventCallback scrollViewTouchEventCallback) {
        this.scrollViewTouchEventCallback = scrollViewTouchEventCallback;
    }

    public void deactivate() {
        deactivate(.5f);
    }

    public void enableAlpha(boolean set){
        this.enableAlpha = set;
    }

    /**
     * Example: deactivate() disables the view and sets alpha to 0.5. With enableAlpha false, alpha
     * stays as it was.
     */
    public void deactivate(float alpha) {
        this.setEnabled(false);
        this.setClickable(false);
        if(enableAlpha){
            this.setAlpha(alpha);
        }
    }

    public void activate() {
        activate(1);
    }

    public void activate(float alpha) {
        this.setEnabled(true);
        this.setClickable(true);
        if(enableAlpha) {
            this.setAlpha(alpha);
        }
    }
}
