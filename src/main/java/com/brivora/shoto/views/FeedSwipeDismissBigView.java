/*
 * Larger form of the swipe-dismiss tutorial view that swaps in its own layout and the xxlarge icon
 * size. setupSwipeDismissTutorial sets the icon size at once, then posts the avatar drawable and a
 * thin border to the UI thread.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.images.AvatarIconView;

public class FeedSwipeDismissBigView extends FeedSwipeDismissSmallView {

    public FeedSwipeDismissBigView(Context context) {
        super(context);
    }

    public FeedSwipeDismissBigView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedSwipeDismissBigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayout() {
        return R.layout.feed_swipe_dismiss_big_tutorial;
    }

    @Override
    public void setupSwipeDismissTutorial() {
        // The size is applied on the calling thread, before the posted drawable and border;
        // swipeDismissViewIcon must be non-null when this runs.
        swipeDismissViewIcon.setSize(AvatarIconView.size.xxlarge);
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                swipeDismissViewIcon.setCustomAvatar(R.drawable.shoto_icon_swipe_dismiss_large);
                swipeDismissViewIcon.setBorderColor(Util.getColor(R.color.shadow_black05));
                // A 0.5 border width in a faint shadow colour outlines the icon.
                swipeDismissViewIcon.setBorderSize(.5f);
            }
        });
    }
}
