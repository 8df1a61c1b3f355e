/*
 * A two-state toggle that slides a circle across a pair of stacked oval backgrounds and crossfades
 * between them. The constructor inflates the layout, applies drawables, text and text color from
 * XML, and builds two 100 ms slide animators whose travel is half the configured toggle width. A
 * click on the inner frame animates the change and flips the state, while setChecked snaps to a
 * state with no slide and no listener call. The crossfade flag and the animators' running state
 * together block clicks until the previous change finishes.
 */
package com.brivora.shoto.views.buttons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.SupportUtil;

public class SwitchToggle extends RelativeLayout implements View.OnClickListener {

    boolean state = false;
    /**
     * Width in pixels from settings_toggle_width. The on position is dimen / 2 in integer
     * division, so 101 px gives x = 50.
     */
    int dimen;
    private ObjectAnimator _oaLeft;
    private ObjectAnimator _oaRight;
    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * True from the start of a crossfade until the fading-out view's animation ends.
     */
    private Boolean _crossfadeRunning = false;

    View toggleCircle, background_oval_off, background_oval_on;
    FrameLayout layout;
    TextView textView;

    public SwitchToggle(Context context) {
        this(context, null);
    }

    public SwitchToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_switch_toggle, this, true);

        // Indices 0, 1, 3 and 4 hold the off drawable name, on drawable name, text and text color;
        // index 2 is not read here.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchToggle);
        final String background_oval_off_resource = a.getString(0);
        final String background_oval_on_resource = a.getString(1);
        final String _text = a.getString(3);
        final String _textColor = a.getString(4);
        a.recycle();

        background_oval_off = findViewById(R.id.background_oval_off);
        background_oval_on = findViewById(R.id.background_oval_on);

        toggleCircle = findViewById(R.id.toggleCircle);
        textView = (TextView) findViewById(R.id.text);
        layout = (FrameLayout) findViewById(R.id.layout);

        // The attribute holds a drawable name, which is looked up by name in this app's package.
        if (background_oval_off_resource != null)
        {
            int resourceId = getResources().getIdentifier(background_oval_off_resource, "drawable", context.getPackageName());
            SupportUtil.setBackground(background_oval_off, getResources().getDrawable(resourceId));
        }

        if (background_oval_on_resource != null)
        {
            int resourceId = getResources().getIdentifier(background_oval_on_resource, "drawable", context.getPackageName());
            SupportUtil.setBackground(background_oval_on, getResources().getDrawable(resourceId));
        }

        textView.setText(_text);

        if (_textColor != null) {
            textView.setTextColor(Color.parseColor(_textColor));
        }

        layout.setOnClickListener(this);

        dimen = getResources().getDimensionPixelSize(R.dimen.settings_toggle_width);

        _oaLeft = ObjectAnimator.ofFloat(toggleCircle, "x", dimen / 2, 0f).setDuration(100);
        _oaRight = ObjectAnimator.ofFloat(toggleCircle, "x", 0f, dimen / 2).setDuration(100);

        setState();
    }

    /**
     * Does nothing in the layout editor. Otherwise it moves the circle straight to its end
     * position and runs a 1 ms crossfade, so the change appears instant.
     */
    public void setState() {
        if (isInEditMode()) {
            return;
        }

        if (state) {
            toggleCircleColor(true);

            toggleCircle.setX(dimen / 2);
            _crossfadeViews(background_oval_off, background_oval_on, 1);
        } else {
            toggleCircleColor(false);

            toggleCircle.setX(0f);
            _crossfadeViews(background_oval_on, background_oval_off, 1);
        }
    }

    private void toggleCircleColor(boolean on) {
        // The circle's background must be a GradientDrawable, or this cast throws.
        GradientDrawable background = (GradientDrawable) toggleCircle.getBackground();
        if (on) {
            background.setColor(Util.getColor(R.color.app_blue));
        } else {
            background.setColor(Util.getColor(R.color.gray_button));
        }
    }

    private void _crossfadeViews(final View begin, View end, int animationTime) {
        _crossfadeRunning = true;

        end.setAlpha(0f);
        end.setVisibility(View.VISIBLE);
        end.animate().alpha(1f).setDuration(animationTime).setListener(null);

        begin.animate().alpha(0f).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                begin.setVisibility(View.GONE);
                _crossfadeRunning = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive mid-animation are dropped, so the circle and the backgrounds cannot
        // fall out of step with state.
        if (_oaLeft.isRunning() || _oaRight.isRunning() || _crossfadeRunning) {
            return;
        }

        toggleCircleColor(!state);
        if (state) {
            _oaLeft.start();
            _crossfadeViews(background_oval_on, background_oval_off, 110);
        } else {
            _oaRight.start();
            _crossfadeViews(background_oval_off, background_oval_on, 150);
        }

        if (onCheckedChangeListener != null) {
            // The listener gets the new value before the field flips, so checked() inside the
            // callback still returns the old state.
            onCheckedChangeListener.onCheckedChanged(this, !state);
        }

        state = !state;
    }

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of the toggle changed.
     */
    public interface OnCheckedChangeListener {
         void onCheckedChanged(SwitchToggle buttonView, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public boolean checked() {
        return state;
    }

    /**
     * Unlike a click, this does not call the listener.
     */
    public void setChecked(boolean state) {
        this.state = state;
        setState();
    }
}
