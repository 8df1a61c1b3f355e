// Stand-in for the SparkButton library (com.varunest.sparkbutton), which no registry serves.
// A checkable icon: a click toggles it, bounces the icon and tells the SparkEventListener. The icons
// come from the layout attributes app:sparkbutton_activeImage and app:sparkbutton_inActiveImage.
package com.varunest.sparkbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SparkButton extends FrameLayout {

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private final ImageView imageView;
    private final int activeImage, inactiveImage;
    private boolean checked;
    private SparkEventListener listener;

    public SparkButton(Context context) {
        this(context, null);
    }

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        activeImage = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NS, "sparkbutton_activeImage", 0);
        inactiveImage = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NS, "sparkbutton_inActiveImage", 0);
        imageView = new AppCompatImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        showState();
        setOnClickListener(v -> {
            setChecked(!checked);
            if (listener != null) listener.onEvent(imageView, checked);
            if (checked) playAnimation();
        });
    }

    public boolean isChecked() {
        return checked;
    }

    /** Changes the state without telling the listener. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        showState();
    }

    public void setEventListener(SparkEventListener listener) {
        this.listener = listener;
    }

    private void showState() {
        int res = checked ? activeImage : inactiveImage;
        if (res != 0) imageView.setImageResource(res);
        imageView.setActivated(checked);
    }

    private void playAnimation() {
        ObjectAnimator bounce = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat(SCALE_X, 0.6f, 1.2f, 1f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 0.6f, 1.2f, 1f));
        bounce.setDuration(500);
        bounce.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) listener.onEventAnimationStart(imageView, checked);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onEventAnimationEnd(imageView, checked);
            }
        });
        bounce.start();
    }
}
