/*
 * Shows a logo that bounces for as long as the view exists, for use as a standalone loading
 * indicator. init inflates the layout, builds the same 300ms repeating drop-and-rise animation as
 * the refresh header and starts it at once, so no startLoading call is needed for the first
 * bounce. stopLoading detaches the animation and startLoading reattaches the same object.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class BouncingLogoView extends RelativeLayout {

    ImageView bounceShadow,bounceLogo;

    Animation animation;

    public BouncingLogoView(Context context) {
        super(context);
        init(context);
    }

    public BouncingLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BouncingLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void startLoading(){
        bounceLogo.startAnimation(animation);
    }

    public void stopLoading(){
        // Only detaches; the animation object is kept so startLoading can run it again.
        bounceLogo.clearAnimation();
    }

    protected void init(Context context){

        // In the layout editor init stops here, leaving bounceLogo and animation null.
        if(isInEditMode())return;

        LayoutInflater.from(context).inflate(getLayout(),this, true);
        bounceLogo = findViewById(R.id.bounceLogo);
        bounceShadow = findViewById(R.id.bounceShadow);

        setClipChildren(false);


        int translationY = Util.dpToPx(20) ;
        bounceLogo.clearAnimation();
        // Same motion as the header: from 20dp above down to rest, reversed and repeated without
        // end.
        animation = new TranslateAnimation(0, 0, -translationY, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);

        bounceLogo.startAnimation(animation);

        resetElement();

    }



    public Boolean resetElement() {
        return true;
    }

    protected int getLayout(){
        return R.layout.view_bouncing_logo;
    }

}
