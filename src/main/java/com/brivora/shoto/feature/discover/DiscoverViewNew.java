/*
 * Wires a Lottie-based discover card to its data and its tap action, for card positions 0..5.
 * After construction, setData must be called before anything else. It stores the
 * DiscoverViewNewData that startAnimation and the tap handler read, loads the animation, and only
 * then installs the click listener. StartAnimationEvent broadcasts go through performAnimation,
 * which plays the card whose position matches and rewinds and halts every other one. A tap runs a
 * permission-gated action per position much as DiscoverView does, except that position 1 posts
 * TimelineViewsOpenEvent(3) and position 5 opens AlbumMatchActivity. Every tap then logs an
 * analytics event.
 */
package com.brivora.shoto.feature.discover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.airbnb.lottie.LottieAnimationView;
import com.brivora.shoto.AlbumMatchActivity;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.eventbus.events.discover.StartAnimationEvent;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.pojo.DiscoverViewNewData;
import com.brivora.shoto.views.textViews.BaseTextView;

/**
 * Discover card that plays a Lottie animation, with position, title, animation and background all
 * taken from setData. It registers with EventBus in init, so it receives StartAnimationEvent from
 * construction on, except while detached from a window.
 */
public class DiscoverViewNew extends LinearLayout implements HiddenPhotosVerificationCallback {

    BaseTextView tvTitle;
    ViewGroup container;
    LottieAnimationView lottieAnimationView;
    /**
     * Set by setData; startAnimation and handleClick dereference it, so both require setData to
     * have run.
     */
    DiscoverViewNewData discoverViewNewData;
    /**
     * Card index copied from the data. It is 0 until setData runs, and 0 is also the card that
     * starts playing on bind.
     */
    int position = 0;
    /**
     * Chooses the layout in getLayout, so it must be set before init runs; the two-argument
     * constructor assigns it first for that reason.
     */
    boolean bottomAlignImage = false;
    /**
     * Guards against registering twice across init, attach and detach.
     */
    private boolean eventBusRegistered = false;

    public DiscoverViewNew(Context context) {
        super(context);
        init();
    }

    public DiscoverViewNew(Context context, boolean bottomAlignImage) {
        super(context);
        this.bottomAlignImage = bottomAlignImage;
        init();
    }

    /**
     * Returns the bottom-aligned layout only when the two-argument constructor was given true.
     */
    int getLayout() {
        if (bottomAlignImage) {
            return R.layout.view_discover_bottom_align;
        }
        return R.layout.view_discover_new;
    }

    /**
     * Called from the constructors: inflates into this LinearLayout, caches the title, Lottie and
     * container views, and registers on the EventBus right away.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(getLayout(), this);
        tvTitle = (BaseTextView) findViewById(R.id.tv_title);
        lottieAnimationView = (LottieAnimationView) findViewById(R.id.lottie);
        container = (ViewGroup) findViewById(R.id.container);
        EventBus.getDefault().register(this);
        eventBusRegistered = true;
    }

    /**
     * Registers again only when onDetachedFromWindow has cleared the flag.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    /**
     * Unregisters so a detached card ignores broadcasts until it is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Loading the new animation and then setting progress 0 makes a reused card show its first
     * frame. The card's background is set on the Lottie view itself.
     */
    public void setData(DiscoverViewNewData data) {
        discoverViewNewData = data;
        position = discoverViewNewData.getPosition();
        tvTitle.setText(discoverViewNewData.getTitle());
        lottieAnimationView.setAnimation(discoverViewNewData.getResId());
        lottieAnimationView.setProgress(0);
        lottieAnimationView.setBackgroundResource(data.getBackgroundResId());

        lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }
        });

        // Only card 0 starts playing on bind; the others wait for a StartAnimationEvent with their
        // position.
        if (position == 0) {
            lottieAnimationView.playAnimation();
        }

        // The listener is installed only after the data is stored, so no tap reaches handleClick
        // before discoverViewNewData is set.
        setOnClickListener(view -> {
            handleClick();
        });
    }

    /**
     * With cards at positions 0..5 and an event for 2, card 2 restarts from its first frame and
     * the other cards rewind and halt.
     */
    public void performAnimation(int position) {
        if (this.position == position)
            startAnimation();
        else
            stopAnimation();
    }

    /**
     * Reloads the animation from the stored resource when the view holds none, then replays it
     * from the start.
     */
    public void startAnimation() {
        if (lottieAnimationView.getAnimation() == null) {
            lottieAnimationView.setAnimation(discoverViewNewData.getResId());
        }
        lottieAnimationView.setProgress(0);
        lottieAnimationView.playAnimation();
    }

    /**
     * Setting progress 0 before pausing and cancelling leaves the view on the first frame rather
     * than where playback stopped.
     */
    public void stopAnimation() {
        lottieAnimationView.setProgress(0);
        lottieAnimationView.pauseAnimation();
        lottieAnimationView.cancelAnimation();
    }

    public void onEvent(StartAnimationEvent event) {
        performAnimation(event.getPosition());
    }

    /**
     * Positions 0 to 4 act only when their permissions are granted and otherwise request them; the
     * casts require an AppCompatActivity context. Whatever branch runs, including a permission
     * request or an unmatched position, FTUE_viewed is tracked afterwards with the card's feed
     * event as the card name.
     */
    private void handleClick() {

        switch (position) {
            case 0:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())) {
                    Util.openHidden(getContext(), this, true);
                } else {
                    PermissionUtil.requestAllPermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_ALL);
                }
                break;

            case 1:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())) {
                    // Position 1 posts TimelineViewsOpenEvent(3) here, whereas DiscoverView posts
                    // 4 for the same position.
                    EventBus.getDefault().post(new TimelineViewsOpenEvent(3));
                } else {
                    PermissionUtil.requestAllPermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_ALL);
                }
                break;

            case 2:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                    // Finds the most recent active photo in an album that has an active face with
                    // neither OtherId nor ContactId set. If there is none, the code falls back to
                    // TimelineViewsOpenEvent(1).
                    AssetInterface asset = new Select().from(Photo.class)
                            .where("Status = 'active' AND FaceCount > 0 AND AlbumId NOT NULL AND (EXISTS (SELECT Id FROM Face WHERE Face.PhotoId = Photo.PhotoId AND Face.Status = 'active' AND ((Face.OtherId IS NULL OR Face.OtherId = '') AND (Face.ContactId IS NULL OR Face.ContactId = ''))))")
                            .orderBy("StartedAt DESC").executeSingle();
                    if (asset != null) {
                        Intent nextIntent = new Intent(getContext(), SingleImageActivity.class);
                        nextIntent.putExtra(States.extras.currentPosition.value(), 0);
                        nextIntent.putExtra(States.extras.photoIds.value(), new String[]{asset.getAssetId()});
                        nextIntent.putExtra(States.extras.videoIds.value(), new String[]{});
                        nextIntent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
                        nextIntent.putExtra(States.extras.reverse.value(), true);
                        nextIntent.putExtra(States.extras.showTagView.value(), true);
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getContext().startActivity(nextIntent);
                    } else {
                        EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
                    }
                } else {
                    PermissionUtil.requestStoragePermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_STORAGE);
                }
                break;

            case 3:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                    // Takes any active photo of the current user, with no ordering, and opens it
                    // with the edit view shown.
                    AssetInterface asset = new Select().from(Photo.class)
                            .where("Status = 'active' AND UserId = ?", Constants.user_id())
                            .executeSingle();
                    if (asset != null) {
                        Intent nextIntent = new Intent(getContext(), SingleImageActivity.class);
                        nextIntent.putExtra(States.extras.currentPosition.value(), 0);
                        nextIntent.putExtra(States.extras.photoIds.value(), new String[]{asset.getAssetId()});
                        nextIntent.putExtra(States.extras.videoIds.value(), new String[]{});
                        nextIntent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
                        nextIntent.putExtra(States.extras.reverse.value(), true);
                        nextIntent.putExtra(States.extras.showEditView.value(), true);
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getContext().startActivity(nextIntent);
                    } else {
                        EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
                    }
                } else {
                    PermissionUtil.requestStoragePermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_STORAGE);
                }
                break;

            case 4:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                    EventBus.getDefault().post(new TimelineViewsOpenEvent(2));
                } else {
                    PermissionUtil.requestStoragePermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_STORAGE);
                }
                break;
            // Position 5 opens AlbumMatchActivity directly, with no permission check.
            case 5:
                Intent nextIntent = new Intent(getContext(), AlbumMatchActivity.class);
                getContext().startActivity(nextIntent);
                break;
        }
        AnalyticsLib.track("FTUE_viewed", new EventProperties("Card Name", discoverViewNewData.getFeedEvent()));
    }

    /**
     * A successful verification from Util.openHidden opens HiddenPhotosActivity marked
     * authenticated; error and exit do nothing.
     */
    @Override
    public void onVerificationSuccess() {
        Intent intent = new Intent(getContext(), HiddenPhotosActivity.class);
        intent.putExtra("authenticated", true);
        getContext().startActivity(intent);
    }

    @Override
    public void onVerificationError() {

    }

    @Override
    public void onVerificationExited() {

    }

    /**
     * Cancels playback only; progress, listeners and EventBus registration are left as they are.
     */
    public void recycleAnimation() {
        lottieAnimationView.cancelAnimation();
    }
}
