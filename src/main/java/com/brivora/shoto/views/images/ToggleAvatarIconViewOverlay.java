/*
 * Toggle avatar whose selection border uses the overlay drawable instead of the default ring; all
 * other behavior comes from ToggleAvatarIconView.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.brivora.shoto.R;

public class ToggleAvatarIconViewOverlay extends ToggleAvatarIconView {
    public ToggleAvatarIconViewOverlay(Context context){
        super(context);
    }
    public ToggleAvatarIconViewOverlay(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ToggleAvatarIconViewOverlay(Context context, AvatarIconView.size s) {
        super(context, s);
    }

    @Override
    protected void init(Context context, AttributeSet attr, AvatarIconView.size s) {
        super.init(context, attr, s);

        // The parent init has already created border with the default drawable, so only its image
        // is swapped here. The reset that follows hides it again.
        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.selected_avatar_border_overlay);
        border.setImageDrawable(gradientDrawable);

        resetElement();
    }
}
