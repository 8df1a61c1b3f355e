/*
 * Makes an avatar selectable, with a check icon at its top-right corner and a border ring that
 * shows while the avatar is selected. A tap on the icon runs the icon's toggle, and so does a tap
 * on the whole avatar once enableToggleListener has been called. The icon's listener forwards the
 * new state to the registered ToggleImageCallback and then shows or hides the border.
 * setInitialState and setInitialStateDrag set the icon without firing that listener, so they
 * update the border themselves.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

public class ToggleAvatarIconView extends AvatarIconView {
    ImageView border;
    ToggleImageView toggler;
    /**
     * Outside listener; while it is null, a toggle only changes the border.
     */
    ToggleImageCallback toggleCallback;

    public ToggleAvatarIconView(Context context){
        super(context);
    }

    public ToggleAvatarIconView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ToggleAvatarIconView(Context context, AvatarIconView.size s) {
        super(context, s);
    }

    @Override
    protected void init(Context context, AttributeSet attr, AvatarIconView.size s) {
        super.init(context, attr, s);

        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.selected_avatar_border);
        border = new ImageView(context);
        border.setImageDrawable(gradientDrawable);
        // The border is as wide and as tall as the current avatar size and is centered, so it
        // rings the avatar exactly.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(currentSize.value(), currentSize.value());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        border.setLayoutParams(params);
        addView(border);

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

                // Runs after the outside listener, so that listener sees the border in its old
                // state.
                setBorder(state);
            }
        });

        // The icon's negative margins push it past the top-right edge, so children must be allowed
        // to draw outside this view's bounds.
        setClipChildren(false);

        // Starts unselected, with the border hidden.
        resetElement();
    }

    public void resetElement() {
        reset();
        setBorder(false);
    }

    @Override
    public void setSize(AvatarIconView.size s) {
        // Keeps the border matched to the new size. border is still null until init has created
        // it, and the null check skips the update then.
        super.setSize(s);
        if(border != null){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(currentSize.value(), currentSize.value());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            border.setLayoutParams(params);
        }
    }

    public void enableToggleListener(){
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggler.toggle();
            }
        });
    }

    public void setBorder(boolean state){
        if(state) border.setVisibility(View.VISIBLE);
        else border.setVisibility(View.GONE);
    }

    public void setOnToggleClickListener(ToggleImageCallback listener){
        this.toggleCallback = listener;
    }

    /**
     * Sets the icon without firing its listener, so neither toggleCallback nor the border would
     * react; the border is therefore set here directly.
     */
    public void setInitialState(boolean state){
        toggler.setInitialState(state);
        setBorder(state);
    }

    /**
     * Same as setInitialState, but also clears any touch listener that was set on the icon.
     */
    public void setInitialStateDrag(boolean state){
        toggler.setInitialState(state);
        toggler.setOnTouchListener(null);
        setBorder(state);
    }

    public void moveToggleToRightTopCorner(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);

        // Negative margins of -1 dp nudge the icon slightly beyond the top and right edges.
        int offset = Util.dpToPx(-1);
        params.rightMargin = offset;
        params.topMargin = offset;
        toggler.setLayoutParams(params);
    }

    /**
     * Sets the icon to the given state and fires its listener, so toggleCallback is told and the
     * border follows.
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
