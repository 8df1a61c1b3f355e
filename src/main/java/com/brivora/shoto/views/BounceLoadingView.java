/*
 * Implements a LinearLayout that inflates a text view and a BouncingLogoView from getLayout(). It
 * centres them vertically with 10dp padding on a transparent background. startLoading and
 * stopLoading show or hide this view in step with the logo animation, and subclasses can override
 * getLayout and resetElement.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class BounceLoadingView extends LinearLayout {

    BaseTextView bounceLoadingText;
    BouncingLogoView bounceLogoView;

    public BounceLoadingView(Context context) {
        super(context);
        init(context);
    }

    public BounceLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attached to this view, so the findViewById calls below search the inflated children.
        layoutInflater.inflate(getLayout(), this, true);

        bounceLoadingText = (BaseTextView) findViewById(R.id.bounceLoadingText);
        bounceLogoView = (BouncingLogoView) findViewById(R.id.bounceLogoView);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Util.getColor(R.color.transparent));

        int padding = Util.dpToPx(10);
        setPadding(padding, padding, padding, padding);

        // Runs from the constructor, so an override sees subclass fields that are not yet
        // initialised.
        resetElement();
    }

    public Boolean resetElement() {
        // Does nothing but return true; a hook that subclasses can replace.
        return true;
    }

    protected int getLayout() {
        return R.layout.view_bounce_loading;
    }

    public void setText(String text) {
        bounceLoadingText.setText(text);
    }

    public void startLoading() {
        bounceLogoView.startLoading();
        setVisibility(VISIBLE);
    }

    public void stopLoading() {
        bounceLogoView.stopLoading();
        setVisibility(GONE);
    }
}
