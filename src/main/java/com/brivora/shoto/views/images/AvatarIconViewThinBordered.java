/*
 * Avatar view that draws a thin oval outline over the avatar through an extra ImageView holding a
 * border drawable, centered in the layout. The border width is kept in pixels, 1.5 dp by default,
 * and setBorderColor redraws the stroke with that width, so a call to setBorderSize shows only
 * after the next setBorderColor. setCustomSize resizes the view, avatar, title and outline on the
 * UI thread, and setFromApi loads the avatar for Constants.user_id() from the API URL.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ThreadUtil;

public class AvatarIconViewThinBordered extends AvatarIconView {

    /**
     * Outline view, added after super.init so it comes after, and is drawn above, the children the
     * parent's init adds.
     */
    ImageView border;
    int borderSize;

    public AvatarIconViewThinBordered(Context context) {
        super(context);
    }

    public AvatarIconViewThinBordered(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarIconViewThinBordered(Context context, size currentSize) {
        super(context, currentSize);
    }

    protected void init(Context context, AttributeSet attrs, size currentSize) {
        super.init(context, attrs, currentSize);
        //create the border
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.white_border_oval_thin_border);

        border = new ImageView(context);
        border.setImageDrawable(drawable);
        // Starts as a square of currentSize's pixel value, centered in the parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(currentSize.value(), currentSize.value());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        border.setLayoutParams(params);
        this.addView(border);
        // Stored in pixels because GradientDrawable.setStroke takes a pixel width.
        borderSize = (int) Util.dpToPx(1.5f);
        super.reset();
    }

    public void resetElement() {
        setBorderColor(Util.getColor(R.color.white));
    }

    /**
     * Only stores the width; the visible outline changes on the next setBorderColor call.
     */
    public void setBorderSize(float sizeInDp) {
        this.borderSize = (int) Util.dpToPx(sizeInDp);
    }

    public void setBorderColor(int color) {
        // A mutated copy is taken on each call, so the new stroke affects only this view's outline
        // and not other users of the same drawable resource.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.white_border_oval_thin_border).mutate();
        drawable.setStroke(borderSize, color);
        border.setImageDrawable(drawable);
    }

    public void setFromApi() {
        // Requests a square image sized to the current enum size's pixel value.
        setAvatarUri(Uri.parse(SyncAPI.getAvatarUrl(Constants.user_id())), currentSize.value(), currentSize.value());
    }

    @Override
    public void setCustomSize(final int width, final int height) {
        // Unlike the size-based layout, the text size here is fixed at 16 whatever the dimensions.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (null == params)
                    params = new ViewGroup.LayoutParams(width, height);
                else {
                    params.height = height;
                    params.width = width;
                }

                setLayoutParams(params);

                RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(width, height);
                avatar.setLayoutParams(avatarParams);
                title.setMaxWidth(width - Util.dpToPx(5));

                defTextSize = 16;
                autoFitter.setTextSize(defTextSize);
                autoFitter.setMaxTextSize(defTextSize);
                title.setTextSize(defTextSize);
                setMinimumHeight(height);
                setMinimumWidth(width);
                avatar.setMinimumHeight(height);
                avatar.setMinimumWidth(width);
                avatar.setMaxHeight(height);
                avatar.setMaxWidth(width);
                // Padding is an eighth of the width with integer division: 80 px wide gives 10 px
                // on each side.
                int padding = width / 8;
                title.setPadding(padding, 0, padding, 0);

                // This local value shadows the borderSize field, so the avatar is inset by a fixed
                // 1 dp on every side regardless of setBorderSize.
                int borderSize = Util.dpToPx(1);
                avatar.setPadding(borderSize, borderSize, borderSize, borderSize);

                // The outline gets the full width and height, centered, so it frames the inset
                // avatar.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
                params2.addRule(RelativeLayout.CENTER_IN_PARENT);
                border.setLayoutParams(params2);
            }
        });
    }

}
