/*
 * A vertical, centred tab for filter bars that shows a label and a count and dims itself when
 * inactive. The constructors call init, which registers the tab with the default EventBus and
 * inflates getLayout(). The two constructors that receive attributes then copy the android:text
 * resource into the label. A touch listener lightens the tab while it is pressed unless it is
 * dimmed, and it shares the dimmed flag that dimOut, activate and deactivate set. setAlphas
 * replaces the three alpha levels.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FilterTabView extends LinearLayout {

    /**
     * Read by the touch listener: while true, presses leave the alpha at the dimmed level.
     */
    Boolean dimmed = false;
    float ALPHA_DIMMED = 0.6f;
    float ALPHA_TOUCH = 0.7f;
    float ALPHA_NORMAL = 1f;


    public FilterTabView(Context context) {
        super(context);
        init(context, null);
    }

    public FilterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        // Runs after init so that the label view already exists when setText is called.
        getText(attrs);
    }

    public FilterTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        getText(attrs);
    }

    BaseTextView filter, filterCount;

    private void getText(AttributeSet attrs) {

        // Returns 0 when android:text is absent or is not a resource reference, so a literal text
        // value is ignored here.
        int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (textId != 0) {
            String text = Util.getString(textId);
            if (text != null)
                setText(text);
        }
    }

    public void setTextColor(int color) {
        filterCount.setTextColor(color);
        filter.setTextColor(color);
    }

    public void setText(String text) {
        filter.setText(text);
    }

    public void setCount(String text) {
        filterCount.setText(text);
    }


    /**
     * Sets the alpha at once and records the state for the touch listener; with the default
     * levels, true gives 0.6 and false gives 1.
     */
    public void dimOut(Boolean dimmed) {
        if (dimmed)
            setAlpha(ALPHA_DIMMED);
        else
            setAlpha(ALPHA_NORMAL);

        this.dimmed = dimmed;
    }

    /**
     * Only stores the values; the current alpha stays as it is until the next dimOut or touch.
     */
    public void setAlphas(float alphaNormal, float alphaDimmed, float alphaTouch) {
        ALPHA_NORMAL = alphaNormal;
        ALPHA_DIMMED = alphaDimmed;
        ALPHA_TOUCH = alphaTouch;
    }

    public Boolean isDimmed() {
        return dimmed;
    }

    public void activate() {
        dimOut(false);
        setEnabled(true);
    }

    public void deactivate() {
        dimOut(true);
        disable();
    }

    public void disable() {
        setEnabled(false);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Replaces the whole background with a new solid-colour drawable instead of changing the
        // existing one.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        SupportUtil.setBackground(this, shape);
    }

    protected void init(Context context, AttributeSet attrs) {
        EventBus.getDefault().register(this);
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(getLayout(), this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        filter = findViewById(R.id.filter);
        filterCount = findViewById(R.id.filterCount);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!dimmed) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(ALPHA_TOUCH);
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(ALPHA_NORMAL);
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal touch and
                // click handling still runs.
                return false;
            }
        });

    }

    protected int getLayout() {
        return R.layout.filter_tab_view;
    }
}
