/*
 * Extends the Material tab layout so code can select a tab with or without notifying its own
 * listener, bolds the custom text view of the selected tab, and ignores touches while fully
 * transparent. setTabSelectionListener stores one listener and registers a wrapper that forwards
 * callbacks only while signal is true. setSelectedTabPosition sets that flag before selecting, and
 * the wrapper's selected and reselected callbacks reset it to true. setAlpha keeps showingTab in
 * step with the alpha, and dispatchTouchEvent checks it.
 */
package com.brivora.shoto.views.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.views.textViews.BaseTextView;

public class BaseTabLayout extends TabLayout {

    private OnTabSelectedListener tabSelectionListener;
    private int selectedTab = 0;
    // if signal set to false don't call the listener it is silent
    private boolean signal = true;
    /**
     * False while alpha is zero or below, so a hidden layout takes no touches.
     */
    private boolean showingTab = true;


    public BaseTabLayout(Context context) {
        super(context);
    }

    public BaseTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public BaseTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call adds another wrapper to the layout, and every wrapper forwards to the listener
     * stored most recently.
     */
    public void setTabSelectionListener(OnTabSelectedListener listener) {
        this.tabSelectionListener = listener;
        this.addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                if (signal && tabSelectionListener != null) {
                    tabSelectionListener.onTabSelected(tab);
                }
                // The typeface change runs whether or not signal is set, so a silent selection
                // still bolds the new tab and unbolds the old one.
                View view = tab.getCustomView();
                if (view instanceof BaseTextView) {
                    ((BaseTextView) view).setTypeFace(getContext(), Typeface.BOLD);
                }
                // The selected and reselected callbacks set the flag back to true, so a false value
                // also holds back the old tab's unselected callback that runs first, and applies
                // only until the selection ends.
                signal = true;
            }

            @Override
            public void onTabUnselected(Tab tab) {
                if (signal && tabSelectionListener != null) {
                    tabSelectionListener.onTabUnselected(tab);
                }
                View view = tab.getCustomView();
                if (view instanceof BaseTextView) {
                    ((BaseTextView) view).setTypeFace(getContext(), Typeface.NORMAL);
                }
            }

            @Override
            public void onTabReselected(Tab tab) {
                if (signal && tabSelectionListener != null) {
                    tabSelectionListener.onTabReselected(tab);
                }
                signal = true;
            }
        });
    }

    /**
     * The flag is set before select() so the callbacks it triggers see it. Example: with tab 0
     * selected, setSelectedTabPosition(2, false) unselects tab 0 and selects tab 2 without
     * notifying the listener, then signal is true again. If getTabAt returns null, nothing is
     * selected and the given flag stays until the next selection.
     */
    public void setSelectedTabPosition(int selected, boolean signal) {
        this.signal = signal;
        Tab tab = this.getTabAt(selected);
        if (tab != null) {
            tab.select();
        }
        selectedTab = selected;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false hands the event to no child, so the tabs cannot be tapped.
        if (!showingTab) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Example: setAlpha(0f) blocks touches, and setAlpha(0.01f) allows them again.
        showingTab = !(alpha <= 0);
    }
}
