/*
 * A Drawable that paints nothing and only forwards level changes to an optional
 * ImageLoadingProgress listener. A host that sets this drawable's level can report that level
 * elsewhere through the listener.
 */
package com.brivora.shoto.feature.loadingProgress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CustomProgressBar extends Drawable {

    private ImageLoadingProgress mProgress;
    private Paint paint;

    public interface ImageLoadingProgress{
        abstract void onLevelChange(int level);
    }

    public CustomProgressBar(ImageLoadingProgress progress) {
        mProgress = progress;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The listener may be null. In that case the level change is just passed on to the base
        // Drawable, whose default return of false means no redraw is requested.
        if(mProgress != null){
            mProgress.onLevelChange(level);
        }
        return super.onLevelChange(level);
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because draw leaves the canvas untouched.
        return PixelFormat.TRANSLUCENT;
    }
}
