/*
 * A pressable text view that lets several callbacks watch its clicks. performClick runs every
 * registered callback, in the order added, before the normal click handling.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class HideBaseText extends AlphaBaseText {

    public interface AlphaBaseTextCallback {
        void onClick();
    }

    public HideBaseText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideBaseText(Context context) {
        super(context);
    }

    /**
     * Duplicates are allowed, and remove takes out only the first matching entry.
     */
    List<AlphaBaseTextCallback> alphaBaseTextCallbackList = new ArrayList<AlphaBaseTextCallback>();

    @Override
    public boolean performClick() {
        for(AlphaBaseTextCallback alphaBaseTextCallback: alphaBaseTextCallbackList){
            alphaBaseTextCallback.onClick();
        }
        // The superclass result is returned, so the callbacks do not change whether the click
        // counts as handled.
        return super.performClick();
    }

    public void addClickListeners(AlphaBaseTextCallback alphaBaseTextCallback) {
        alphaBaseTextCallbackList.add(alphaBaseTextCallback);
    }

    public void removeClickListeners(AlphaBaseTextCallback alphaBaseTextCallback) {
        alphaBaseTextCallbackList.remove(alphaBaseTextCallback);
    }
}
