/*
 * Shows a photo under a fixed dark overlay drawable that sits on top of both the placeholder and
 * the loaded image, with a 100 ms fade-in. The constructors hand straight to CustomPhotoView, and
 * createHierarchy swaps in this overlay hierarchy on mainImageView.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.brivora.shoto.R;

public class OverlayPhotoView extends CustomPhotoView {

    public OverlayPhotoView(Context context) {
        super(context);
    }

    public OverlayPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads placeHolder when it is called, so a placeholder assigned later only shows once the
     * hierarchy is built again.
     */
    protected void createHierarchy() {
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(100)
                .setPlaceholderImage(placeHolder)
                .setOverlay(getResources().getDrawable(R.drawable.overlay_image_black_10))
                .build();
        mainImageView.setHierarchy(hierarchy);
    }

    public void clearView() {
        super.clearView();
    }
}
