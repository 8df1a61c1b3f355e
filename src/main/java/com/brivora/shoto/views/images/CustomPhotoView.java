/*
 * Image view that reports clears to its load callback and, once initialized, listens on the event
 * bus.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.eventbus.EventBus;

public class CustomPhotoView extends BaseImageView {

    public CustomPhotoView(Context context) {
        super(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLoadCallback(ImageLoadedCallback loadCallback) {
        this.callback = loadCallback;
    }

    @Override
    protected void init(Context context) {
        // In the layout editor both the base setup and the event bus registration are skipped, so
        // a preview has no subscriber.
        if (isInEditMode()) {
            return;
        }

        super.init(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void clearView() {
        // The callback receives onCleared only after the base class has cleared the image.
        super.clearView();

        if(callback != null) {
            callback.onCleared();
        }
    }
}
