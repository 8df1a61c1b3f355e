/*
 * Implements a loading overlay built in code: a vertical LinearLayout with a LoadingSpinner above
 * a centred "please wait" text. startLoading and stopLoading switch the spinner animation and this
 * view's visibility together. The background starts white, and changeBackground takes a color
 * resource id.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.LoadingSpinner;
import com.brivora.shoto.views.textViews.BaseTextView;

public class BaseLoadingScreen extends RelativeLayout {

    LoadingSpinner spinner;
    BaseTextView message;

    public BaseLoadingScreen(Context context) {
        super(context);
        init(context);
    }

    /**
     * init has already set white, so col replaces that background.
     */
    public BaseLoadingScreen(Context context, int col) {
        super(context);
        init(context);
        changeBackground(col);
    }

    public BaseLoadingScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseLoadingScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        changeBackground(R.color.white);

        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(mainParams);

        spinner = new LoadingSpinner(context);
        layout.addView(spinner);

        message = new BaseTextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Util.getColor(R.color.gray_onboarding));
        message.setTextSize(14);
        // Pads by 10dp on the left, top and right and by 0 at the bottom, separating the text from
        // the spinner above it.
        message.setPadding(Util.dpToPx(10), Util.dpToPx(10), Util.dpToPx(10), 0);
        message.setTypeFace(context, 0);
        message.setText(Util.getString(R.string.please_wait));

        layout.addView(message);

        addView(layout);
    }

    /**
     * col is resolved through Util.getColor, in the same way as R.color.white in init, so a
     * resource id is passed rather than a color int.
     */
    public void changeBackground(int col) {
        setBackgroundColor(Util.getColor(col));
    }

    public void setMessage(String messageText) {
        // Makes the message visible as well as setting the text, so a hidden message shows again.
        message.setVisibility(VISIBLE);
        message.setText(messageText);
    }

    /**
     * Hides the whole overlay, not only the spinner.
     */
    public void stopLoading() {
        spinner.stopLoading();
        setVisibility(GONE);
    }

    public void startLoading() {
        spinner.startLoading();
        setVisibility(VISIBLE);
    }

    /**
     * Sets RelativeLayout params that fill both directions, which fits a RelativeLayout parent.
     */
    public void setRelativeParams() {
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(mainParams);
    }
}
