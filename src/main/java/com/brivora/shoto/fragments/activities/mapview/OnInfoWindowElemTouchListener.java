package com.brivora.shoto.fragments.activities.mapview;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch handling for a button drawn in a map info window, which gets no real clicks: a touch shows
 * the pressed background, and lifting the finger on the button shows the normal one again and,
 * 150 ms later (so the pressed look is seen), calls onClickConfirmed. No caller ties it to a marker,
 * so the marker passed on is null.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View view;
    private final Drawable bgDrawableNormal;
    private final Drawable bgDrawablePressed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pressed = false;

    private final Runnable confirmClickRunnable = new Runnable() {
        public void run() {
            if (endPress()) {
                onClickConfirmed(view, null);
            }
        }
    };

    public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
        this.view = view;
        this.bgDrawableNormal = bgDrawableNormal;
        this.bgDrawablePressed = bgDrawablePressed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                && event.getY() >= 0 && event.getY() <= view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) startPress();
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) handler.postDelayed(confirmClickRunnable, 150);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) endPress();
                break;
            case MotionEvent.ACTION_CANCEL:
                endPress();
                break;
        }
        return false;
    }

    private void startPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(confirmClickRunnable);
            view.setBackground(bgDrawablePressed);
        }
    }

    private boolean endPress() {
        if (!pressed) return false;
        pressed = false;
        handler.removeCallbacks(confirmClickRunnable);
        view.setBackground(bgDrawableNormal);
        return true;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
