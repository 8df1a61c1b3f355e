/*
 * Zoomable Fresco drawee that loads a URI, possibly an animated GIF, and reports progress to an
 * ImageLoadedCallback. setPhotoUri turns off the zoom matrix and builds a controller. Its listener
 * turns the matrix back on and passes the image size to update whenever an intermediate or final
 * image arrives. The listener also keeps the final Animatable so start and stop can control
 * playback later, and a failure turns the matrix off again and reports onError.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.util.LogUtil;

import javax.annotation.Nullable;

import me.relex.photodraweeview.PhotoDraweeView;

public class GIFDraweeView extends PhotoDraweeView {

    /**
     * This is read when setPhotoUri builds the controller, so it must be set before loading to
     * take effect.
     */
    private boolean autoplayAnimations = false;

    private Animatable animatable = null;

    private boolean isLoaded = false;

    ImageLoadedCallback callback;

    public GIFDraweeView(Context context) {
        super(context);
    }

    public GIFDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    /**
     * Because update also fires onFullyLoaded, any image with size info, whether intermediate or
     * final, reports here as well as through the listener.
     */
    @Override
    public void update(int imageWidth, int imageHeight) {
        super.update(imageWidth, imageHeight);
        if (callback != null) {
            callback.onFullyLoaded();
        }
    }

    @Override
    public void setPhotoUri(Uri uri, Context callerContext) {
        // Zoom stays off until the listener sets an image and passes its size to update.
        setEnableDraweeMatrix(false);

        // Cleared so that start and stop do nothing while the new image is loading.
        animatable = null;
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo,
                                        @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                isLoaded = true;
                setEnableDraweeMatrix(true);
                if (imageInfo != null) {
                    update(imageInfo.getWidth(), imageInfo.getHeight());
                }
                if (callback != null) {
                    callback.onFullyLoaded();
                }

                // Stored last; for a still image Fresco passes null here, so start and stop stay
                // no-ops.
                animatable = anim;
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                isLoaded = false;
                super.onFailure(id, throwable);
                setEnableDraweeMatrix(false);
                if (callback != null) {
                    callback.onError();
                }
                LogUtil.controlledLog(getClass().getName(), "Unable to load image" + throwable.getMessage());
            }

            @Override
            public void onRelease(String id) {

                // Fresco calls onRelease when the controller lets go of its image, so the callback
                // treats that as a clear.
                if (callback != null) {
                    callback.onCleared();
                }
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                super.onIntermediateImageFailed(id, throwable);

                setEnableDraweeMatrix(false);
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                super.onIntermediateImageSet(id, imageInfo);
                setEnableDraweeMatrix(true);
                if (imageInfo != null) {
                    update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }

            @Override
            public void onSubmit(String id, Object callerContext) {
            }
        };

        // Passing the old controller lets Fresco reuse it instead of building a fresh one.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(autoplayAnimations)
                .setCallerContext(callerContext)
                .setOldController(getController())
                .setControllerListener(controllerListener)
                .build();
        setController(controller);
    }

    public void start() {
        if (animatable != null) {
            animatable.start();
        }
    }

    public void stop() {
        if (animatable != null) {
            animatable.stop();
        }
    }

    public void setAutoplayAnimations(boolean autoplayGif) {
        this.autoplayAnimations = autoplayGif;
    }
}
