// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry serves under this package.
// An ImageView that fits its image in the centre and lets the user zoom (pinch, or double tap through
// the 1x / 1.75x / 3x steps) and pan; a single tap is a click.
package com.github.chrisbanes.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f, MEDIUM_SCALE = 1.75f, MAX_SCALE = 3f;

    private Matrix base, zoom;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        base = new Matrix();
        zoom = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * d.getScaleFactor()));
                zoomBy(target / getScale(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e)) return true;
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null) return doubleTapListener.onDoubleTap(e);
                float next = getScale() < MEDIUM_SCALE ? MEDIUM_SCALE : getScale() < MAX_SCALE ? MAX_SCALE : MIN_SCALE;
                setScale(next, e.getX(), e.getY(), true);
                return true;
            }
        });
    }

    /** Replaces the built-in double-tap zoom; a tap it leaves unhandled is still a click. */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public float getMinimumScale() {
        return MIN_SCALE;
    }

    public float getMediumScale() {
        return MEDIUM_SCALE;
    }

    public float getMaximumScale() {
        return MAX_SCALE;
    }

    public float getScale() {
        float[] v = new float[9];
        zoom.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /** Zooms to scale about the focal point (in view pixels), gradually when animate is set. */
    public void setScale(float scale, final float focalX, final float focalY, boolean animate) {
        if (!animate) {
            zoomBy(scale / getScale(), focalX, focalY);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration(200);
        animator.addUpdateListener(a -> zoomBy((float) a.getAnimatedValue() / getScale(), focalX, focalY));
        animator.start();
    }

    private void zoomBy(float factor, float focalX, float focalY) {
        zoom.postScale(factor, factor, focalX, focalY);
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) fitImage();
    }

    /** Base matrix: the whole image centred in the view; the zoom is reset. */
    private void fitImage() {
        Drawable d = getDrawable();
        if (base == null) return; // called from the super constructor, before the fields exist
        base.reset();
        zoom.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** Keeps the zoomed image over the view: centred when smaller, with no gap at an edge when larger. */
    private void apply() {
        Drawable d = getDrawable();
        Matrix draw = new Matrix(base);
        draw.postConcat(zoom);
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            draw.mapRect(r);
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                    : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                    : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
            zoom.postTranslate(dx, dy);
            draw.postTranslate(dx, dy);
        }
        setImageMatrix(draw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, the drag pans the image instead of paging the parent.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        return true;
    }
}
