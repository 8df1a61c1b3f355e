/*
 * Base cancellable task tied to an image view through a weak reference. next() turns false once
 * the task is cancelled, once the view is gone, or when the view's continueLoad rejects the asset,
 * and cleanup() notifies the registered callback when the task ends.
 */
package com.brivora.shoto.threads.runnables;

import android.graphics.Bitmap;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.CancellableRunnable;
import com.brivora.shoto.interfaces.RunnableFinishedCallback;
import com.brivora.shoto.views.images.BaseImageView;

import java.lang.ref.WeakReference;

public class BaseImageRunnable implements CancellableRunnable {
    Boolean isCancelled = false;

    WeakReference<BaseImageView> image;
    BaseImageView.size size;
    AssetInterface asset;
    String assetId;
    RecyclingBitmapDrawable bitmapDrawable;

    RunnableFinishedCallback callback;

    protected RecyclingBitmapDrawable makeDrawable(Bitmap bitmap){
        return new RecyclingBitmapDrawable(bitmap);
    }

    protected Boolean validBitmap(){
        return bitmapDrawable!= null && bitmapDrawable.hasValidBitmap();
    }

    @Override
    public Boolean next() {
        // A null reference and a collected view both make next() false, so work stops once the
        // view is gone.
        BaseImageView view = image != null ? image.get() : null;
        return !isCancelled() && view != null && view.continueLoad(asset);
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    @Override
    public Boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void addCallback(RunnableFinishedCallback callback) {
        // Replaces any earlier callback; only the last one added is notified.
        this.callback = callback;
    }

    protected void cleanup(){
        if(callback != null)
            callback.finished();
    }

    @Override
    public void run() {}
}
