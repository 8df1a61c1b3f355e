/*
 * Zoomable drawee that loads one photo through Fresco and reports to an optional
 * ImageLoadedCallback. setPhotoUri builds an auto-rotating request, passes in the current
 * controller for reuse, and attaches a listener. That listener turns the drawee matrix on when an
 * intermediate or final image is set, and off on either kind of failure. Each update with image
 * dimensions calls onFullyLoaded, so the callback can fire for an intermediate image as well as
 * the final one. onError fires only when the final image fails.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brivora.shoto.interfaces.ImageLoadedCallback;

import me.relex.photodraweeview.PhotoDraweeView;

public class SinglePhotoDraweeView extends PhotoDraweeView {

    /**
     * May be null. The listener reads it when each event fires, so it can be set or replaced after
     * setPhotoUri has been called.
     */
    ImageLoadedCallback callback;

    public SinglePhotoDraweeView(Context context) {
        super(context);
    }

    public SinglePhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void update(int imageWidth, int imageHeight) {
        // The dimensions reach PhotoDraweeView before the callback is told, so the callback runs
        // after the view has them.
        super.update(imageWidth, imageHeight);

        if(callback != null) {
            callback.onFullyLoaded();
        }
    }

    /**
     * Set the photo uri
     *
     * @param uri the photo uri
     */
    public void setPhotoUri(Uri uri, Context callerContext) {

        // Keeps the matrix off while the new request is pending; the listener switches it back on
        // once an image is set.
        setEnableDraweeMatrix(false);

        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Auto-rotation applies the orientation stored in the image's metadata, so photos display
        // upright.
        imageRequestBuilder.setRotationOptions(RotationOptions.autoRotate());
        imageRequestBuilder.setCacheChoice(ImageRequest.CacheChoice.DEFAULT);

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequestBuilder.build())
                .setCallerContext(callerContext)
                .setOldController(getController());

        builder.setControllerListener(new BaseControllerListener<ImageInfo>() {

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                // A failed final load leaves the matrix off, then reports the error.
                setEnableDraweeMatrix(false);

                if(callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                setEnableDraweeMatrix(true);
                // The matrix is already on at this point, but with no image info update is
                // skipped, so onFullyLoaded does not fire.
                if (imageInfo == null) {
                    return;
                }
                update(imageInfo.getWidth(), imageInfo.getHeight());
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                super.onIntermediateImageFailed(id, throwable);
                // Only the matrix is switched off: onError is not called, because the final image
                // may still load.
                setEnableDraweeMatrix(false);
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                super.onIntermediateImageSet(id, imageInfo);
                setEnableDraweeMatrix(true);
                if (imageInfo == null) {
                    return;
                }
                update(imageInfo.getWidth(), imageInfo.getHeight());
            }
        });
        setController(builder.build());
    }
}
