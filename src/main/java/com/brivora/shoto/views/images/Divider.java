/*
 * Line view that fills itself with one solid color, taken from the XML color attribute or, when
 * that is missing, a grey line color.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class Divider extends ImageView {

    public Divider(Context context) {
        super(context);
        init(null);
    }

    public Divider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        // The value -1 means no color resource was given: either attrs is null, or the attribute
        // is absent or is not a resource reference.
        int defaultColor = -1;
        if (attrs != null) {
            defaultColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "color", -1);
        }

        if (defaultColor == -1) {
            defaultColor = R.color.gray_line;
        }
        setBackgroundColor(Util.getColor(defaultColor));
    }
}
