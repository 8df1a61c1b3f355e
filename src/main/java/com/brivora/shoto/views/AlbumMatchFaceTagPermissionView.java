/*
 * Permission prompt card with a Lottie animation. A tap anywhere turns on face grouping and name
 * suggestions, starts the photo service and notifies its listeners. The animation view is sized as
 * one grid column of the screen width, and the constructors set extraPadding before init so the
 * sizing can use it. setData and startAnimation both restart the animation from progress 0.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.activities.mapview.interfaces.OnRequestPhotoActionCompleted;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.views.textViews.AlphaBaseText;

public class AlbumMatchFaceTagPermissionView extends RelativeLayout {

    AlphaBaseText actionButton;
    LottieAnimationView lottieAnimationView;
    int lottieRes = R.raw.feed_face_tag_permission;
    AlbumMatchFaceTagPermissionViewCallback callback;
    boolean showAsCard = false;
    /**
     * Pixels subtracted from the screen width, on top of the fixed 40dp, before dividing by the
     * column count.
     */
    int extraPadding = 0;

    /**
     * Set only by the constructor that takes it as first argument; the click handler passes it
     * null.
     */
    OnRequestPhotoActionCompleted onRequestPhotoActionCompleted;


    public AlbumMatchFaceTagPermissionView(Context context, AttributeSet attrs, boolean showAsCard, int extraPadding) {
        super(context, attrs);
        this.showAsCard = showAsCard;
        this.extraPadding = extraPadding;
        init(context);
    }

    public AlbumMatchFaceTagPermissionView(Context context, boolean showAsCard, int extraPadding) {
        super(context);
        this.showAsCard = showAsCard;
        this.extraPadding = extraPadding;
        init(context);
    }

    public AlbumMatchFaceTagPermissionView(OnRequestPhotoActionCompleted onRequestPhotoActionCompleted, Context context, boolean showAsCard, int extraPadding) {
        super(context);
        this.showAsCard = showAsCard;
        this.extraPadding = extraPadding;
        this.onRequestPhotoActionCompleted = onRequestPhotoActionCompleted;
        init(context);
    }

    protected int getLayout() {
        return R.layout.list_item_feed_face_group_permission;
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        actionButton = findViewById(R.id.actionButton);
        lottieAnimationView = findViewById(R.id.lottie);

        // Order on tap: the preferences are written before the photo service starts, then
        // callback.onRemove runs, a toast is shown, and the action listener runs last.
        setOnClickListener(v -> {
            PreferencesUtil.setGroupFacesSetting(true);
            PreferencesUtil.setSuggestNamesSetting(true);
            PreferencesUtil.setShownPhotosOfFriendsLoadingDemo(true);
            Util.startPhotoService(0, true);

            if (callback != null) {
                callback.onRemove();
            }

            ToastUtil.makeShortToast(Util.getString(R.string.getting_photos_and_your_friends_together));

            if (onRequestPhotoActionCompleted != null) {
                onRequestPhotoActionCompleted.onActionCompleted(null);
            }

        });

        // performClick routes the button tap into the view's own listener above, so both targets
        // run the same steps.
        actionButton.setOnClickListener(v -> performClick());

        int sidePadding = Util.dpToPx(40);
        // With a width of 1080, dpToPx(40)=120, extraPadding 0 and 3 columns, the height is 960 /
        // 3 = 320.
        int itemSize = (Util.deviceDimensions().x - sidePadding - extraPadding) / Util.getNumberOfGridColumns();
        LayoutParams params = (LayoutParams) lottieAnimationView.getLayoutParams();
        // A new params object is made only when none are attached; the height is set to itemSize
        // either way.
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, itemSize);
        }
        params.height = itemSize;
        lottieAnimationView.setLayoutParams(params);
    }

    /**
     * Loads lottieRes again on every call, whereas startAnimation loads it only when getAnimation
     * returns null.
     */
    private void setLottieAnimation() {
        lottieAnimationView.setAnimation(lottieRes);
        lottieAnimationView.setProgress(0);
        lottieAnimationView.playAnimation();
    }

    public void startAnimation() {
        if (lottieAnimationView.getAnimation() == null) {
            lottieAnimationView.setAnimation(lottieRes);
        }
        lottieAnimationView.setProgress(0);
        lottieAnimationView.playAnimation();
    }

    /**
     * The notification is not read; the call only posts an animation restart through
     * ThreadUtil.postToUiThread.
     */
    public void setData(Notification notification) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setLottieAnimation();
            }
        });
    }

    public void setCallback(AlbumMatchFaceTagPermissionViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Lets the host react when the prompt is accepted; onRemove fires on each click, before the
     * toast.
     */
    public interface AlbumMatchFaceTagPermissionViewCallback {
        void onRemove();
    }
}
