/*
 * A placeholder card with a shimmer effect. Each constructor inflates the layout, makes the view
 * visible and starts the shimmer 200 ms later. endAnimation stops the shimmer and removes the card
 * from layout with GONE.
 */
package com.brivora.shoto.views.shimmer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.MyShimmerLayout;

public class ShimmerAlbumMatchCard extends FrameLayout {

    View root;

    public MyShimmerLayout smCard;


    public ShimmerAlbumMatchCard(Context context) {
        super(context);
        init();
    }

    public ShimmerAlbumMatchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShimmerAlbumMatchCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init(){
        root = LayoutInflater.from(getContext()).inflate(getLayout(), this);
        smCard = root.findViewById(R.id.sm_card);

        toggleShimmer(true);

        // Started through postDelayed, so the shimmer begins 200 ms after construction rather than
        // during inflation.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        }, 200);
    }

    public void startAnimation(){
        smCard.startShimmerAnimation();
    }

    public void endAnimation(){
        smCard.stopShimmerAnimation();
        toggleShimmer(false);
    }

    public void toggleShimmer(boolean show){
        setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Subclasses may swap the layout, but it must contain a view with id sm_card, or smCard stays
     * null and startAnimation throws.
     */
    protected int getLayout(){
        return R.layout.layout_shimmer_album_match;
    }

}
