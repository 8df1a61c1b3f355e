/*
 * Settings row made of a title and a ManualSwitch, where a tap on the row or the title flips the
 * switch. The setters pass text, colour, size and checked state straight through. setClickListener
 * and enableToggle replace the tap behaviour, and subclasses supply another layout through
 * getLayout.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SettingsItemToggle extends RelativeLayout {
    BaseTextView settingTitle;
    ManualSwitch settingSwitch;

    public SettingsItemToggle(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    /**
     * Runs from the constructor, so a subclass override executes before that subclass's own field
     * initializers.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        settingTitle = (BaseTextView) findViewById(R.id.settingTitle);
        settingSwitch = (ManualSwitch) findViewById(R.id.settingSwitch);

        // The row and the title get separate toggle handlers. setClickListener later replaces both
        // together.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingSwitch.toggle();
            }
        });

        settingTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingSwitch.toggle();
            }
        });

        resetElement();
    }


    public Boolean resetElement () {
        return true;
    }

    public void toggle () {
        settingSwitch.toggle();
    }

    public void setTitle (String text) {
        settingTitle.setText(text);
    }

    public void setTitleColor (int color) {
        settingTitle.setTextColor(color);
    }

    public void setTitleSize (int size) {
        settingTitle.setTextSize(size);
    }

    public void setChecked (boolean checked){
        settingSwitch.setChecked(checked);
    }

    public void setChecked (boolean checked, boolean triggerChange){
        settingSwitch.setChecked(checked, triggerChange);
    }

    /**
     * Acts only on false: both click handlers become no-ops and the switch gets
     * disableToggle(true). Passing true changes nothing.
     */
    public void enableToggle (boolean showmask) {
        if (!showmask) {
            setClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
            settingSwitch.disableToggle(true);
        }
    }

    public boolean isChecked (){
        return settingSwitch.isChecked();
    }

    /**
     * A null listener is ignored, so this cannot clear one that is already set.
     */
    public void setOnCheckedChangeListener (CompoundButton.OnCheckedChangeListener listener) {
        if (listener != null) {
            settingSwitch.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Installs one listener on both the row and the title, replacing the toggle handlers from
     * init. null is ignored.
     */
    public void setClickListener (OnClickListener listener) {
        if (listener != null) {
            setOnClickListener(listener);
            settingTitle.setOnClickListener(listener);
        }
    }



    public ManualSwitch getSettingSwitch () {
        return settingSwitch;
    }

    protected int getLayout () {
        return R.layout.view_settings_item_toggle;
    }
}
