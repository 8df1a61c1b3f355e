package com.brivora.shoto.lib.fastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A handle along the list's right edge that follows the list's scroll position; dragging it
 * scrolls the list to the same relative position, with a bubble showing the section title of the
 * adapter (when it is a SectionTitleProvider).
 */
public class FastScroller extends LinearLayout {
    private final TextView bubble;
    private final View handle;
    private final GradientDrawable bubbleBackground = new GradientDrawable();
    private final GradientDrawable handleBackground = new GradientDrawable();
    private RecyclerView recyclerView;
    private boolean dragging = false;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;

        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        bubbleBackground.setCornerRadius(16 * density);
        bubble.setBackground(bubbleBackground);
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        handle = new View(context);
        handleBackground.setCornerRadius(3 * density);
        handle.setBackground(handleBackground);
        addView(handle, new LayoutParams((int) (6 * density), (int) (48 * density)));

        setBubbleColor(Color.GRAY);
        setHandleColor(Color.GRAY);
    }

    public void setBubbleColor(int color) {
        bubbleBackground.setColor(color);
    }

    public void setHandleColor(int color) {
        handleBackground.setColor(color);
    }

    public void setBubbleTextAppearance(int textAppearanceRes) {
        bubble.setTextAppearance(textAppearanceRes);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!dragging) {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    setScrollerPosition(range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0f);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < handle.getX() - handle.getWidth()) {
                    return false;
                }
                dragging = true;
                bubble.setVisibility(VISIBLE);
                // falls through: the handle jumps to the touch
            case MotionEvent.ACTION_MOVE:
                float range = getHeight() - handle.getHeight();
                float relative = range > 0 ? Math.max(0f, Math.min(1f, (event.getY() - handle.getHeight() / 2f) / range)) : 0f;
                setScrollerPosition(relative);
                scrollListTo(relative);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setScrollerPosition(float relative) {
        float handleY = relative * (getHeight() - handle.getHeight());
        handle.setY(handleY);
        float bubbleY = handleY + handle.getHeight() / 2f - bubble.getHeight() / 2f;
        bubble.setY(Math.max(0, Math.min(bubbleY, getHeight() - bubble.getHeight())));
    }

    private void scrollListTo(float relative) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        int position = Math.min(itemCount - 1, (int) (relative * itemCount));
        recyclerView.scrollToPosition(position);
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }
}
