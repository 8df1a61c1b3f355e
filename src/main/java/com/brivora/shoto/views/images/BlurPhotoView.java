/*
 * Image view that blurs every loaded image with a BlurPostprocessor added to the Fresco request
 * and registers itself on the app's EventBus when created. All loading entry points are inherited
 * from BaseImageView; only the Uri-based setPhotoUri is overridden, so asset, string and resource
 * loads all end up blurred. Unlike the parent, the request sets no rotation options, and a failed
 * load only clears isLoaded and logs, without calling the callback.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.LogUtil;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

public class BlurPhotoView extends BaseImageView {


    public BlurPhotoView(Context context) {
        super(context);
    }

    public BlurPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadCallback(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    /**
     * Called from the base constructor; in the layout editor it returns before super.init, so no
     * drawee view is created there and the view is not registered on the bus.
     */
    protected void init(Context context){
        if(isInEditMode())
            return;
        super.init(context);
        EventBus.getDefault().register(this);

    }

    /**
     * Builds the same request as the parent with the current progressive flag, optional resize and
     * cache choice, but adds the blur postprocessor and omits auto-rotation.
     */
    protected void setPhotoUri(Uri uri, int width, int height, Drawable placeholderImage, int errorImageRes, boolean ignoreCache) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

        builder.setProgressiveRenderingEnabled(progRenderingEnabled);

        if ((width > 0 && height > 0)) {
            ResizeOptions options = new ResizeOptions(width, height);
            builder.setResizeOptions(options);
        }

        if (ignoreCache) {
            builder.setCacheChoice(ImageRequest.CacheChoice.DEFAULT);
        } else {
            builder.setCacheChoice(ImageRequest.CacheChoice.SMALL);
        }

        /**
         * We are extending the BaseControllerListener.
         * Since i only want to do onFinalImageSet(), onFailure() and onRelease()
         */
        BaseControllerListener cl = new BaseControllerListener() {

            @Override
            public void onSubmit(String id, Object callerContext) {


            }

            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable animatable) {
                isLoaded = true;
                if(callback != null)
                    callback.onFullyLoaded();
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // Only records the failure and logs it; the callback gets no onError here, unlike
                // in BaseImageView.
                isLoaded = false;
                LogUtil.controlledLog(getClass().getName(), "Unable to load image" + throwable.getMessage());
            }

            @Override
            public void onRelease(String id) {
                if(callback != null)
                    callback.onCleared();
            }
        };

        // The blur runs as a postprocessor on the decoded image, so the result depends on the
        // resize above when both sides are positive.
        ImageRequest imageRequest = builder.setPostprocessor(new BlurPostprocessor(getContext())).build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(cl)
                .setAutoPlayAnimations(false)
                .setOldController(mainImageView.getController())
                .build();

        // As in the parent, a null placeholder or non-positive error resource leaves the hierarchy
        // unchanged, and circle rounding overrides the corner radii.
        if (placeholderImage != null)
            mainImageView.getHierarchy().setPlaceholderImage(placeholderImage);
        if (errorImageRes > 0)
            mainImageView.getHierarchy().setFailureImage(errorImageRes);


        if (setAsCircle) {
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
            roundingParams.setRoundAsCircle(true);
            mainImageView.getHierarchy().setRoundingParams(roundingParams);
        }
        if (controller != null) {
            mainImageView.setController(controller);
        }
    }

}
