/*
 * The grouped-photos view with a layout that has no header.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;

public class GroupedPhotosNoHeaderView extends GroupedPhotosView {
    public GroupedPhotosNoHeaderView(Context context) {
        super(context);
    }

    public GroupedPhotosNoHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_grouped_photos_no_header;
    }
}
