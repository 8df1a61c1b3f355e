/*
 * A circular text badge that holds a checked flag, shows one of three background drawables to
 * match it and reports state changes to one listener. setInitialState changes the look quietly,
 * while setToggle and toggle also notify the listener. Clicks on the badge itself call toggle.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ToggleNumberedView extends BaseTextView {
    int iconOn = R.drawable.blue_circle;
    int iconOnSpecial = R.drawable.blue_circle_dotted;
    int iconOff = R.drawable.shoto_icon_unchecked_circle;
    protected Boolean checked = false;
    ToggleImageCallback callback;

    public ToggleNumberedView(Context context) {
        super(context);
        setupElements();
    }

    public ToggleNumberedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupElements();
    }

    protected void setupElements() {
        setGravity(Gravity.CENTER);
        setTextSize(10);
        setTextColor(Util.getColor(R.color.white));
        setTypeFace(getContext(), 1);
        setBackgroundResource(iconOff);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
    }

    public Boolean isChecked() {
        return checked;
    }

    /**
     * The state is stored and drawn first and the listener is called after, so the listener
     * already sees isChecked() equal to the new value.
     */
    public void setToggle(Boolean isChecked) {
        setInitialState(isChecked);
        if (callback != null) {
            callback.onToggle(isChecked);
        }
    }

    public void setInitialState(Boolean isChecked) {
        checked = isChecked;
        if (isChecked) {
            setBackgroundResource(iconOn);
        } else {
            // Unchecking wipes the number, while checking keeps whatever text was set.
            setText("");
            setBackgroundResource(iconOff);

        }
    }
    public void setInitialState(Boolean isChecked, Boolean isSpecial) {
        checked = isChecked;
        // The special look wins over isChecked: the text is cleared and the dotted icon shown,
        // while checked still records the value passed in.
        if (isSpecial) {
            setText("");
            setBackgroundResource(iconOnSpecial);
        } else if (isChecked) {
            setBackgroundResource(iconOn);
        } else {
            setText("");
            setBackgroundResource(iconOff);

        }
    }

    public void setImageResources(int onImage, int offImage) {
        iconOn = onImage;
        iconOff = offImage;
        // Redraws with the one-argument form without notifying, so a special look from the
        // two-argument setInitialState is replaced by iconOn or iconOff.
        setInitialState(checked);
    }

    public void setImageResources(int onImage, int offImage, int onSpecialImage) {
        iconOn = onImage;
        iconOff = offImage;
        iconOnSpecial = onSpecialImage;
        setInitialState(checked);
    }

    public void toggle() {
        // Flips the stored flag and notifies; for example, false becomes true and the listener
        // receives true.
        setToggle(!checked);
    }

    public void setOnToggleListener(ToggleImageCallback callback) {
        this.callback = callback;
    }
    public void deactivate() {
        // Disabling stops the badge's own click from toggling, but calling toggle() from code
        // still works.
        setEnabled(false);
        setAlpha(0.4f);
    }

    public void activate() {
        setEnabled(true);
        setAlpha(1);
    }

}
