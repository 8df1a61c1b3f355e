/*
 * A clickable row that pairs a CheckBox with a title, inflated from view_toggle_smart_setting. All
 * three constructors chain into init. A tap anywhere on the frame flips the checkbox, and the
 * setters pass state and text straight through to the child views.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SmartShareSaveView extends FrameLayout {


    private CheckBox checkBox;
    private BaseTextView tvTitle;

    public SmartShareSaveView(Context context) {
        this(context,null);
    }

    public SmartShareSaveView(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }

    public SmartShareSaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_toggle_smart_setting, this);
        checkBox = findViewById(R.id.checkBox);
        tvTitle = findViewById(R.id.tvTitle);

        // A click on the frame toggles the checkbox, so the whole row acts as one control.
        setOnClickListener(view -> checkBox.toggle());
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {return checkBox.isChecked();}

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * Takes a string resource id, while setTitle takes text.
     */
    public void setTile(int resId) {tvTitle.setText(resId);}
}
