package com.brivora.shoto.views;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Moves a view up or down from where its layout placed it, and keeps the offset through later
 * layouts. It also holds the view's expanded position, recorded by the caller with setMargins.
 * There is one helper per view.
 */
public class ViewOffsetHelper {

    private static final Map<View, ViewOffsetHelper> HELPERS = new WeakHashMap<>();

    private final View view;
    private int layoutTop;
    private int offsetTop;
    private int leftExpanded;
    private int topExpanded;

    private ViewOffsetHelper(View view) {
        this.view = view;
    }

    public static ViewOffsetHelper getViewOffsetHelper(View view) {
        ViewOffsetHelper helper = HELPERS.get(view);
        if (helper == null) {
            helper = new ViewOffsetHelper(view);
            HELPERS.put(view, helper);
            final ViewOffsetHelper created = helper;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    HELPERS.put(v, created);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    HELPERS.remove(v);
                }
            });
        }
        return helper;
    }

    /** Records the view's expanded left and top. */
    public void setMargins(int left, int top) {
        leftExpanded = left;
        topExpanded = top;
    }

    public int getLeftExpanded() {
        return leftExpanded;
    }

    public int getTopExpanded() {
        return topExpanded;
    }

    /** Call after the view is laid out: its new top becomes the base and the offset is applied again. */
    public void onViewLayout() {
        layoutTop = view.getTop();
        applyOffset();
    }

    /** Places the view offset pixels below its laid-out top (negative moves it up). */
    public void setTopAndBottomOffset(int offset) {
        if (offsetTop != offset) {
            offsetTop = offset;
            applyOffset();
        }
    }

    private void applyOffset() {
        view.offsetTopAndBottom(offsetTop - (view.getTop() - layoutTop));
    }
}
