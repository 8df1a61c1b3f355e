/*
 * Settings row showing a title and a subtitle, inflated from getLayout during construction. The
 * setters write straight to the two text views. Unlike the toggle rows, it reacts to taps only
 * after setClickListener attaches a listener, and a null listener is ignored.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SettingsSubtitleItem extends LinearLayout {
    BaseTextView settingTitle;
    BaseTextView settingSubtitle;

    public SettingsSubtitleItem(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        settingTitle = (BaseTextView) findViewById(R.id.settingTitle);
        settingSubtitle = (BaseTextView) findViewById(R.id.settingSubtitle);

        resetElement();
    }

    public Boolean resetElement () {
        return true;
    }

    public void setTitle (String text) {
        settingTitle.setText(text);
    }

    public void setSubtitle (String text) {
        settingSubtitle.setText(text);
    }

    public void setClickListener (OnClickListener listener) {
        if (listener != null) {
            setOnClickListener(listener);
        }
    }

    /**
     * An overriding layout needs the settingTitle and settingSubtitle ids for init's lookups.
     */
    protected int getLayout () {
        return R.layout.view_settings_item;
    }
}
