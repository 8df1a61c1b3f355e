/*
 * Builds a rounded CardView tile for a GIF asset, holding one FrameLayout with the photo view at
 * the bottom and, above it, a favourite badge, a shared badge, a centered GIF badge and a text
 * label, in that order. init creates these children once through coreInit. After that, loadAsset
 * and the show/hide helpers only toggle and restyle those same views. Callers bind an asset with
 * loadAsset and reset the tile with clearView; a load callback set with setLoadCallback is handed
 * to the photo view and also told when the tile is cleared.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

/**
 * Displays "GIF" overlay
 */
public class GalleryGIFView extends CardView {
    BaseImageView imageView;
    /**
     * Kept so clearView can report onCleared; while null, nobody is told.
     */
    ImageLoadedCallback callback;

    ImageView icon;
    ImageView sharedIcon;
    ImageView videoIcon;
    BaseTextView mainText;
    protected AssetInterface asset;

    public GalleryGIFView(Context context) {
        super(context);
        init(context);
    }

    public GalleryGIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GalleryGIFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {

        // In layout preview no children are built, so every view field stays null and the other
        // methods cannot be used there.
        if ( isInEditMode() ) return;
        FrameLayout container = new FrameLayout(context);

        // coreInit fills the container before the container joins the card, and the first child
        // added is drawn lowest.
        coreInit(context, container);

        addView(container);

        setCardElevation(0);
        // A 5dp corner radius, converted to pixels for the card.
        setRadius(Util.dpToPx(5.0f));

        // sharedIcon was added before videoIcon and mainText, which fill the container with
        // FrameLayout's default match-parent params and would cover it, so it is moved to the top
        // of the container's draw order.
        sharedIcon.bringToFront();

    }

    @Override
    public void setBackgroundColor(int textureColor) {
        // CardView paints its own rounded background, so the color is sent to the card background
        // rather than replacing it.
        setCardBackgroundColor(textureColor);
    }

    /**
     * Only the GIF badge and the photo view get the long-click listener; the card, the corner
     * badges and the text do not.
     */
    public void setOnLongClickListener(OnLongClickListener listener) {
        videoIcon.setOnLongClickListener(listener);
        imageView.setOnLongClickListener(listener);
    }

    /**
     * The card, the GIF badge and the photo view each get the listener, because a child with a
     * click listener handles the touch before the card does; click sounds are muted on all three.
     */
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        videoIcon.setOnClickListener(listener);
        imageView.setOnClickListener(listener);
        setSoundEffectsEnabled(false);
        videoIcon.setSoundEffectsEnabled(false);
        imageView.setSoundEffectsEnabled(false);
    }

    protected void coreInit(Context context, FrameLayout container) {
        // Added first, so every other child draws over the photo.
        imageView = new CustomPhotoView(context);
        container.addView(imageView);

        // 2dp padding inside a 20dp square leaves 16dp for each corner badge's drawable.
        int iconMargins = Util.dpToPx(2);
        icon = new ImageView(context);
        container.addView(icon);
        LayoutParams iconLayoutParams = getIconLayoutParams();
        icon.setLayoutParams(iconLayoutParams);
        icon.setPadding(iconMargins, iconMargins, iconMargins, iconMargins);
        icon.setVisibility(GONE);


        sharedIcon = new ImageView(context);
        container.addView(sharedIcon);
        LayoutParams sharedIconLayoutParams = getSharedIconLayoutParams();
        sharedIcon.setLayoutParams(sharedIconLayoutParams);
        sharedIcon.setPadding(iconMargins, iconMargins, iconMargins, iconMargins);
        sharedIcon.setImageResource(R.drawable.shoto_icon_gallery_shared);
        sharedIcon.setVisibility(GONE);

        // Fills the container and draws its drawable centered at natural size.
        videoIcon = new ImageView(getContext());
        videoIcon.setScaleType(ImageView.ScaleType.CENTER);
        videoIcon.setImageResource(R.drawable.shoto_icon_gallery_video);
        container.addView(videoIcon);
        // Also fills the container with centered text; it starts visible but has no text until
        // setRemainingPhotosView sets a count.
        mainText = new BaseTextView(getContext());
        mainText.setTextSize(24f);
        mainText.setTextColor(Util.getColor(R.color.white));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners);
        mainText.setGravity(Gravity.CENTER);
        mainText.setVisibility(VISIBLE);
        mainText.setSingleLine(true);
        mainText.setMaxLines(1);
        mainText.setTypeFace(getContext(), Typeface.BOLD);
        container.addView(mainText);
    }


    /**
     * Hides the two corner badges and the label, leaves the GIF badge and the loaded image as they
     * are, then tells the callback.
     */
    public void clearView() {
        hideSharedImageIcon();
        hideIcon();
        mainText.setVisibility(GONE);
        if(callback != null)
            callback.onCleared();
    }

    /**
     * The callback is always stored for clearView, but only a non-null one reaches the photo view,
     * so passing null leaves the photo view's earlier callback in place.
     */
    public void setLoadCallback(ImageLoadedCallback callback) {
        this.callback = callback;
        if(callback != null)
            imageView.setLoadCallback(callback);
    }

    /**
     * asset must not be null. A favourite gets the heart badge, while a non-favourite leaves any
     * earlier badge showing, so a reused tile goes through clearView first.
     */
    public void loadAsset(AssetInterface asset, BaseImageView.size size) {
        this.asset = asset;

        imageView.loadAsset(asset, size);

        if(asset.isFavourite())
            setIcon(R.drawable.shoto_gallery_favourite_white_filled);

        setType(asset.getMediaType());

    }

    /**
     * A 20dp square placed by getIconGravity (top-right here) with 5dp top and right margins; a
     * subclass can move it by overriding the gravity.
     */
    protected LayoutParams getIconLayoutParams() {
        int dimension = Util.dpToPx(20);
        int margins = Util.dpToPx(5);
        LayoutParams layoutParams = new LayoutParams(dimension, dimension);
        layoutParams.gravity = getIconGravity();
        layoutParams.topMargin = margins;
        layoutParams.rightMargin = margins;
        return layoutParams;
    }

    /**
     * Same 20dp square, but placed by getSharedIconGravity with 5dp bottom and right margins.
     */
    protected LayoutParams getSharedIconLayoutParams() {
        int dimension = Util.dpToPx(20);
        int margins = Util.dpToPx(5);
        LayoutParams layoutParams = new LayoutParams(dimension, dimension);
        layoutParams.gravity = getSharedIconGravity();
        layoutParams.bottomMargin = margins;
        layoutParams.rightMargin = margins;
        return layoutParams;
    }

    /**
     * Visibility is written only when it actually changes.
     */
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

    public void showIcon() {
        if(icon.getVisibility() != VISIBLE) {
            icon.setVisibility(VISIBLE);
        }
    }

    public void hideIcon() {
        if(icon.getVisibility() != GONE) {
            icon.setVisibility(GONE);
        }
    }

    protected void setIcon(int icon) {
        showIcon();
        this.icon.setImageResource(icon);
    }

    /**
     * The GIF drawable is shown for any type value.
     */
    public void setType(String type) {
        setVideoIcon(R.drawable.shoto_icon_gallery_gif);
    }

    public void setVideoIcon(int resId) {
        showVideoIcon();
        videoIcon.setImageResource(resId);
    }

    public void hideVideoIcon() {
        videoIcon.setVisibility(GONE);
    }

    public void showVideoIcon() {
        videoIcon.setVisibility(VISIBLE);
    }

    public void setDimensions(int width, int height) {
        imageView.setDimensions(width, height);
    }

    public void setOpenAssetListener(OpenAssetInterface openAssetListener) {
        imageView.setOpenAssetListener(openAssetListener);
    }

    public void setTextSize(int textSize) {
        mainText.setTextSize(textSize);
    }

    /**
     * overflow is formatted as the only argument of the album string, so 7 is passed as "7", and
     * the label is made visible over the photo.
     */
    public void setRemainingPhotosView(int overflow) {
        mainText.setVisibility(VISIBLE);
        mainText.setText(Util.getString(R.string.album_more_photos_text, new String[]{Integer.toString(overflow)}));
    }

    /**
     * cornerRadius is taken as dp and converted for the card, but handed unchanged to the photo
     * view; the label switches to the smaller rounded background.
     */
    public void setCornerRadius(float cornerRadius) {
        imageView.setCornerRadius(cornerRadius);
        setRadius(Util.dpToPx(cornerRadius));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners_small);
    }

    public void loadPhotoFromResource(int drawable) {
        imageView.loadPhotoFromResource(drawable);
    }

    protected int getIconGravity() {
        return Gravity.TOP | Gravity.RIGHT;
    }

    protected int getSharedIconGravity() {
        return Gravity.BOTTOM | Gravity.RIGHT;
    }
}
