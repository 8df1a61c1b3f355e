/*
 * Shows a settings row with a title, a description, a switch and an optional divider, and exposes
 * the switch's checked state through Checkable. XML attributes configure it once during
 * construction. Each change on the switch is passed on to every registered OnCheckedListener, and
 * the listener list is emptied when the view is detached.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class MultilineToggle extends FrameLayout implements Checkable {

    /**
     * Checked Listener
     */
    public interface OnCheckedListener {
        void onCheckedChanged(MultilineToggle view, boolean isChecked);
    }


    private BaseTextView tvTitle;
    private BaseTextView tvDescription;
    private IOSwitchButton switchButton;
    private View divider;

    /**
     * Listeners accumulate in order and duplicates are kept; all are dropped in
     * onDetachedFromWindow, so callers must register again after the view is reattached.
     */
    private List<OnCheckedListener> listener = new ArrayList<>();
    private boolean ignoreSingleCheckLayout;

    /**
     * The one- and two-argument constructors both end here with null attributes or style 0.
     */
    public MultilineToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    public MultilineToggle(Context context) {
        this(context, null);
    }

    public MultilineToggle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.initViews(context);
        this.initAttrs(context, attrs, defStyleAttr);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_toggle_multiline, this);

        tvTitle = findViewById(R.id.tv_title);
        tvDescription = findViewById(R.id.tv_description);
        switchButton= findViewById(R.id.btn_switch);
        // Sets the tag to false before any attributes are read, so the click handler always finds
        // a Boolean tag.
        setToggleOnClick(false);
        divider = findViewById(R.id.v_divider);

        OnClickListener onClickListener = v -> {
            if (switchButton.getTag() != null && (boolean) switchButton.getTag()) {
                performClick();
            }
        };

        setOnClickListener(onClickListener);

        // Each change fires the listeners with the new state. During construction the list is
        // still empty, so the initial setChecked from XML reaches no one.
        switchButton.setOnCheckedChangeListener((toggle, change) -> {
            for (OnCheckedListener listener : listener) {
                listener.onCheckedChanged(MultilineToggle.this, change);
            }
        });
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Created from code without attributes, the row keeps the layout's own texts, sizes and
        // visibility.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = null;

        try {
            typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultilineToggle, 0, 0);

            // Indices into R.styleable.MultilineToggle
            setTitle(typedArray.getString(6));
            // The 16 dp and 12 dp defaults are turned into pixels because the size setters apply
            // values in px.
            setTitleSize(typedArray.getDimension(7, Util.dpToPx(16)));
            setDescription(typedArray.getString(1));
            setDescriptionSize(typedArray.getDimension(2, Util.dpToPx(12)));
            showDivider(typedArray.getBoolean(4, false));
            setDividerColor(typedArray.getColor(3, ContextCompat.getColor(context, R.color.multiline_toggle_divider)));
            setToggleVisibility(typedArray.getBoolean(9, true));
            // Sets the checked state before the click flag and the ignore flag are read.
            setChecked(typedArray.getBoolean(0, false));
            setToggleOnClick(typedArray.getBoolean(8, false));
            setIgnore(typedArray.getBoolean(5, false));
        } finally {
            // The styled attributes are released even if a setter throws.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public void setTitle(String b) {
        tvTitle.setText(b);
    }

    public void setDescription(String des) {
        tvDescription.setText(des);
    }

    public void setDividerColor(int dividerColor) {
        divider.setBackgroundColor(dividerColor);
    }

    public void showDivider(boolean showDivider) {
        divider.setVisibility(showDivider ? VISIBLE : GONE);
    }

    public void setTitleSize(float size) {
        // Size is taken as raw pixels, matching what TypedArray.getDimension returns.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setDescriptionSize(float size) {
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setToggleVisibility(boolean showOrHide) {
        switchButton.setVisibility(showOrHide ? VISIBLE : GONE);
    }

    public boolean getToggleVisibility() {
        return switchButton.getVisibility() == VISIBLE;
    }

    @Override
    public void setChecked(boolean checked) {
        switchButton.setChecked(checked);
    }

    /**
     * Changes the switch without notifying listeners. Any other check change within the next 500
     * ms is silent too, because the listener is only put back once that delay ends.
     */
    public void setCheckedSilent(boolean silent) {
        IOSwitchButton.OnCheckedChangeListener onCheckedListener = switchButton.getOnCheckedChangeListener();
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(silent);

        // Restore the listener after a delay rather than immediately
        switchButton.postDelayed(() -> {
           if (onCheckedListener != null) switchButton.setOnCheckedChangeListener(onCheckedListener);
        }, 500);
    }

    @Override
    public boolean isChecked() {
        return switchButton.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Adds to the list; despite its name, it never replaces an earlier listener.
     */
    public void setCheckedChangeListener(OnCheckedListener listener) {
        this.listener.add(listener);
    }

    /**
     * Stores the flag in the switch's tag, where the row's click listener reads it.
     */
    public void setToggleOnClick(boolean isClickable) {
        switchButton.setTag(isClickable);
    }

    /**
     * Stored and returned as is; nothing in this class reads it.
     */
    public void setIgnore(boolean ignoreSingleCheckLayout){
        this.ignoreSingleCheckLayout = ignoreSingleCheckLayout;
    }

    public boolean isIgnore() {
        return ignoreSingleCheckLayout;
    }

    @Override
    protected void onDetachedFromWindow() {
        listener.clear();
        super.onDetachedFromWindow();
    }
}
