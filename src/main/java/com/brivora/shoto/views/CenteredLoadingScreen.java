/*
 * Builds a white loading screen with a spinner above a gray please-wait caption, stacked in one
 * column centered on both axes. It overrides init from BaseLoadingScreen and fills the spinner and
 * message fields declared there. No constructor here calls init; each only passes its arguments on
 * to a BaseLoadingScreen constructor.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.LoadingSpinner;
import com.brivora.shoto.views.textViews.BaseTextView;

public class CenteredLoadingScreen extends BaseLoadingScreen {
    public CenteredLoadingScreen(Context context) {
        super(context);
    }

    public CenteredLoadingScreen(Context context, int spinnerColor) {
        super(context);
    }

    public CenteredLoadingScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredLoadingScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        // In the layout editor the screen is left empty.
        if(isInEditMode())return;

        changeBackground(R.color.white);

        // The column wraps its content and is centered both horizontally and vertically in this
        // screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);



        spinner = new LoadingSpinner(context);
        linearLayout.addView(spinner);

        message = new BaseTextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Util.getColor(R.color.gray_onboarding));
        message.setTextSize(14);
        // 10dp on left, top and right with none at the bottom, which separates the caption from
        // the spinner above it.
        message.setPadding(Util.dpToPx(10), Util.dpToPx(10),Util.dpToPx(10),0);
        message.setTypeFace(context,0);
        message.setText(Util.getString(R.string.please_wait));
        linearLayout.addView(message);

        addView(linearLayout);

    }
}
