/*
 * A LinearLayout that watches its direct MultilineToggle children and reports which ones are
 * checked. Each toggle whose toggle is visible when added gets a listener. In single-check mode,
 * checking a non-ignored toggle unchecks the other visible, non-ignored toggles. In multi mode,
 * nothing is unchecked. Reports go out through one of two listener interfaces, debounced by 200
 * ms, so a burst of changes gives a single callback on the UI thread.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivora.shoto.lib.Util;

import java.util.ArrayList;
import java.util.List;

public class SingleCheckableLinearLayout extends LinearLayout {

    private MultiSwitchListener multiSwitchListener;

    private SingleSwitchListener singleSwitchListener;

    private boolean isSingleCheckMode = true;

    /**
     * Collects visible, checked toggles in child order and reports only the first. Toggles marked
     * ignore are never unchecked, so several may be checked together, and the earliest in layout
     * order wins.
     */
    private Runnable notifySingleRunnable = new Runnable() {
        @Override
        public void run() {
        if (singleSwitchListener != null) {
            List<MultilineToggle> checkedToggles = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof MultilineToggle) {
                    MultilineToggle multilineToggle = (MultilineToggle) view;
                    if (multilineToggle.getToggleVisibility() && multilineToggle.isChecked()) {
                        checkedToggles.add(multilineToggle);
                    }
                }
            }

            if (checkedToggles.size() > 0) {
                singleSwitchListener.onChecked(checkedToggles.get(0));
            } else {
                singleSwitchListener.nonChecked();
            }
        }
    }};

    /**
     * Same scan as the single runnable, but hands the listener the whole list of visible, checked
     * toggles.
     */
    private Runnable notifyMultyRunnable = new Runnable() {
        @Override
        public void run() {
            if (multiSwitchListener != null) {
                List<MultilineToggle> toggles = new ArrayList<>();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof MultilineToggle) {
                        MultilineToggle view = (MultilineToggle) child;
                        if (view.getToggleVisibility() && view.isChecked()) {
                            toggles.add(view);
                        }
                    }
                }
                if (toggles.size() > 0) {
                    multiSwitchListener.onChecked(toggles);
                } else {
                    multiSwitchListener.nonChecked();
                }
            }
        }
    };

    public SingleCheckableLinearLayout(Context context) {
        this(context, null);
    }

    public SingleCheckableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Single mode is already the field default. The three-argument constructor alone leaves it
        // at that default too.
        enableSingleCheckMode(true);
    }

    public SingleCheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only direct children are wired up. A toggle whose toggle is hidden when it is
                // added gets no listener, and showing it later does not add one.
                if (parent == SingleCheckableLinearLayout.this && child instanceof MultilineToggle) {
                    MultilineToggle multilineToggle = (MultilineToggle) child;

                    if ((!multilineToggle.getToggleVisibility())) {
                        return;
                    }

                    // -1 is View.NO_ID. The uncheck loop tells toggles apart by id, so toggles
                    // sharing an id would not uncheck each other.
                    if (child.getId() == -1) {
                        child.setId(Util.generateViewId());
                    }

                    SwitchListerClass switchListerClass = new SwitchListerClass();
                    multilineToggle.setCheckedChangeListener(switchListerClass);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }

        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Sends the initial checked state once the XML children exist. The mode is read now, so it
        // fixes which runnable gets posted.
        if (!isSingleCheckMode) {
            notifyMultiCheckListener();
        } else {
            notifySingleCheckListener();
        }
    }

    private class SwitchListerClass implements MultilineToggle.OnCheckedListener {

        @Override
        public void onCheckedChanged(MultilineToggle multilineToggle, boolean isCheck) {
            if (!isSingleCheckMode) {
                notifyMultiCheckListener();
                return;
            }

            // Example: A is checked, and the user then checks B. The loop unchecks A and every
            // other visible, non-ignored toggle. About 200 ms later, onChecked(B) is reported.
            // Unchecking skips this loop entirely.
            if (isCheck && !multilineToggle.isIgnore()) {
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    if (view instanceof MultilineToggle) {
                        MultilineToggle childMultilineToggle = (MultilineToggle) view;
                        if (childMultilineToggle.getToggleVisibility() && childMultilineToggle.getId() != multilineToggle.getId()
                                && !childMultilineToggle.isIgnore()) {
                            childMultilineToggle.setChecked(false);
                        }
                    }
                }
            }
            notifySingleCheckListener();
        }
    }

    public void setSingleSwitchListener(SingleSwitchListener singleSwitchListener) {
        this.singleSwitchListener = singleSwitchListener;
    }

    public void setMultiSwitchListener(MultiSwitchListener multiSwitchListener) {
        this.multiSwitchListener = multiSwitchListener;
    }

    public void enableSingleCheckMode(boolean singleChecked) {
        this.isSingleCheckMode = singleChecked;
    }

    /**
     * Removing before posting restarts the 200 ms wait. Changes 50 ms apart therefore give one
     * callback, 200 ms after the last change.
     */
    private void notifySingleCheckListener() {
        removeCallbacks(notifySingleRunnable);
        postDelayed(notifySingleRunnable, 200);
    }

    private void notifyMultiCheckListener() {
        removeCallbacks(notifyMultyRunnable);
        postDelayed(notifyMultyRunnable, 200);
    }

    public interface SingleSwitchListener {
        void onChecked(MultilineToggle multilineToggle);

        void nonChecked();
    }

    public interface MultiSwitchListener {
        void onChecked(List<MultilineToggle> viewList);

        void nonChecked();
    }

}
