package com.brivora.shoto.threads.runnables;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.cache.MainCache;

/**
 * Counts cache and display references to one bitmap; once both are at zero after it has been
 * shown, the bitmap is passed to MainCache.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int cacheCount = 0;

    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Bitmap bitmap) {
        super(CustomApplication.getContext().getResources(), bitmap);
    }

    /**
     * Does state check and resolves reference counting
     * @param isDisplayed have we started or stopped displaying this asset
     */
    public void setIsDisplayed(boolean isDisplayed){
        synchronized (this){
            if(isDisplayed) {
                displayCount++;
                hasBeenDisplayed = true;
            }
            else
                displayCount--;
        }
        // Runs after every change, so the bitmap can be passed on again while both counts stay at
        // or below zero.
        checkState();
    }

    public void setWasDisplayed(){
        hasBeenDisplayed = true;
    }

    /**
     * Does state check and resolves reference counting
     * @param isCached have we started or stopped caching this asset
     */
    public void setIsCached(boolean isCached){
        synchronized (this) {
            if(isCached)
                cacheCount++;
            else
                cacheCount--;
        }
        checkState();
    }

    private synchronized void checkState(){
        // Counts below zero still mean unused, and a bitmap that was never displayed is never
        // passed on.
        if(cacheCount <= 0 &&
               displayCount <= 0 &&
               hasBeenDisplayed &&
               hasValidBitmap()){

            Bitmap bitmap = getBitmap();
            // Only mutable bitmaps are passed to MainCache.
            if(bitmap.isMutable())
                MainCache.getInstance().addSoftReference(bitmap);
        }
    }

    public synchronized boolean hasValidBitmap(){
        Bitmap bitmap = getBitmap();

        return bitmap != null && !bitmap.isRecycled();
    }
}
