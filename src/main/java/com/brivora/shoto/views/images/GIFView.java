/*
 * BaseImageView variant that plays animated images through Fresco and reports load results to its
 * callback. loadGif builds a controller for the inner drawee and applies the inherited placeholder
 * and circle settings. Once the final image is set, it keeps the Animatable so that start and stop
 * can control playback.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.LogUtil;

public class GIFView extends BaseImageView {

    private boolean autoplayAnimations = false;
    private Animatable animatable = null;

    public GIFView(Context context) {
        super(context);
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GIFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLoadCallback(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void init(Context context) {
        // In the layout editor neither the base setup nor the event bus registration happens.
        if (isInEditMode()) {
            return;
        }

        super.init(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void clearView() {
        super.clearView();

        if (callback != null) {
            callback.onCleared();
        }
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

    /**
     * Takes effect at the next loadGif, where the controller is built.
     */
    public void setAutoplayAnimations(boolean autoplayGif) {
        this.autoplayAnimations = autoplayGif;
    }

    public void loadGif(Uri asset) {
        // Dropping the old animatable makes start and stop no-ops until the new final image is
        // set.
        animatable = null;
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                // isLoaded is the inherited flag; it becomes true only after a final image and is
                // reset on failure.
                isLoaded = true;

                if (callback != null) {
                    callback.onFullyLoaded();
                }

                animatable = anim;
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                isLoaded = false;

                if (callback != null) {
                    callback.onError();
                }
                LogUtil.controlledLog(getClass().getName(), "Unable to load image" + throwable.getMessage());
            }

            @Override
            public void onRelease(String id) {
                if (callback != null) {
                    callback.onCleared();
                }
            }

            @Override
            public void onSubmit(String id, Object callerContext) {
            }
        };

        // The inner drawee's old controller is passed so that Fresco can reuse it.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(asset)
                .setControllerListener(listener)
                .setAutoPlayAnimations(autoplayAnimations)
                .setOldController(mainImageView.getController())
                .build();

        // The placeholder is applied only when one was set; otherwise the hierarchy keeps the one
        // it already had.
        if (placeHolder != null)
            mainImageView.getHierarchy().setPlaceholderImage(placeHolder);


        if (setAsCircle) {
            // Circle rounding applies only when the inherited setAsCircle flag is set; otherwise
            // the existing rounding is left as it is.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
            roundingParams.setRoundAsCircle(true);
            mainImageView.getHierarchy().setRoundingParams(roundingParams);
        }

        if (controller != null) {
            mainImageView.setController(controller);
        }
    }
}
