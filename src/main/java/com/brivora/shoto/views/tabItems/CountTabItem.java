/*
 * An image tab with an extra count text whose color follows selection: activeColor when selected
 * and inActiveColor otherwise. Callers set the text directly through setCountText, and selection
 * restyling runs after the base icon and title handling.
 */
package com.brivora.shoto.views.tabItems;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class CountTabItem extends ImageTabItem {
    BaseTextView count;

    public CountTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        count = findViewById(R.id.count);
    }

    public void setCountText(String txt) {
        count.setText(txt);
    }


    @Override
    protected void selectTab(boolean animate) {
        super.selectTab(animate);
            // This is guarded because count stays null when the inflated layout has no view with
            // the count id.
            if (count != null)
                count.setTextColor(activeColor);

    }

    @Override
    protected void unselectTab(boolean animate) {
        super.unselectTab(animate);
        if (count != null) {
            count.setTextColor(inActiveColor);
        }
    }


    @Override
    protected int getLayout() {
        return R.layout.tab_item_count;
    }


}
