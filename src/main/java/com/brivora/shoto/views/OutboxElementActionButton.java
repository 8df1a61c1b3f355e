/*
 * Sizes and restyles the inherited alphaBaseButton for an outbox row. init fixes its size at 80 by
 * 35 dp after the parent's init has run. Each setup method then swaps the background, text colour,
 * text size and title icon to one of four looks. setupForAction and setupForText set no label, so
 * callers follow them with setButtonText.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class OutboxElementActionButton extends AnyOtherFriendActionButton {

    public OutboxElementActionButton(Context context) {
        super(context);
    }

    public OutboxElementActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /**
     * The cast requires the button's params to be RelativeLayout.LayoutParams. When the button has
     * none yet, fresh wrap-content params are created so the fixed size can still be applied.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) alphaBaseButton.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        layoutParams.width = Util.dpToPx(80);
        layoutParams.height = Util.dpToPx(35);

        // Setting the params back is needed for a newly created object, and it also makes the
        // button lay out again at the new size.
        alphaBaseButton.setLayoutParams(layoutParams);

    }

    @Override
    public void setupRemind() {
        alphaBaseButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        alphaBaseButton.setTextColor(Util.getColor(R.color.white));
        alphaBaseButton.setTextSize(13);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.remind).toUpperCase());
    }

    /**
     * Unlike setupRemind, this outlined look also calls enableDone(false).
     */
    public void setupShare2() {
        alphaBaseButton.setBackgroundResource(R.drawable.blue_border_rounded);
        alphaBaseButton.setTextColor(Util.getColor(R.color.app_blue));
        alphaBaseButton.setTextSize(13);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.share).toUpperCase());
        enableDone(false);
    }

    /**
     * Keeps whatever label was set before and changes only the look, so a label must come from
     * setButtonText.
     */
    public void setupForAction() {
        alphaBaseButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        alphaBaseButton.setTextColor(Util.getColor(R.color.white));
        alphaBaseButton.setTextSize(12);
        alphaBaseButton.setTypeFace(Typeface.BOLD);
        setTitleIcon(0);
        enableDone(false);
    }

    public void setupForText() {
        alphaBaseButton.setBackgroundColor(Util.getColor(R.color.transparent));
        alphaBaseButton.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
        alphaBaseButton.setTextSize(12);
        alphaBaseButton.setTypeFace(Typeface.BOLD);
        setTitleIcon(0);
        enableDone(false);
    }

    public void setButtonText(String text){
        alphaBaseButton.setText(text);
    }
}
