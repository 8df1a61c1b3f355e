/*
 * Renders one card of the discover carousel, choosing its title, gradient, animation subview and
 * tap action from an int position in 0..4. Construction inflates the layout and registers the card
 * on the EventBus. The caller then calls initView(position), which must come before any animation
 * call because animationView stays null until addDynamicViews runs. A StartAnimationEvent
 * broadcast reaches every registered card, and performAnimation lets only the card whose position
 * matches play while the rest stop. A tap checks runtime permissions first, then opens hidden
 * photos through the verification callback, posts a TimelineViewsOpenEvent, or opens
 * SingleImageActivity on one queried photo.
 */
package com.brivora.shoto.feature.discover;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.eventbus.events.discover.StartAnimationEvent;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.views.textViews.BaseTextView;

public class DiscoverView extends FrameLayout implements HiddenPhotosVerificationCallback {

    LinearLayout linearLayout;
    BaseTextView tvTitle;
    /**
     * Card index in 0..4, set by setPosition. It selects the branch in handleClick, setTitle,
     * setBackground and addDynamicViews, and is compared with each StartAnimationEvent.
     */
    int position;
    LinearLayout llAnimLayout;

    /**
     * Animation subview created by addDynamicViews. It stays null until a position in 0..4 has
     * been passed there, so startAnimation and stopAnimation depend on that call having happened
     * first.
     */
    DiscoverAnimationView animationView;

    /**
     * Tracks EventBus registration so attach and detach never register the card twice or
     * unregister a card that is not registered.
     */
    private boolean registered;

    public DiscoverView(Context context) {
        super(context);
        init(context);
    }

    public DiscoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiscoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors: inflates view_discover attached to this FrameLayout,
     * caches the child views, then registers on the EventBus, so the card receives events even
     * before it is attached to a window.
     */
    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_discover, this, true);
        setupViews(view);
        setListeners();
    }


    /**
     * Sets position, title and background, builds the matching animation subview, and installs the
     * tap handler; a card that never passes through here has no click listener.
     */
    public void initView(int position) {
        setPosition(position);
        addDynamicViews(position);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
    }

    /**
     * Each branch checks its permissions before acting and otherwise only requests them, so a tap
     * without permissions shows the prompt and nothing else. The casts require the view's context
     * to be an AppCompatActivity. Positions outside 0..4 do nothing.
     */
    private void handleClick() {

        switch (position) {
            case 0:
                // Position 0 needs the full permission set; Util.openHidden gets this view as the
                // HiddenPhotosVerificationCallback, so a successful check comes back through
                // onVerificationSuccess.
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())) {
                    Util.openHidden(getContext(), this, true);
                } else {
                    PermissionUtil.requestAllPermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_ALL);
                }
                break;

            case 1:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())) {
                    EventBus.getDefault().post(new TimelineViewsOpenEvent(4));
                } else {
                    PermissionUtil.requestAllPermissions((AppCompatActivity) getContext(), PermissionUtil.REQUEST_ALL);
                }
                break;

            case 2:
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                    // Picks the most recent active photo by StartedAt that is in an album, has
                    // faces, and has at least one active face whose OtherId and ContactId are both
                    // null or empty.
                    AssetInterface asset = new Select().from(Photo.class)
                            .where("Status = 'active' AND FaceCount > 0 AND AlbumId NOT NULL AND (EXISTS (SELECT Id FROM Face WHERE Face.PhotoId = Photo.PhotoId AND Face.Status = 'active' AND ((Face.OtherId IS NULL OR Face.OtherId = '') AND (Face.ContactId IS NULL OR Face.ContactId = ''))))")
                            .orderBy("StartedAt DESC").executeSingle();
                    // With a match, SingleImageActivity opens on that one photo with an empty
                    // video list and the tag view shown; with no match, TimelineViewsOpenEvent(1)
                    // is posted instead.
                    if (asset != null) {
                        Intent nextIntent = new Intent(getContext(), SingleImageActivity.class);
                        nextIntent.putExtra(States.extras.currentPosition.value(), 0);
                        nextIntent.putExtra(States.extras.photoIds.value(), new String[]{asset.getAssetId()});
                        nextIntent.putExtra(States.extras.videoIds.value(), new String[]{});
                        nextIntent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
                        nextIntent.putExtra(States.extras.reverse.value(), true);
                        nextIntent.putExtra(States.extras.showTagView.value(), true);
                        // REORDER_TO_FRONT brings an existing SingleImageActivity in the task to
                        // the front instead of stacking a new one, and that instance then receives
                        // the intent through onNewIntent.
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
                    // There is no orderBy here, so executeSingle returns whichever active photo of
                    // the current user the database yields first; the intent asks for the edit
                    // view rather than the tag view.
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
        }
    }

    private void setupViews(View view) {
        tvTitle = (BaseTextView) view.findViewById(R.id.tv_title);
        llAnimLayout = (LinearLayout) view.findViewById(R.id.ll_anim_layout);
        linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
    }

    public void setPosition(int position) {
        this.position = position;
        setTitle(position);
        setBackground(position);
    }

    /**
     * Card index and asset index are offset by one: position 0 uses DiscoverView_4, and position n
     * in 1..4 uses DiscoverView_(n-1), so 2 gives DiscoverView_1. setTitle and setBackground
     * follow the same shift. removeAllViews keeps a repeated call from stacking subviews; a
     * position outside 0..4 adds nothing and leaves animationView unchanged.
     */
    public void addDynamicViews(int position) {
        llAnimLayout.removeAllViews();
        switch (position) {
            case 0:
                animationView = new DiscoverView_4(getContext());
                llAnimLayout.addView(animationView);
                break;

            case 1:
                animationView = new DiscoverView_0(getContext());
                llAnimLayout.addView(animationView);
                break;

            case 2:
                animationView = new DiscoverView_1(getContext());
                llAnimLayout.addView(animationView);
                break;

            case 3:
                animationView = new DiscoverView_2(getContext());
                llAnimLayout.addView(animationView);
                break;

            case 4:
                animationView = new DiscoverView_3(getContext());
                llAnimLayout.addView(animationView);
                break;
        }
    }

    /**
     * Called for every broadcast. With cards at positions 0..4 and an event for 3, card 3 starts
     * and the other four stop, so one event selects a single playing card.
     */
    public void performAnimation(int position) {
        if (this.position == position)
            startAnimation();
        else
            stopAnimation();
    }

    public void setTitle(int position) {
        // Stays empty for a position outside 0..4, which clears the title.
        String text = "";
        switch (position) {
            case 0:
                text = Util.getString(R.string.ftui_title_4);
                break;

            case 1:
                text = Util.getString(R.string.ftui_title_0);
                break;

            case 2:
                text = Util.getString(R.string.ftui_title_1);
                break;

            case 3:
                text = Util.getString(R.string.ftui_title_2);
                break;

            case 4:
                text = Util.getString(R.string.ftui_title_3);
                break;
        }
        tvTitle.setText(text);
    }

    public void setBackground(int position) {
        // Stays 0 for a position outside 0..4 and is passed to Util.getDrawable as is.
        int resdId = 0;
        switch (position) {
            case 0:
                resdId = R.drawable.gradient_discover_card_4;
                break;

            case 1:
                resdId = R.drawable.gradient_discover_card_0;
                break;

            case 2:
                resdId = R.drawable.gradient_discover_card_1;
                break;

            case 3:
                resdId = R.drawable.gradient_discover_card_2;
                break;

            case 4:
                resdId = R.drawable.gradient_discover_card_3;
                break;
        }

        linearLayout.setBackground(Util.getDrawable(resdId));
    }

    public void startAnimation() {
        animationView.startAnimation();
    }

    public void stopAnimation() {
        animationView.stopAnimation();
    }

    /**
     * Registration makes onEvent receive StartAnimationEvent posts; the flag records it for the
     * attach and detach hooks.
     */
    private void setListeners() {
        EventBus.getDefault().register(this);
        registered = true;
    }

    /**
     * Registers again only after a detach cleared the flag, since init already registered the
     * freshly built card.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!registered) {
            setListeners();
        }
    }

    /**
     * Unregistering on detach stops a card that has left the window from reacting to broadcasts
     * until it is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (registered) {
            EventBus.getDefault().unregister(this);
            registered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * EventBus delivery point: the event's position decides between start and stop through
     * performAnimation.
     */
    public void onEvent(StartAnimationEvent event) {
        performAnimation(event.getPosition());
    }

    /**
     * Reached after Util.openHidden's verification succeeds; HiddenPhotosActivity is started with
     * the authenticated extra set to true.
     */
    @Override
    public void onVerificationSuccess() {
        Intent intent = new Intent(getContext(), HiddenPhotosActivity.class);
        intent.putExtra("authenticated", true);
        getContext().startActivity(intent);
    }

    /**
     * Failure and exit leave the card as it was, and nothing opens.
     */
    @Override
    public void onVerificationError() {

    }

    @Override
    public void onVerificationExited() {

    }
}
