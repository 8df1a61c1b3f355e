/*
 * Shows a gallery photo on top of OverlayPhotoView with two extra badges: a top-right icon for
 * favourite, portrait or collage assets, and a bottom-right shared indicator. init adds both
 * badges as GONE after the parent's setup. loadAsset then picks one badge, with favourite taking
 * precedence over media type, and reshapes the icon view for each case, since a collage changes
 * its size, padding and background. A boolean flag, not the view's own visibility, decides whether
 * showIcon and hideIcon act, and clearView resets that flag along with both badges.
 * createHierarchy gives the inherited image view a Fresco hierarchy with per-corner rounding.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;

public class GalleryPhotoView extends OverlayPhotoView {
    ImageView icon;
    ImageView sharedIcon;
    /**
     * Read by showIcon and hideIcon in place of the icon's visibility; each acts only when the
     * flag differs from the requested state.
     */
    boolean isVisible = true;

    public GalleryPhotoView(Context context) {
        super(context);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {

        // In layout preview both the parent setup and the badges are skipped, leaving icon and
        // sharedIcon null.
        if (isInEditMode()) return;

        super.init(context);
        int iconMargins = Util.dpToPx(2);

        icon = new ImageView(context);
        // Added after the parent's children, so both badges draw above the photo.
        addView(icon);
        FrameLayout.LayoutParams iconLayoutParams = getIconLayoutParams();
        icon.setLayoutParams(iconLayoutParams);
        icon.setPadding(iconMargins, iconMargins, iconMargins, iconMargins);
        icon.setVisibility(GONE);

        sharedIcon = new ImageView(context);
        addView(sharedIcon);
        FrameLayout.LayoutParams sharedIconLayoutParams = getSharedIconLayoutParams();
        sharedIcon.setLayoutParams(sharedIconLayoutParams);
        sharedIcon.setPadding(iconMargins, iconMargins, iconMargins, iconMargins);

        // The shared indicator uses the white spinner drawable.
        sharedIcon.setImageResource(R.drawable.spinner_white);
        sharedIcon.setVisibility(GONE);
    }


    /**
     * Rounding uses the inherited radii in the order top-left, top-right, bottom-right,
     * bottom-left, with a 200 ms fade-in and the inherited placeholder; the result replaces
     * mainImageView's hierarchy.
     */
    protected void createHierarchy() {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(topLeftCornerRadius, topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius);
        GenericDraweeHierarchy hierarchy = builder.setFadeDuration(200)
                .setPlaceholderImage(placeHolder)
                .setRoundingParams(roundingParams)
                .build();
        mainImageView.setHierarchy(hierarchy);
    }

    @Override
    public void clearView() {
        super.clearView();
        // Goes through the flag so that a later showIcon sees the icon as hidden.
        if (isVisible) {
            icon.setVisibility(GONE);
            isVisible = false;
        }

        hideSharedImageIcon();

        if(callback != null)
            callback.onCleared();
    }

    /**
     * Load asset
     *
     * @param asset Asset to load
     * @param size  Size to load
     */
    public void loadAsset(AssetInterface asset, BaseImageView.size size) {
        // The parent loads the image before a badge is chosen.
        super.loadAsset(asset, size);

        // A favourite first restores the 20dp top-right layout, 2dp padding and no background,
        // because an earlier collage may have left the icon centered, wrap-content and with a
        // background. Otherwise the media type picks the badge, and a subclass that overrides
        // setType receives that call.
        if(asset.isFavourite()) {
            this.icon.setLayoutParams(getIconLayoutParams());
            int iconPadding = Util.dpToPx(2);
            this.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            this.icon.setBackground(null);
            setIcon(R.drawable.shoto_gallery_favourite_white_filled);
        } else
            setType(asset.getMediaType());

    }

    /**
     * Get layout params for mosaic icon
     * @return LayoutParams
     */
    protected FrameLayout.LayoutParams getIconLayoutParams() {
        int dimension = Util.dpToPx(20);
        int margins = Util.dpToPx(5);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimension, dimension);
        layoutParams.gravity = getIconGravity();
        layoutParams.topMargin = margins;
        layoutParams.rightMargin = margins;
        return layoutParams;
    }

    protected FrameLayout.LayoutParams getSharedIconLayoutParams() {
        int dimension = Util.dpToPx(20);
        int margins = Util.dpToPx(5);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimension, dimension);
        layoutParams.gravity = getSharedIconGravity();
        layoutParams.bottomMargin = margins;
        layoutParams.rightMargin = margins;
        return layoutParams;
    }

    public void showIcon() {
        if (!isVisible) {
            icon.setVisibility(VISIBLE);
            isVisible = true;
        }
    }

    public void hideIcon() {
        if (isVisible) {
            icon.setVisibility(GONE);
            isVisible = false;
        }
    }

    protected void setIcon(int icon) {
        showIcon();
        this.icon.setImageResource(icon);
    }

    /**
     * Only portrait and collage change the badge; any other value leaves the icon as it was.
     */
    public void setType(String type) {
        //Portrait
        if(States.mediaType.portrait.value().equals(type)) {
            // Portrait restores the small corner layout before setting its drawable, in case a
            // collage layout is still on the view.
            this.icon.setLayoutParams(getIconLayoutParams());
            int iconPadding = Util.dpToPx(2);
            this.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            setIcon(R.drawable.shoto_icon_gallery_portrait);
            this.icon.setBackground(null);
        //Panorama
        } else if(States.mediaType.panorama.value().equals(type)) {

        //Collage
        } else if(States.mediaType.collage.value().equals(type)) {
            // Collage centers the badge at its own size, with 5dp padding over the collage
            // background.
            this.icon.setLayoutParams(getIconLayoutForRichMedia());
            int iconPadding = Util.dpToPx(5);
            this.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            this.icon.setBackground(ContextCompat.getDrawable(this.icon.getContext(), R.drawable.shoto_gallery_collage_bg));
            setIcon(R.drawable.shoto_gallery_collage);
        }
    }

    public void showSharedImageIcon() {
        if(sharedIcon.getVisibility() != VISIBLE) {
            sharedIcon.setVisibility(VISIBLE);
        }
    }

    public void hideSharedImageIcon() {
        if(sharedIcon.getVisibility() != GONE) {
            sharedIcon.setVisibility(GONE);
        }
    }

    /**
     * Layout for mosaic icon collage view
     *
     * @return LayoutParams
     */
    public ViewGroup.LayoutParams getIconLayoutForRichMedia() {
        // Wrap-content at the view's center, replacing the 20dp corner square that the other
        // badges use.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        return layoutParams;
    }

    protected int getIconGravity() {
        return Gravity.TOP | Gravity.RIGHT;
    }

    protected int getSharedIconGravity() {
        return Gravity.BOTTOM | Gravity.RIGHT;
    }
}
