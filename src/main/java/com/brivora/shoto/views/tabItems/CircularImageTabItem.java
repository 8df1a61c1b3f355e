/*
 * An image tab that keeps ImageTabItem's selection behavior, layout and attribute handling
 * unchanged.
 */
package com.brivora.shoto.views.tabItems;

import android.content.Context;
import android.util.AttributeSet;

public class CircularImageTabItem extends ImageTabItem {

    public CircularImageTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void selectTab(final boolean animate) {
        super.selectTab(animate);

    }
}
