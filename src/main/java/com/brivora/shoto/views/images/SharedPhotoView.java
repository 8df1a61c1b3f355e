/*
 * Rounded-corner photo view that can show a small icon in its bottom-right corner. It extends
 * OverlayPhotoView but replaces its hierarchy with one that rounds each corner by the radius
 * fields, so no overlay drawable is set. init adds the icon hidden. setSharedImageIcon shows it
 * and clearView hides it, and the isVisible flag lets each skip the visibility call when it would
 * change nothing.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class SharedPhotoView extends OverlayPhotoView {

    public SharedPhotoView(Context context) {
        super(context);
    }

    public SharedPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharedPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ImageView sharedIcon;
    /**
     * Starts true even though init hides the icon. As a result, setSharedImageIcon only takes
     * effect after clearView has run once and set the flag to false.
     */
    boolean isVisible = true;
    protected void init(Context context){
        // In the layout editor init stops here, so sharedIcon stays null there.
        if(isInEditMode()) return;

        super.init(context);

        sharedIcon = new ImageView(context);
        // Added after the parent's children so it draws above the image.
        addView(sharedIcon);

        // A 20 dp box with 2 dp padding on each side leaves 16 dp for the icon image, which sits 8
        // dp in from the bottom and right edges.
        int shareIconSize = Util.dpToPx(20);
        int shareIconPadding = Util.dpToPx(2);
        int shareIconMargin = Util.dpToPx(8);

        FrameLayout.LayoutParams sharedIconLayoutParams = new FrameLayout.LayoutParams(shareIconSize, shareIconSize);
        sharedIconLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        sharedIconLayoutParams.bottomMargin = shareIconMargin;
        sharedIconLayoutParams.rightMargin = shareIconMargin;
        sharedIcon.setLayoutParams(sharedIconLayoutParams);
        sharedIcon.setPadding(shareIconPadding, shareIconPadding, shareIconPadding, shareIconPadding);
        sharedIcon.setImageResource(R.drawable.spinner_white);
        sharedIcon.setVisibility(View.GONE);
    }

    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
        // fromCornersRadii takes its radii in clockwise order from top-left, which is why
        // bottom-right comes before bottom-left.
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(
                topLeftCornerRadius,
                topRightCornerRadius,
                bottomRightCornerRadius,
                bottomLeftCornerRadius);

        GenericDraweeHierarchy hierarchy = hierarchyBuilder
                .setFadeDuration(200)
                .setPlaceholderImage(placeHolder)
                .setRoundingParams(roundingParams)
                .build();
        mainImageView.setHierarchy(hierarchy);
    }

    public void clearView() {
        super.clearView();
        if(isVisible) {
            sharedIcon.setVisibility(View.GONE);
            isVisible = false;
        }
    }

    public void setSharedImageIcon() {
        if(!isVisible) {
            sharedIcon.setVisibility(View.VISIBLE);
            isVisible = true;
        }
    }
}
