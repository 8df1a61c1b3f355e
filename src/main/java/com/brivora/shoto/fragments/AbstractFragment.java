/*
 * Base fragment that supplies default no-op or fixed-value hooks for subclasses, a lookup of the
 * shared loading screen in a given root view, and tooltip builders with a fixed style. getContext
 * is tied to the hosting activity, and both tooltip builders build from that activity, so they are
 * meant for use while the fragment is attached.
 */
package com.brivora.shoto.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.fragment.app.Fragment;

import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.CenteredLoadingScreen;

public abstract class AbstractFragment extends Fragment {
    protected CenteredLoadingScreen centeredLoadingScreen;

    /**
     * The default returns true and does nothing else.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Returns the host activity, so the result is null whenever the fragment is not attached to
     * one.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    public boolean isEditable() {
        return false;
    }

    public void setEditable(boolean editable) {

    }

    /**
     * Expects rootView to contain a view with id loadingScreen; if none is found the field is left
     * null.
     */
    protected void setupViews(ViewGroup rootView){
        centeredLoadingScreen = rootView.findViewById(R.id.loadingScreen);
    }

    public void unhide() {
    }

    protected void isAppBarCollapsed(boolean isCollapsed) {
    }

    /**
     * Same settings as the overload below, except that the anchor position is fixed at 3 instead
     * of being passed in; tip sizes are given in dp and converted to pixels.
     */
    protected Tooltip.Builder getTipBuilder(View anchor, View viewToShow, ViewGroup topView, @ColorRes int color) {
        return new Tooltip.Builder(getActivity())
                .anchor(anchor, 3)
                .content(viewToShow)
                .into(topView)
                .withTip(new Tooltip.Tip(Util.dpToPx(10), Util.dpToPx(4), Util.getColor(color)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(new TooltipAnimation(1, 500))
                .autoCancel(3000)
                .cancelable(true);
    }

    protected Tooltip.Builder getTipBuilder(View anchor, View viewToShow, ViewGroup topView, @ColorRes int color, int gravity) {
        return new Tooltip.Builder(getActivity())
                .anchor(anchor, gravity)
                .content(viewToShow)
                .into(topView)
                .withTip(new Tooltip.Tip(Util.dpToPx(10), Util.dpToPx(4), Util.getColor(color)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(new TooltipAnimation(1, 500))
                .autoCancel(3000)
                .cancelable(true);
    }

}
