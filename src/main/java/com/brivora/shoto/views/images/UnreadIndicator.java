/*
 * Small dot view: an oval drawable 10 dp across, tinted with the light-blue color resource, that
 * show puts in the layout and hide removes from it. Both constructors build the drawable through
 * init.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class UnreadIndicator extends ImageView {
    /**
     * This field initializer runs before the constructor body, so init already sees the pixel
     * size.
     */
    int diameter = Util.dpToPx(10);

    public UnreadIndicator(Context context) {
        super(context);
        init();
    }

    public UnreadIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    protected void init() {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(diameter);
        circle.setIntrinsicWidth(diameter);
        // SRC_ATOP tints only the pixels the oval draws, so the circle keeps its shape.
        circle.setColorFilter(Util.getColor(R.color.lt_blue), PorterDuff.Mode.SRC_ATOP);
        setImageDrawable(circle);
        setMaxHeight(diameter);
        setMaxWidth(diameter);
    }

}
