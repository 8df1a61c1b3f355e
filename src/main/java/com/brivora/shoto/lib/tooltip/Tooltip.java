package com.brivora.shoto.lib.tooltip;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Tooltips: a bubble placed over the activity's window next to an anchor view, above (TOP) or below
 * (BOTTOM) it, with an optional arrow pointing at the anchor. The bubble takes its background,
 * padding and text colour from the style given to withStyleId. A custom view shows its text in its
 * TextView with id android:id/text1. The bubble follows the anchor while shown.
 */
public final class Tooltip {

    private Tooltip() {
    }

    public enum Gravity {TOP, BOTTOM}

    public interface TooltipView {
        void show();

        /** Fades out and then leaves the window. */
        void hide();

        /** Leaves the window at once. */
        void remove();

        boolean isShown();

        void setText(CharSequence text);

        void setTextColor(int color);

        /** The view inflated from withCustomView, or null. */
        View getCustomView();
    }

    /** Whether a touch inside or outside the bubble closes it, and whether that touch stops there. */
    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration = -1;
        int maxWidth;
        boolean fitToScreen, withArrow, withOverlay;
        int styleId;
        int customViewRes;
        CharSequence text;
        Animator floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        /** showDuration in ms hides the tooltip after that long; 0 or less keeps it. */
        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            this.closePolicy = policy;
            this.showDuration = showDuration;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** Keeps the bubble inside the window's width. */
        public Builder fitToScreen(boolean fit) {
            this.fitToScreen = fit;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.withArrow = arrow;
            return this;
        }

        /** Dims the window behind the tooltip. */
        public Builder withOverlay(boolean overlay) {
            this.withOverlay = overlay;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withCustomView(int layoutRes) {
            this.customViewRes = layoutRes;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** An animation run on the bubble while it is shown (for example a gentle float), or null. */
        public Builder floatingAnimation(Animator animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new Layer(context, builder);
    }

    /** Fills the window; holds the bubble and draws the arrow. */
    @SuppressLint("ViewConstructor")
    static final class Layer extends FrameLayout implements TooltipView, ViewTreeObserver.OnPreDrawListener {
        private final Builder builder;
        private final FrameLayout bubble;
        private final View customView;
        private final TextView textView;
        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        private final int arrowSize;
        private final Runnable hideRunnable = this::hide;

        Layer(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            arrowSize = (int) (8 * getResources().getDisplayMetrics().density);
            bubble = new FrameLayout(context, null, 0, builder.styleId);
            if (builder.customViewRes != 0) {
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, bubble, false);
                bubble.addView(customView);
                textView = customView.findViewById(android.R.id.text1);
            } else {
                customView = null;
                textView = new TextView(context, null, 0, builder.styleId);
                textView.setBackground(null);
                textView.setPadding(0, 0, 0, 0);
                bubble.addView(textView);
            }
            setText(builder.text);
            addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            arrowPaint.setColor(bubble.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) bubble.getBackground()).getColor() : Color.DKGRAY);
            if (builder.withOverlay) setBackgroundColor(0x66000000);
            setWillNotDraw(false);
        }

        @Override
        public void show() {
            removeCallbacks(hideRunnable);
            animate().cancel();
            setAlpha(1f);
            if (getParent() == null) {
                Activity activity = Utils.getActivity(getContext());
                if (activity == null) return;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            if (builder.floatingAnimation != null) {
                builder.floatingAnimation.setTarget(bubble);
                builder.floatingAnimation.start();
            }
            if (builder.showDuration > 0) postDelayed(hideRunnable, builder.showDuration);
        }

        @Override
        public void hide() {
            if (getParent() == null) return;
            animate().alpha(0f).setDuration(150).withEndAction(this::remove).start();
        }

        @Override
        public void remove() {
            removeCallbacks(hideRunnable);
            if (builder.floatingAnimation != null) builder.floatingAnimation.cancel();
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        }

        @Override
        public void setText(CharSequence text) {
            if (textView != null) textView.setText(text);
        }

        @Override
        public void setTextColor(int color) {
            if (textView != null) textView.setTextColor(color);
        }

        @Override
        public View getCustomView() {
            return customView;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (builder.maxWidth > 0 && bubble.getMeasuredWidth() > builder.maxWidth) {
                bubble.measure(MeasureSpec.makeMeasureSpec(builder.maxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        }

        /** Places the bubble next to the anchor's current position, every frame while shown. */
        @Override
        public boolean onPreDraw() {
            View anchor = builder.anchor;
            if (anchor == null) return true;
            int[] anchorAt = new int[2], selfAt = new int[2];
            anchor.getLocationInWindow(anchorAt);
            getLocationInWindow(selfAt);
            float centreX = anchorAt[0] - selfAt[0] + anchor.getWidth() / 2f;
            int gap = builder.withArrow ? arrowSize : 0;
            boolean top = builder.gravity == Gravity.TOP;
            float y = top ? anchorAt[1] - selfAt[1] - bubble.getHeight() - gap
                    : anchorAt[1] - selfAt[1] + anchor.getHeight() + gap;
            float x = centreX - bubble.getWidth() / 2f;
            if (builder.fitToScreen) x = Math.max(0, Math.min(x, getWidth() - bubble.getWidth()));
            bubble.setTranslationX(x);
            bubble.setTranslationY(y);
            arrow.reset();
            if (builder.withArrow) {
                float base = top ? y + bubble.getHeight() : y;
                float point = top ? base + arrowSize : base - arrowSize;
                arrow.moveTo(centreX, point);
                arrow.lineTo(centreX - arrowSize, base);
                arrow.lineTo(centreX + arrowSize, base);
                arrow.close();
            }
            return true;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            canvas.drawPath(arrow, arrowPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            float x = event.getX() - bubble.getTranslationX(), y = event.getY() - bubble.getTranslationY();
            boolean inside = x >= 0 && y >= 0 && x < bubble.getWidth() && y < bubble.getHeight();
            ClosePolicy policy = builder.closePolicy;
            if (inside ? policy.insideClose : policy.outsideClose) hide();
            return inside ? policy.insideConsume : policy.outsideConsume;
        }
    }
}
