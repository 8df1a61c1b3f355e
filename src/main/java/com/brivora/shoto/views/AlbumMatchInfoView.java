/*
 * A card that inflates an info layout, pads its subtitle from the screen width and grid column
 * count, and plays a Lottie animation three seconds after setup. Its title and subtitle switch
 * between two string pairs depending on whether both storage and contact permissions are granted,
 * and a tap asks for both when either is missing. It registers on the EventBus in init and again
 * on attach only after a detach, so the registered flag keeps register and unregister calls
 * paired, and permission events refresh the text.
 */
package com.brivora.shoto.views;

import android.Manifest;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.ShotoLottieAnimationView;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SpinningCard.SpinningCardEvent;
import com.brivora.shoto.lib.eventbus.events.storage.ContactsAndStoragePermissionEvent;
import com.brivora.shoto.lib.eventbus.events.storage.StoragePermissionEvent;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AlbumMatchInfoView extends RelativeLayout {
    String TAG = getClass().getSimpleName();
    /**
     * Request code passed with the permission request, so the hosting activity can recognise the
     * result.
     */
    public static final int MY_STORAGE_CONTACTS_PICTURE = 104;
    private final long DURATION = 500;
    BaseAppCompatImageView headerBg;
    ShotoLottieAnimationView lottieAnimationView;
    BaseTextView subtitle;
    int lottieRes = R.raw.feed_am_info;
    BaseTextView title;

    public AlbumMatchInfoView(Context context, int extraPadding) {
        super(context);
        this.extraPadding = extraPadding;
        init(context);
    }

    public AlbumMatchInfoView(Context context, AttributeSet attrs, int extraPadding) {
        super(context, attrs);
        this.extraPadding = extraPadding;
        init(context);
    }

    int extraPadding = 0;
    private boolean registered;

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        subtitle = (BaseTextView) findViewById(R.id.subtitle);
        lottieAnimationView = (ShotoLottieAnimationView) findViewById(R.id.lottie);
        title = (BaseTextView) findViewById(R.id.title);
        headerBg = (BaseAppCompatImageView) findViewById(R.id.headerBg);
        // Integer division truncates the per-column width. For example, with a 1080 px wide
        // screen, 3 px per dp, 3 columns and extraPadding 0: (1080 - 120) / 3 = 320, then 320 +
        // 285 - 414 - 123 - 21 = 47 px of bottom padding.
        int padding = (Util.deviceDimensions().x - Util.dpToPx(40) - extraPadding) / Util.getNumberOfGridColumns() + Util.dpToPx(95)
                - Util.dpToPx(138) - Util.dpToPx(41) - Util.dpToPx(7);
        subtitle.setPadding(0, 0, 0, padding);
        resetElement();
        setupAnimations();
        setClicks();
        setTitleSubTitle();
        // Setting registered here stops onAttachedToWindow from registering a second time on the
        // first attach.
        EventBus.getDefault().register(this);
        registered = true;
    }

    protected void setTitleSubTitle() {
        boolean storageAccepted = PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage());
        boolean contactAccepted = PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact());

        title.setText(Util.getString(storageAccepted && contactAccepted ? R.string.smart_photo_collections : R.string.smartly_organised_photos));
        subtitle.setText(Util.getString(storageAccepted && contactAccepted ? R.string.swipe_left_to_check : R.string.tap_here_to_check_them_out));
    }

    protected void setClicks() {
        setOnClickListener(view -> {
            boolean storageAccepted = PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage());
            boolean contactAccepted = PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact());
            // Nothing is requested once both groups are granted, so a tap then does nothing.
            if (!contactAccepted || !storageAccepted) {
                if (getContext() != null) {
                    // The context is cast to AppCompatActivity, so this view must be hosted
                    // directly by one; the result returns to that activity with request code 104.
                    ActivityCompat.requestPermissions((AppCompatActivity) getContext(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, MY_STORAGE_CONTACTS_PICTURE);
                }
            }
        });
    }

    private void setupAnimations() {

        // The animation is loaded only once, so later calls reuse it; each call still posts one
        // more delayed play.
        if (lottieAnimationView.getAnimation() == null) {
            lottieAnimationView.setAnimation(lottieRes);
        }
        lottieAnimationView.postDelayed(() -> lottieAnimationView.playAnimation(), 3000);
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }


    protected int getLayout() {
        return R.layout.view_am_info;
    }

    /**
     * Always returns true and changes no state.
     */
    public Boolean resetElement() {
        return true;
    }


    /**
     * Has no body, so a SpinningCardEvent has no visible effect unless a subclass overrides this.
     */
    public void restartAnimation() {

    }

    public void stopAnimation() {
    }

    /**
     * Same steps as setupAnimations, letting callers replay the animation after three seconds.
     */
    public void startAnimation() {
        if (lottieAnimationView.getAnimation() == null) {
            lottieAnimationView.setAnimation(lottieRes);
        }
        lottieAnimationView.postDelayed(() -> lottieAnimationView.playAnimation(), 3000);
    }

    public void onEvent(final SpinningCardEvent event) {
        restartAnimation();
    }

    /**
     * Both permission events recompute the texts, so the card reflects a grant made from any
     * screen.
     */
    public void onEvent(final ContactsAndStoragePermissionEvent event) {
        setTitleSubTitle();
    }

    public void onEvent(final StoragePermissionEvent event) {
        setTitleSubTitle();
    }

    public ShotoLottieAnimationView getLottie(){
        return lottieAnimationView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Permissions may have changed while detached, so the text is refreshed on
        // re-registration.
        if (!registered) {
            EventBus.getDefault().register(this);
            registered = true;
            setTitleSubTitle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops events from reaching a view that is off screen.
        if (registered) {
            EventBus.getDefault().unregister(this);
            registered = false;
        }
        super.onDetachedFromWindow();
    }
}
