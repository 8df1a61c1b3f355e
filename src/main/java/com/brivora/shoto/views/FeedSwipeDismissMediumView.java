/*
 * Medium swipe-dismiss tutorial that keeps the big view's layout, because it does not override
 * getLayout. It differs only in using the xlarge icon size. The drawable and border are posted to
 * the UI thread just as in the big view.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.images.AvatarIconView;

public class FeedSwipeDismissMediumView extends FeedSwipeDismissBigView {

    public FeedSwipeDismissMediumView(Context context) {
        super(context);
    }

    public FeedSwipeDismissMediumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedSwipeDismissMediumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setupSwipeDismissTutorial() {
        // The size is set synchronously; the same large drawable is then shown at this smaller
        // icon size.
        swipeDismissViewIcon.setSize(AvatarIconView.size.xlarge);
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                swipeDismissViewIcon.setCustomAvatar(R.drawable.shoto_icon_swipe_dismiss_large);
                swipeDismissViewIcon.setBorderColor(Util.getColor(R.color.shadow_black05));
                swipeDismissViewIcon.setBorderSize(.5f);
            }
        });
    }
}
