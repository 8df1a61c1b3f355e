// Stand-in for SmoothRefreshLayout (me.dkzwm.widget.srl), which no registry serves.
// Pull to refresh: when its content is scrolled to the top, a downward drag pulls the header view into
// sight; released past the header's height it starts a refresh and tells the OnRefreshListener, and
// refreshComplete() closes the header again.
package me.dkzwm.widget.srl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import me.dkzwm.widget.srl.extra.IRefreshView;

public class SmoothRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefreshing();

        void onLoadingMore();
    }

    private static final byte STATUS_INIT = 1, STATUS_PREPARE = 2, STATUS_REFRESHING = 3, STATUS_COMPLETE = 5;

    private IRefreshView header;
    private OnRefreshListener listener;
    private byte status = STATUS_INIT;
    private int offset;
    private int durationToClose = 500;
    private float downY, lastY;
    private boolean dragging;
    private ValueAnimator animator;
    private final int touchSlop;

    public SmoothRefreshLayout(Context context) {
        this(context, null);
    }

    public SmoothRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(IRefreshView header) {
        if (this.header != null) removeView(this.header.getView());
        this.header = header;
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, header.getCustomHeight()));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDurationToClose(int duration) {
        durationToClose = duration;
    }

    public boolean isRefreshing() {
        return status == STATUS_REFRESHING;
    }

    public void refreshComplete() {
        refreshComplete(true);
    }

    public void refreshComplete(boolean isSuccessful) {
        if (status != STATUS_REFRESHING) return;
        status = STATUS_COMPLETE;
        if (header != null) header.onRefreshComplete(this, isSuccessful);
        moveTo(0, durationToClose);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (header == null || child != header.getView()) return child;
        }
        return null;
    }

    private int headerHeight() {
        return header == null ? 0 : header.getCustomHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        View content = content();
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) width = content.getMeasuredWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) height = content.getMeasuredHeight();
        }
        if (header != null) {
            header.getView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(headerHeight(), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = content();
        if (content != null) content.layout(0, offset, content.getMeasuredWidth(), offset + content.getMeasuredHeight());
        if (header != null) header.getView().layout(0, offset - headerHeight(), r - l, offset);
    }

    private void setOffset(int value) {
        offset = value;
        requestLayout();
        if (header != null) header.onRefreshPositionChanged(this, status, null);
    }

    private void moveTo(int target, int duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> setOffset((int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (offset == 0 && status != STATUS_REFRESHING) {
                    status = STATUS_INIT;
                    if (header != null) header.onReset(SmoothRefreshLayout.this);
                }
            }
        });
        animator.start();
    }

    /** Starts the pull when the finger has moved down past the touch slop with the content at its top. */
    private boolean detectPull(MotionEvent ev) {
        View content = content();
        if (!isEnabled() || header == null || content == null || status == STATUS_REFRESHING) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && !content.canScrollVertically(-1)) {
                    dragging = true;
                    lastY = ev.getY();
                    if (status == STATUS_INIT) {
                        status = STATUS_PREPARE;
                        header.onRefreshPrepare(this);
                    }
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return detectPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached without interception when no child took the touch: watch for the pull here.
        if (!dragging) {
            detectPull(ev);
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN ? isEnabled() && header != null : dragging;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half of the finger's travel, so the header follows with some resistance.
                setOffset(Math.max(0, offset + (int) ((ev.getY() - lastY) / 2)));
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                header.onFingerUp(this, null);
                if (offset >= headerHeight() && status == STATUS_PREPARE) {
                    status = STATUS_REFRESHING;
                    moveTo(headerHeight(), 200);
                    header.onRefreshBegin(this, null);
                    if (listener != null) listener.onRefreshing();
                } else {
                    moveTo(0, 300);
                }
                break;
        }
        return true;
    }
}
