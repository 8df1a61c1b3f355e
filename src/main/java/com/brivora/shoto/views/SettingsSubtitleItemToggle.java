/*
 * Toggle row with a subtitle: it swaps in a layout that has one and makes subtitle taps flip the
 * switch, as row and title taps do.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SettingsSubtitleItemToggle extends SettingsItemToggle{
    BaseTextView settingSubtitle;

    public SettingsSubtitleItemToggle (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs inside the base constructor, so settingSubtitle must have no field initializer; one
     * would overwrite this assignment once super returns.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        settingSubtitle = (BaseTextView) findViewById(R.id.settingSubtitle);

        settingSubtitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingSwitch.toggle();
            }
        });
    }

    public void setSubtitle (String text) {
        settingSubtitle.setText(text);
    }

    @Override
    protected int getLayout () {
        return R.layout.view_settings_subtitle_item_toggle;
    }
}
