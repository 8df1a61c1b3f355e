/*
 * Provides a list footer that shows a bouncing logo, a message or both, centred in one vertical
 * container, and can swap that content for a sunset footer. init builds the container with the
 * message hidden, and returns early in the layout editor. The start and message methods only
 * switch which child is visible and whether the logo animates, while stopLoading hides the whole
 * footer. setUpSunSetFooter replaces every child with a single footer instance that later calls
 * reuse.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.footer.SunSetFooterView;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class LoadMoreView extends BaseLoadingScreen {

public LoadMoreView(Context context, int position) {
        super(context);
        }

    public LoadMoreView(Context context) {
        super(context);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    BouncingLogoView bounceLogo;
    SunSetFooterView sunSetFooterView;
    /**
     * Counts layout passes modulo two; it is reset to 0 on every second pass.
     */
    int layoutCount = 0;

    /**
     * In edit mode nothing is added and bounceLogo stays null, so the methods below must not be
     * called there. message is the inherited field, replaced here by a new centred gray text view.
     */
    protected void init(final Context context) {
        // Don't draw if in edit mode
        if (isInEditMode()) return;

        changeBackground(R.color.transparent);

        // Centring the container in the parent keeps the logo and text together in the middle of
        // the footer.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        //container to keep bouncing logo and text together
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(layoutParams);

        bounceLogo = new BouncingLogoView(context);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpToPx(60));

        bounceLogo.setLayoutParams(logoParams);
        container.addView(bounceLogo);

        message = new BaseTextView(context);

        message.setGravity(Gravity.CENTER);
        message.setTextColor(Util.getColor(R.color.gray_onboarding));
        message.setTextSize(16);
        message.setPadding(Util.dpToPx(10), Util.dpToPx(10),Util.dpToPx(10), 0);
        message.setTypeFace(context, Typeface.NORMAL);

        container.addView(message);

        message.setVisibility(GONE);

        addView(container);
    }

    /**
     * Shows both the logo and the message at 16 sp, undoing the smaller size that
     * setUpToDateMessage uses.
     */
    public void startLoadingWithMessage(String message) {
        this.message.setVisibility(VISIBLE);
        bounceLogo.setVisibility(VISIBLE);
        this.message.setTextSize(16);
        this.message.setText(message);
        this.bounceLogo.startLoading();
    }

    /**
     * Shrinks the text to 14 sp and goes through setMessage, which hides the logo.
     */
    public void setUpToDateMessage() {
        this.message.setTextSize(14);
        setMessage(Util.getString(R.string.shoto_feed_message_all_loaded));
    }

    /**
     * Also removes the logo container, so later message and loading calls change views that are no
     * longer attached. The footer sits 50 dp below the top and is stored, so a second call re-adds
     * the same instance.
     */
    public void setUpSunSetFooter(RecyclerView recyclerView) {
        removeAllViews();
        sunSetFooterView = getSunSetFooterView(recyclerView);
        RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        frame.setMargins(0,Util.dpToPx(50),0,0);
        sunSetFooterView.setLayoutParams(frame);
        addView(sunSetFooterView);
    }

    public void setMessage(String message) {
        this.message.setVisibility(VISIBLE);
        bounceLogo.setVisibility(GONE);
        this.message.setText(message);
    }

    /**
     * Only changes the children; after stopLoading the footer itself stays hidden until a caller
     * makes it visible again.
     */
    public void startLoading() {
        this.message.setVisibility(GONE);
        bounceLogo.setVisibility(VISIBLE);
        bounceLogo.startLoading();
    }

    /**
     * Hides the whole view, not just the logo, then stops the logo animation.
     */
    public void stopLoading() {
        this.setVisibility(GONE);
        bounceLogo.stopLoading();
    }

    /**
     * Returns the stored footer when one exists; otherwise it builds a new one without storing it,
     * which setUpSunSetFooter does.
     */
    public SunSetFooterView getSunSetFooterView(RecyclerView recyclerView) {
        if(sunSetFooterView != null)
            return sunSetFooterView;
        SunSetFooterView local = new SunSetFooterView(getContext()){
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                }
        };
        return local;
    }

    @Override
    public void setY(float y) {
        super.setY(y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutCount++;
        if(layoutCount %2 ==0){
            layoutCount = 0;
        }

    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns null until setUpSunSetFooter has run.
     */
    public SunSetFooterView getSunSetFooterView() {
        return sunSetFooterView;
    }
}
