/*
 * Rectangular variant of AvatarIconView whose pixel size comes from explicit width and height
 * fields rather than from the size enum. setDimensions stores them, and setSize applies them on
 * the UI thread to this view, the inner avatar and the title, using the enum only to pick a text
 * size. setAvatarUri loads the image through Fresco, resized to the stored dimensions with 3 dp
 * rounded corners and a tinted rounded rectangle as placeholder, and clears the title text once
 * the final image is set.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ThreadUtil;

public class AvatarIconViewRect extends AvatarIconView {

    /**
     * Pixel width and height that setSize applies and that setAvatarUri uses as the decode resize
     * target; init sets both to the medium size's value.
     */
    int mWidth = 0;
    int mHeight = 0;

    public AvatarIconViewRect(Context context) {
        super(context);
    }

    public AvatarIconViewRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarIconViewRect(Context context, size currentSize) {
        super(context, currentSize);
    }

    /**
     * Stores the new pixel size and reapplies the layout through setSize(size.medium), so the enum
     * here only picks the title text size (16, through the default branch), not the dimensions.
     */
    public void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
        setSize(size.medium);
    }

    /**
     * The fields are filled before super.init, so any setSize call made during the parent's init
     * sees the medium size instead of 0.
     */
    protected void init(Context context, AttributeSet attrs, size currentSize) {
        mWidth = size.medium.value();
        mHeight = size.medium.value();
        super.init(context, attrs, currentSize);
    }

    @Override
    public void setSize(final size currentSize) {
        // currentSize is stored at once, but every view change is posted to the UI thread, so it
        // runs later and reads mWidth and mHeight as they are at that moment.
        this.currentSize = currentSize;
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                // A view with no parent yet has no layout params, so new ones are made; otherwise
                // the existing object is updated in place, which keeps the params subtype the
                // parent layout created.
                if (null == params)
                    params = new ViewGroup.LayoutParams(mWidth, mHeight);
                else {
                    params.height = mHeight;
                    params.width = mWidth;
                }

                setLayoutParams(params);

                RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
                avatar.setLayoutParams(avatarParams);
                int textsize;
                // The title may use the full width minus 5 dp.
                title.setMaxWidth(mWidth - Util.dpToPx(5));
                // Values go to TextView.setTextSize, which treats them as scaled pixels: large
                // gives 22, xxlarge 32, xsmall and small both 10, mediumsmall 14, and medium or
                // any other unlisted size 16.
                switch (currentSize) {
                    case mediumsmall:
                        textsize = 14;
                        break;
                    case large:
                        textsize = 22;
                        break;
                    case xxlarge:
                        textsize = 32;
                        break;
                    case xsmall:
                        textsize = 10;
                        break;
                    case small:
                        textsize = 10;
                        break;
                    default:
                        textsize = 16;
                        break;
                }

                // defTextSize, the fitter's starting and maximum size and the title all get the
                // same value, which keeps them in step.
                defTextSize = textsize;
                autoFitter.setTextSize(textsize);
                autoFitter.setMaxTextSize(textsize);
                title.setTextSize(textsize);
                setMinimumHeight(mHeight);
                setMinimumWidth(mWidth);

                avatar.setMinimumHeight(mHeight);
                avatar.setMinimumWidth(mWidth);
                avatar.setMaxHeight(mHeight);

                avatar.setMaxWidth(mWidth);
                // Horizontal title padding is an eighth of the height using integer division: a
                // height of 64 px gives 8 px on each side, and 60 px gives 7.
                int padding = mHeight / 8;
                title.setPadding(padding, 0, padding, 0);
            }
        });
    }

    /**
     * The request is non-progressive, so the image appears only once fully decoded, and Fresco is
     * asked to downsample it to mWidth by mHeight.
     */
    protected void setAvatarUri(Uri uri, int width, int height) {
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        requestBuilder.setProgressiveRenderingEnabled(false);
        requestBuilder.setResizeOptions(new ResizeOptions(mWidth, mHeight));

        // Passing the view's current controller as the old one lets Fresco reuse it where it can
        // instead of starting from scratch.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(requestBuilder.build())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                        // Once a real image is shown, the title text drawn over the avatar is
                        // cleared so it does not show on top of the picture.
                        title.setText("");
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(java.lang.String id) {

                    }

                    public void onSubmit(String id, Object callerContext) {

                    }
                })
                .setOldController(avatar.getController())
                .build();

        RoundingParams radii = RoundingParams.fromCornersRadius(Util.dpToPx(3));
        avatar.getHierarchy().setRoundingParams(radii);
        avatar.getHierarchy().setFadeDuration(0);

        // The placeholder is created once per view and mutated, so the color set below does not
        // change the shared gray_rect drawable used elsewhere.
        if (null == backgroundDrawable)
            backgroundDrawable = (GradientDrawable) CustomApplication.getContext().getResources().getDrawable(R.drawable.gray_rect).mutate();

        // Recolored on every call with the current bgColor, and given the same 3 dp radius as the
        // image so the placeholder and the picture have matching corners.
        backgroundDrawable.setColor(bgColor);
        backgroundDrawable.setCornerRadius(Util.dpToPx(3));
        avatar.getHierarchy().setPlaceholderImage(backgroundDrawable);

        if (controller != null)
            avatar.setController(controller);
    }
}
