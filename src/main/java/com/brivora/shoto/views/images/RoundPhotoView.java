/*
 * Photo view that adds nothing to CustomPhotoView; its three constructors forward their arguments
 * unchanged.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

public class RoundPhotoView extends CustomPhotoView {

    public RoundPhotoView(Context context) {
        super(context);
    }

    public RoundPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
