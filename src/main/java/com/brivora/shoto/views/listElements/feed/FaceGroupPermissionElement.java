/*
 * A feed card that asks to enable face grouping, showing a looping-free Lottie animation and an
 * action button. Binding looks up the views, installs click listeners that do nothing, and plays
 * the animation from the start. When the base click action fires, face grouping is switched on in
 * preferences and the photo service is started.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.textViews.AlphaBaseText;

public class FaceGroupPermissionElement extends FeedElement {

    AlphaBaseText actionButton;
    int lottieRes = R.raw.feed_face_tag_permission;
    LottieAnimationView lottieAnimationView;

    protected FaceGroupPermissionElement(View rootView) {
        super(rootView);
    }

    public static FaceGroupPermissionElement init(Context context) {
        return new FaceGroupPermissionElement(LayoutInflater.from(context).inflate(R.layout.list_item_feed_face_group_permission, null));
    }

    @Override
    public void setNotificationData(NotificationData data) {
        // The views are looked up on each bind rather than once, so the fields are null until the
        // first bind.
        actionButton = rootView.findViewById(R.id.actionButton);
        lottieAnimationView = rootView.findViewById(R.id.lottie);
        // The empty listeners replace any listener set earlier, so taps here do nothing in this
        // class.
        itemView.setOnClickListener(view -> {
        });

        actionButton.setOnClickListener(view -> {
        });
        setLottieAnimation();
    }

    private void setLottieAnimation() {
        lottieAnimationView.setAnimation(lottieRes);
        lottieAnimationView.setProgress(0);
        lottieAnimationView.playAnimation();
    }

    /**
     * Reuses a loaded animation when there is one. It relies on setNotificationData having set
     * lottieAnimationView first.
     */
    public void startAnimation() {
        if (lottieAnimationView.getAnimation() == null) {
            lottieAnimationView.setAnimation(lottieRes);
        }
        lottieAnimationView.setProgress(0);
        lottieAnimationView.playAnimation();
    }

    @Override
    public void onClickAction() {
        super.onClickAction();
        // The preference is set only after the base action has run.
        PreferencesUtil.setGroupFacesSetting(true);
        Util.startPhotoService(0,true);
    }
}
