/*
 * Adds the same selection behavior, built on the thin-bordered avatar: a 15 dp check icon at the
 * top-right corner, with the inherited border shown only while the avatar is selected. Taps on the
 * icon go through the icon's listener, and so do taps on the whole view after
 * enableToggleListener. That listener reaches toggleCallback first and setBorder second.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

public class ToggleAvatarIconViewBordered extends AvatarIconViewThinBordered {
    ToggleImageView toggler;
    /**
     * May stay null; toggles then only change the border.
     */
    ToggleImageCallback toggleCallback;

    public ToggleAvatarIconViewBordered(Context context){
        super(context);
    }

    public ToggleAvatarIconViewBordered(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ToggleAvatarIconViewBordered(Context context, AvatarIconView.size s) {
        super(context, s);
    }

    @Override
    protected void init(Context context, AttributeSet attr, AvatarIconView.size s) {
        super.init(context, attr, s);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle_white);
        addView(toggler);
        moveToggleToRightTopCorner();
        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean state) {
                if(toggleCallback != null){
                    toggleCallback.onToggle(state);
                }

                setBorder(state);
            }
        });

        // The icon overhangs the corner by 2 dp, so children must be allowed to draw past the
        // bounds.
        setClipChildren(false);

        resetElement();
    }

    /**
     * Overrides the parent reset so the border is hidden as well, leaving the avatar unselected.
     */
    @Override
    public void resetElement() {
        reset();
        setBorder(false);
    }

    /**
     * Lets a tap anywhere on the avatar toggle it, not only a tap on the icon.
     */
    public void enableToggleListener(){
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggler.toggle();
            }
        });
    }

    protected void setBorder(boolean state){
        if(state) border.setVisibility(View.VISIBLE);
        else border.setVisibility(View.GONE);
    }

    public void setOnToggleClickListener(ToggleImageCallback listener){
        this.toggleCallback = listener;
    }

    /**
     * The icon's silent setter does not fire the listener, so the border is updated here directly.
     */
    public void setInitialState(boolean state){
        toggler.setInitialState(state);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner(){
        // Gives the icon a fixed 15 dp square instead of wrapping its drawable. The -2 dp margins
        // below push it past the top and right edges.
        int size = Util.dpToPx(15);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);

        int offset = Util.dpToPx(-2);
        params.rightMargin = offset;
        params.topMargin = offset;
        toggler.setLayoutParams(params);
    }

    /**
     * Fires the icon listener, so toggleCallback and the border both follow the given state.
     */
    public void setToggleFalse(boolean toSet){
        toggler.setToggle(toSet);
    }

    public void hideToggle(){
        toggler.setVisibility(GONE);
    }

    public void showToggle(){
        toggler.setVisibility(VISIBLE);
    }

    public void toggle(){
        toggler.toggle();
    }
}
