// Stand-in for the Tooltip library (com.fenchtose.tooltip), which no registry serves.
// A layer added over the whole of a given ViewGroup that places its content next to an anchor view
// (position 0 left, 1 top, 2 right, 3 bottom), draws a triangular tip pointing at the anchor and,
// when cancelable, leaves on a tap.
package com.fenchtose.tooltip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

@SuppressLint("ViewConstructor")
public class Tooltip extends ViewGroup {

    private static final int LEFT = 0, TOP = 1, RIGHT = 2, BOTTOM = 3;

    private final View content;
    private final View anchor;
    private final int position;
    private final Tip tip;
    private final boolean autoAdjust;
    private final TooltipAnimation animation;
    private final Listener listener;
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tipPath = new Path();
    private final Runnable autoCancelRunnable = this::dismiss;
    private boolean dismissed;

    public interface Listener {
        void onDismissed();
    }

    /** The triangle between the content and the anchor: its base width, its height and its colour. */
    public static class Tip {
        final int width, height, color;

        public Tip(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    private Tooltip(Builder b) {
        super(b.context);
        content = b.content;
        anchor = b.anchor;
        position = b.position;
        tip = b.tip;
        autoAdjust = b.autoAdjust;
        animation = b.animation;
        listener = b.listener;
        if (tip != null) tipPaint.setColor(tip.color);
        setWillNotDraw(false);
        addView(content, content.getLayoutParams() != null ? content.getLayoutParams()
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (b.cancelable) setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] anchorAt = new int[2], selfAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        getLocationInWindow(selfAt);
        int ax = anchorAt[0] - selfAt[0], ay = anchorAt[1] - selfAt[1];
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
        int tipH = tip != null ? tip.height : 0;
        int left, top;
        if (position == LEFT || position == RIGHT) {
            top = ay + (anchor.getHeight() - h) / 2;
            left = position == LEFT ? ax - w - tipH : ax + anchor.getWidth() + tipH;
            if (autoAdjust) top = Math.max(0, Math.min(top, getHeight() - h));
        } else {
            left = ax + (anchor.getWidth() - w) / 2;
            top = position == TOP ? ay - h - tipH : ay + anchor.getHeight() + tipH;
            if (autoAdjust) left = Math.max(0, Math.min(left, getWidth() - w));
        }
        content.layout(left, top, left + w, top + h);

        tipPath.reset();
        if (tip == null) return;
        float half = tip.width / 2f;
        if (position == LEFT || position == RIGHT) {
            float cy = ay + anchor.getHeight() / 2f;
            float base = position == LEFT ? left + w : left;
            float point = position == LEFT ? base + tipH : base - tipH;
            tipPath.moveTo(point, cy);
            tipPath.lineTo(base, cy - half);
            tipPath.lineTo(base, cy + half);
        } else {
            float cx = ax + anchor.getWidth() / 2f;
            float base = position == TOP ? top + h : top;
            float point = position == TOP ? base + tipH : base - tipH;
            tipPath.moveTo(cx, point);
            tipPath.lineTo(cx - half, base);
            tipPath.lineTo(cx + half, base);
        }
        tipPath.close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tip != null) canvas.drawPath(tipPath, tipPaint);
    }

    public void dismiss() {
        removeCallbacks(autoCancelRunnable);
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent == null || dismissed) return;
        dismissed = true;
        if (animation != null && animation.type == TooltipAnimation.FADE) {
            animate().alpha(0f).setDuration(animation.duration).withEndAction(() -> parent.removeView(this)).start();
        } else {
            parent.removeView(this);
        }
        if (listener != null) listener.onDismissed();
    }

    public static class Builder {
        private final Context context;
        private View anchor, content;
        private int position = TOP;
        private ViewGroup root;
        private Tip tip;
        private boolean checkForPreDraw, autoAdjust, cancelable;
        private TooltipAnimation animation;
        private int autoCancelMs;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View view, int position) {
            this.anchor = view;
            this.position = position;
            return this;
        }

        public Builder content(View view) {
            this.content = view;
            return this;
        }

        public Builder into(ViewGroup root) {
            this.root = root;
            return this;
        }

        public Builder withTip(Tip tip) {
            this.tip = tip;
            return this;
        }

        /** Waits for the anchor's next draw pass before showing, so a fresh anchor has its place. */
        public Builder checkForPreDraw(boolean check) {
            this.checkForPreDraw = check;
            return this;
        }

        /** Keeps the content inside the layer along the anchor's side. */
        public Builder autoAdjust(boolean autoAdjust) {
            this.autoAdjust = autoAdjust;
            return this;
        }

        public Builder animate(TooltipAnimation animation) {
            this.animation = animation;
            return this;
        }

        /** Dismisses the tooltip this many milliseconds after it shows; 0 or less keeps it. */
        public Builder autoCancel(int ms) {
            this.autoCancelMs = ms;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder withListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Tooltip show() {
            final Tooltip tooltip = new Tooltip(this);
            if (checkForPreDraw && !anchor.isLaidOut()) {
                anchor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        anchor.getViewTreeObserver().removeOnPreDrawListener(this);
                        attach(tooltip);
                        return true;
                    }
                });
            } else {
                attach(tooltip);
            }
            return tooltip;
        }

        private void attach(Tooltip tooltip) {
            root.addView(tooltip, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (animation != null && animation.type == TooltipAnimation.FADE) {
                tooltip.setAlpha(0f);
                tooltip.animate().alpha(1f).setDuration(animation.duration).start();
            }
            if (autoCancelMs > 0) tooltip.postDelayed(tooltip.autoCancelRunnable, autoCancelMs);
        }
    }
}
