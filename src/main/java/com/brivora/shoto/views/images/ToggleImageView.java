/*
 * A check-style image that switches between an on drawable and an off drawable, either when tapped
 * or through toggle and setToggle. setToggle stores the state, swaps the image, and then calls the
 * single registered ToggleImageCallback. setInitialState does the first two steps without the
 * callback, and the containers use it for silent updates.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;

public class ToggleImageView extends AppCompatImageView {
    /**
     * Boxed value; a null passed to setToggle or setInitialState fails when it is unboxed.
     */
    protected Boolean checked = false;
    int iconOn = R.drawable.shoto_icon_checked_blue_circle;
    int iconOff = R.drawable.shoto_icon_unchecked_circle;
    /**
     * Used only by the two-flag setInitialState.
     */
    int iconOnSpecial = R.drawable.shoto_icon_unchecked_blue;
    ToggleImageCallback callback;

    public ToggleImageView(Context context){
        super(context);
        setupElements();
    }

    public ToggleImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupElements();
    }

    /**
     * A tap on the icon itself runs toggle, so the callback fires with the flipped state.
     */
    protected void setupElements(){
        setImageResource(iconOff);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
    }

    public Boolean isChecked(){
        return checked;
    }

    public void setToggle(Boolean state){
        setInitialState(state);
        // The state and image are already updated, so the listener can read isChecked and get the
        // new value.
        if(callback != null){
            callback.onToggle(state);
        }
    }

    public void setInitialState(Boolean state){
        checked = state;
        if(state) setImageResource(iconOn);
        else setImageResource(iconOff);
    }

    /**
     * Reapplies the current state so that new drawables show at once, without firing the callback.
     */
    public void setImageResources(int on, int off){
        this.iconOn = on;
        this.iconOff = off;
        setInitialState(checked);
    }

    /**
     * special decides only the image and wins over state: (false, true) shows the special icon
     * while checked stays false.
     */
    public void setInitialState(Boolean state, Boolean special){
        checked = state;
        if(special) setImageResource(iconOnSpecial);
        else if(state) setImageResource(iconOn);
        else setImageResource(iconOff);
    }

    public void setImageResources(int on, int off, int onSpecial){
        this.iconOn = on;
        this.iconOff = off;
        this.iconOnSpecial = onSpecial;
        setInitialState(checked);
    }

    /**
     * Goes through setToggle, so the callback fires; e.g. checked false leads to setToggle(true).
     */
    public void toggle(){
        setToggle(!checked);
    }

    public void setOnToggleListener(ToggleImageCallback listener){
        this.callback = listener;
    }

    /**
     * A disabled view no longer handles taps, so tapping does not toggle it; toggle and setToggle
     * still work from code.
     */
    public void deactivate(){
        this.setEnabled(false);
        this.setAlpha(0.4f);
    }

    public void activate(){
        this.setEnabled(true);
        this.setAlpha(1.0f);
    }
}
