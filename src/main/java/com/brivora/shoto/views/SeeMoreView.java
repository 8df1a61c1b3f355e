/*
 * Animated card that opens AlbumMatchActivity. Construction stores the extra padding, inflates the
 * layout named by getLayout, wires the card and action-button taps, sizes the Lottie view to one
 * grid cell and starts its animation. Callers can later replay or halt the animation with
 * startAnimation and stopAnimation, and change the label with setTitle.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.brivora.shoto.AlbumMatchActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SeeMoreView extends RelativeLayout {
    BaseTextView tvTitle;
    LottieAnimationView lottieAnimationView;
    AlphaBaseText actionButton;
    BaseAppCompatImageView headerBg;
    int extraPadding = 0;
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    int lottieRes = R.raw.feed_show_more;

    /**
     * extraPadding has to be set before init, because init subtracts it when sizing the animation.
     */
    public SeeMoreView(Context context, int extraPadding_){
        super(context);
        extraPadding = extraPadding_;
        init(context);
    }

    public SeeMoreView(Context context, AttributeSet attrs, int extraPadding_){
        super(context, attrs);
        extraPadding = extraPadding_;
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        tvTitle = (BaseTextView) findViewById(R.id.tv_title);
        lottieAnimationView = (LottieAnimationView) findViewById(R.id.lottie);
        headerBg = (BaseAppCompatImageView) findViewById(R.id.headerBg);
        actionButton = (AlphaBaseText) findViewById(R.id.actionButton);

        // A tap on the card opens album match and then logs the card event. The action button has
        // its own handler, so its taps log a different event and open the same screen.
        setOnClickListener(v -> {
            openAlbumMatch();
            AnalyticsLib.track("albummatchcard", new EventProperties("Type", "See all"));
        });

        actionButton.setOnClickListener(v -> {
            AnalyticsLib.track("allsuggestions", new EventProperties("Source", "See all card"));
            openAlbumMatch();
        });

        // Height of one grid cell, based on the screen width and column count
        int ITEM_HEIGHT = (Util.deviceDimensions().x - Util.dpToPx(40) - extraPadding) / Util.getNumberOfGridColumns();

        // With the cell height from the line above, a 1080 px width, a dpToPx(40) of 120, no extra
        // padding and 3 columns give (1080 - 120 - 0) / 3 = 320 px, with integer division dropping
        // any remainder. The cast requires RelativeLayout.LayoutParams.
        LayoutParams layoutParamsLottie = (LayoutParams) lottieAnimationView.getLayoutParams();
        // A view with no params yet gets new ones that fill the width. The height is set on the
        // next line either way.
        if (layoutParamsLottie == null) {
            layoutParamsLottie = new LayoutParams(LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
        }

        layoutParamsLottie.height = ITEM_HEIGHT;
        lottieAnimationView.setLayoutParams(layoutParamsLottie);

        // Lets child views draw outside this view's bounds.
        setClipChildren(false);

        resetElement();
        setLottieAnimation();
    }

    /**
     * Always reloads the resource and plays it from the first frame. init calls this once the view
     * has been sized.
     */
    private void setLottieAnimation() {
        lottieAnimationView.setAnimation(lottieRes);
        lottieAnimationView.setProgress(0f);
        lottieAnimationView.playAnimation();
    }

    public void openAlbumMatch () {
        Intent intent = new Intent(getContext(), AlbumMatchActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Loads the resource only when getAnimation returns null, then rewinds to zero and plays.
     */
    public void startAnimation () {
        if (lottieAnimationView.getAnimation() == null) {
            lottieAnimationView.setAnimation(lottieRes);
        }
        lottieAnimationView.setProgress(0f);
        lottieAnimationView.playAnimation();
    }

    /**
     * Cancels playback and rewinds, so the first frame shows until startAnimation runs again.
     */
    public void stopAnimation () {
        lottieAnimationView.cancelAnimation();
        lottieAnimationView.setProgress(0f);
    }

    public void setTitle (String title) {
        tvTitle.setText(title);
    }

    public Boolean resetElement () {
        return true;
    }

    /**
     * An overriding layout must still hold the ids init looks up; otherwise a lookup returns null
     * and init fails while setting listeners.
     */
    protected int getLayout () {
        return R.layout.view_see_more_lottie;
    }
}
