/*
 * Serves as a pull-to-refresh header for SmoothRefreshLayout that bounces a logo while a refresh
 * runs. Construction inflates the logo layout, builds one endlessly repeating vertical translate
 * animation and fixes the header at 60dp tall. The refresh layout drives it through the
 * IRefreshView callbacks. onRefreshBegin starts the bounce on the logo and onRefreshComplete
 * cancels and clears it. The other callbacks only pass their own name to an empty log method. The
 * same animation object is reused for every refresh, so it is built once in init and never
 * rebuilt.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.BaseAppCompatImageView;

import me.dkzwm.widget.srl.SmoothRefreshLayout;
import me.dkzwm.widget.srl.extra.IRefreshView;
import me.dkzwm.widget.srl.indicator.IIndicator;

public class BouncingLogoHeaderView extends RelativeLayout implements IRefreshView {

    /**
     * Filled by init from the inflated layout; only the logo is ever animated, the shadow is just
     * looked up.
     */
    BaseAppCompatImageView bounceShadow,bounceLogo;

    /**
     * Built once in init and restarted on each refresh, so its settings persist between refreshes.
     */
    Animation animation;

    public BouncingLogoHeaderView(Context context) {
        super(context);
        init();
    }

    public BouncingLogoHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BouncingLogoHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public int getType() {
        return 0;
    }

    protected void init(){
        // attachToRoot true puts the layout's children straight into this RelativeLayout, which is
        // what lets the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(getLayout(),this, true);
        bounceLogo = findViewById(R.id.bounceLogo);
        bounceShadow = findViewById(R.id.bounceShadow);
        // Lets the logo be drawn outside this view's bounds while it is moved up to 20dp above its
        // resting place.
        setClipChildren(false);



        int translationY = Util.dpToPx(20) ;
        bounceLogo.clearAnimation();
        // Moves the logo from 20dp above its place down to it; with REVERSE and INFINITE each
        // 300ms pass alternates, e.g. fall for 300ms, rise for 300ms, fall again, until cancelled.
        // The accelerating curve speeds the fall toward the bottom and, played in reverse, makes
        // the rise start fast and slow down.
        animation = new TranslateAnimation(0, 0, -translationY, 0);
        // Keeps the last frame applied after the animation ends instead of snapping back.
        animation.setFillAfter(true);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);


        // The WRAP_CONTENT height is overwritten two lines below with a fixed 60dp, the same value
        // getCustomHeight reports.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.height = Util.dpToPx(60);
        this.setLayoutParams(params);


    }

    protected void startLoading(){
        bounceLogo.startAnimation(animation);
    }

    public void stopLoading(){
        // Both steps are needed: cancel stops the endless repeat and clearAnimation detaches it
        // from the logo, so the logo is drawn without the fill-after offset again.
        animation.cancel();
        bounceLogo.clearAnimation();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
    }

    @Override
    public int getCustomHeight() {
        return Util.dpToPx(60);
    }

    @Override
    public void onFingerUp(SmoothRefreshLayout frame, IIndicator indicator) {
        printLog("onFingerUp");
    }

    @Override
    public void onReset(SmoothRefreshLayout frame) {
        printLog("onReset");
    }

    @Override
    public void onRefreshPrepare(SmoothRefreshLayout frame) {
        printLog("onRefreshPrepare");
    }

    @Override
    public void onRefreshBegin(SmoothRefreshLayout frame, IIndicator indicator) {
        printLog("onRefreshBegin");
        startLoading();
    }

    @Override
    public void onRefreshComplete(SmoothRefreshLayout frame, boolean isSuccessful) {
        printLog("onRefreshComplete");
        stopLoading();
    }

    @Override
    public void onRefreshPositionChanged(SmoothRefreshLayout frame, byte status, IIndicator indicator) {
        printLog("onRefreshPositionChanged");
    }

    @Override
    public void onPureScrollPositionChanged(SmoothRefreshLayout frame, byte status, IIndicator indicator) {
        printLog("onPureScrollPositionChanged");
    }

    private void printLog(String log) {
    }

    /**
     * init reads this before looking up bounceLogo and bounceShadow, so an override must return a
     * layout holding both ids.
     */
    protected int getLayout(){
        return R.layout.view_bouncing_logo;
    }

}
