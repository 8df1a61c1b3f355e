/*
 * Shows a row of small dot images of which one is marked active. setDottedView appends the
 * requested number of dots both to the layout and to the images list. setActivePosition then walks
 * that list, giving the matching index the blue drawable and every other dot the grey one. Dots
 * show no image until setActivePosition is first called.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.BaseAppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class DottedView extends LinearLayout {

    List<BaseAppCompatImageView> images;

    public DottedView(Context context) {
        super(context);
        init();
    }

    public DottedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DottedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init(){
        LayoutInflater.from(getContext()).inflate(getLayout(),this, true);
        // Holds the dots in the order they were added, so a list index equals the dot's place in
        // the row.
        images = new ArrayList<>();
    }

    public void setDottedView(int count){
        // Counts down to zero, so zero or a negative count adds nothing; calls add to existing
        // dots, so setDottedView(3) twice gives six.
        for(;count > 0; count--){
            BaseAppCompatImageView imageV = getCircleImages(getContext());
            addView(imageV);
            images.add(imageV);
        }
    }

    public void setActivePosition(int position){
        // A position outside 0 to size-1 matches no index, so every dot turns grey, e.g. position
        // 3 with three dots.
        for(int i = 0; i < images.size(); i++){
            if(i == position){
                Drawable drawable = getActiveDrawable();
                images.get(i).setImageDrawable(drawable);
            }else{
                Drawable drawable = getInactiveDrawable();
                images.get(i).setImageDrawable(drawable);
            }
        }
    }

    private Drawable getActiveDrawable(){
        return Util.getDrawable(R.drawable.blue_circle);
    }

    private Drawable getInactiveDrawable(){
        return Util.getDrawable(R.drawable.shoto_icon_grey_circle);
    }

    // Builds one dot: a square image with a right margin of the same size
    private BaseAppCompatImageView getCircleImages(Context context){
        int dimension = Util.dpToPx(10);
        BaseAppCompatImageView imageView = new BaseAppCompatImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dimension, dimension);
        // Size and gap are both 10dp, so each dot takes 20dp of row width and five dots need
        // 100dp.
        params.setMargins(0,0,dimension,0);
        imageView.setLayoutParams(params);
        return imageView;
    }

    int getLayout(){
        return R.layout.view_dotted;
    }
}
