/*
 * A bottom panel that lists taggable people horizontally, lets the user toggle them, and then
 * shares the given assets with the selection or hides it. Tapping the handle image animates the
 * panel between collapsed and expanded, and dragging the handle moves it directly. viewState
 * tracks COLLAPSED, MOVING or EXPANDED, and each animated transition is reported to an optional
 * IBottomShare. Before Share is pressed, callers supply the album and assets through init or the
 * setters and fill the list with setTaggedList. They must also supply setJumpingAnimation, because
 * expandView does nothing without it. Both buttons act on the shared selectedModelList.
 */
package com.brivora.shoto.feature.bottomShare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.BottomShareFriendsAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ProfileHideCallback;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.buttons.BaseButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BottomShareView extends FrameLayout {
    protected int getLayout() {
        return R.layout.view_bottom_share;
    }

    String TAG = getClass().getSimpleName();
    Context context;
    /**
     * y1 and y2 hold the raw screen Y of the touch-down and of the latest move on the handle.
     */
    float y1, y2, dy;
    BaseRecyclerView rv;
    BaseButton btnShare;
    BaseButton btnHide;
    AppCompatImageView scrollImage;
    BottomShareFriendsAdapter adapter;
    View.OnClickListener hideClickListener = null;
    public static final int STATE_EXPANDED = 1;
    public static final int STATE_COLLAPSED = 0;
    /**
     * Has the same value as STATE_COLLAPSED, so the initial direction reads as collapsed.
     */
    public static final int STATE_MOVING_DIRECTION = 0;
    public static final int STATE_MOVING = 2;
    private int viewState = STATE_COLLAPSED;
    private int viewStateDirection = STATE_MOVING_DIRECTION;
    /**
     * Absolute Y that collapseView animates to; it stays 0, the parent's top, unless setPeekPoint
     * is called.
     */
    private float peekPoint = 0f;
    private int height = 0;
    /**
     * Computed on touch-down as parent height minus panel height, which is the Y where the panel's
     * bottom meets the parent's bottom; e.g. 1920 - 600 = 1320.
     */
    private int topPoint = 0;
    /**
     * A HashSet, so toggling and contains depend on TaggableModel equals and hashCode.
     */
    private Set<TaggableModel> selectedModelList = new HashSet<>();

    private AlbumInterface album;
    private List<AssetInterface> assets;
    private IBottomShare iBottomShare;

    public BottomShareView(Context context) {
        super(context);
        init(context);
    }

    public BottomShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // Inflates with attachToRoot true, so the returned view is this FrameLayout and the
        // lookups below find children inside it.
        View view = LayoutInflater.from(context)
                .inflate(getLayout(), this, true);

        setClicks(view);

        rv = view.findViewById(R.id.rv);

        rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new BottomShareFriendsAdapter();
        // Gives the adapter a reference back to this panel.
        adapter.setBm(this);
        rv.setAdapter(adapter);
    }

    private void setClicks(View view) {
        btnShare = view.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(v -> {
            // Sends Friend and Contact selections to the share; any other TaggableModel type in
            // the set is left out.
            Set<Model> selectedIndexFriendList = new HashSet<>();
            for (TaggableModel mdl : selectedModelList) {
                if (mdl instanceof Friend)
                    selectedIndexFriendList.add((Friend) mdl);
                else if (mdl instanceof Contact)
                    selectedIndexFriendList.add((Contact) mdl);
            }

            // Sharing always covers exactly one album, the one set through init or setAlbum.
            List<AlbumInterface> selectedAlbums = new ArrayList<>(1);
            selectedAlbums.add(album);

            SetNotifier<AssetInterface> selectedAssets = new SetNotifier<>();
            selectedAssets.addAll(assets);

            // Groups the assets by album id for the controller's assets hash.
            HashArrayList<String, AssetInterface> selectedAssetsAlbum = new HashArrayList<>();
            for (AssetInterface ai : assets) {
                selectedAssetsAlbum.put(ai.getAlbumId(), ai);
            }

            final MultiAlbumShareController multiAlbumShareController = new MultiAlbumShareController();
            multiAlbumShareController.setAlbums(selectedAlbums);
            multiAlbumShareController.setSelectedAssets(new ArrayList<>(selectedAssets));
            multiAlbumShareController.setAssetsHash(selectedAssetsAlbum);
            multiAlbumShareController.setSelectedPeople(selectedIndexFriendList);
            multiAlbumShareController.setFromRequest(false);
            multiAlbumShareController.setSinglePhotoSharing(true);
            multiAlbumShareController.setPhotosOnly(true);
            // Marks the share as a trip when Util.getTrip finds one for the album.
            if (!selectedAlbums.isEmpty() && Util.getTrip(selectedAlbums.get(0)) != null) {
                multiAlbumShareController.setTrip(true);
            }
            MultiAlbumSharingTask sharingTask = new MultiAlbumSharingTask(getContext(), multiAlbumShareController);
            // The task runs on the shared executor; the toast and collapse happen right away,
            // without waiting for the share result.
            sharingTask.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
            ToastUtil.makeShortToast(Util.getString(R.string.sharing_your_picture));
            collapseView();

            AnalyticsLib.track("tag&sharedone");
        });

        btnHide = view.findViewById(R.id.btnHide);
        btnHide.setOnClickListener(v -> {
            // Hiding passes on only the selections that are Model instances.
            Set<Model> filteredCopy = new HashSet<>();
            for (TaggableModel mdl : selectedModelList) {
                if (mdl instanceof Model)
                    filteredCopy.add((Model) mdl);
            }
            HideUtil.hideFriends(getContext(), filteredCopy, profileHideCallback);
            collapseView();
            AnalyticsLib.track("hidephoto", new EventProperties("medium", "overlay_blue"));
            // Runs the external listener after the hide request is handed to HideUtil and the
            // panel starts collapsing.
            if (hideClickListener != null)
                hideClickListener.onClick(v);

        });


        scrollImage = view.findViewById(R.id.image_scroll);

        scrollImage.setOnTouchListener((v, event) -> {

            // Touch-down records the start point, computes topPoint from the current layout, and
            // stops any running jumping animation so it does not fight the drag.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                y1 = event.getRawY();

                height = getHeight();
                topPoint = ((ViewGroup) getParent()).getHeight() - height;

                if (jumpingAnimation != null && jumpingAnimation.isRunning()) {
                    jumpingAnimation.end();
                    jumpingAnimation.cancel();
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves follow the finger in raw screen Y, clamped to no higher than topPoint;
                // e.g. with topPoint 1320, a finger at 1000 gives Y 1320 and one at 1500 gives
                // 1500. Dragging never changes viewState.
                y2 = event.getRawY();

                // keep the view from being dragged above its fully expanded position
                float scrollY = y2 > topPoint ? y2 : topPoint;
                LogUtil.controlledLog(TAG, "scroll Y = " + scrollY);
                setY(scrollY);
                return true;
            }
            // Returning false for touch-down and other actions lets the view's normal handling
            // run, so the click listener below can still fire on a tap.
            return false;
        });

        scrollImage.setOnClickListener(v -> {
            AnalyticsLib.track("tag&sharetap");
            LogUtil.print("bottomShare viewState = " + viewState);
            LogUtil.print("bottomShare viewStateDirection = " + viewStateDirection);

            // Taps during STATE_MOVING match neither branch and are ignored until the animation
            // ends.
            if (viewState == STATE_COLLAPSED) {
                expandView();
            }
            else if (viewState == STATE_EXPANDED) {
                collapseView();
            }
        });
    }

    /**
     * Supplied from outside; expandView refuses to run while it is null, and touch-down stops it
     * if it is running.
     */
    ObjectAnimator jumpingAnimation;

    public void setJumpingAnimation(ObjectAnimator animation) {
        this.jumpingAnimation = animation;
    }

    public void setHideClickListener(View.OnClickListener hideClickListener) {
        this.hideClickListener = hideClickListener;
    }

    /**
     * Animates translationY back to 0, the laid-out position, over 600 ms. It sets MOVING right
     * away and EXPANDED when the animation ends, reporting each to the listener and switching the
     * handle icon to point down. It does not check the current state first.
     */
    public void expandView() {
        if (jumpingAnimation == null) return;
        ObjectAnimator obja1 = ObjectAnimator.ofFloat(this, "translationY", 0);
        obja1.setTarget(this);
        obja1.setDuration(600);
        obja1.setInterpolator(new AccelerateDecelerateInterpolator());
        obja1.start();
        if (iBottomShare != null)
            iBottomShare.viewState(STATE_MOVING, STATE_EXPANDED);
        viewState = STATE_MOVING;
        viewStateDirection = STATE_EXPANDED;
        obja1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                viewState = STATE_EXPANDED;
                if (iBottomShare != null)
                    iBottomShare.viewState(STATE_EXPANDED, STATE_EXPANDED);
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_share_down);
                scrollImage.setImageDrawable(drawable);
            }
        });

        AnalyticsLib.track("tag&sharevisible");
    }

    public void collapseView() {
        // Only an expanded panel collapses; calls while collapsed or moving return without effect.
        if (viewState != STATE_EXPANDED) return;
        // Unlike expandView, this animates the absolute Y property, so peekPoint is a position
        // within the parent rather than an offset.
        ObjectAnimator obja = ObjectAnimator.ofFloat(this, "Y", peekPoint);
        obja.setTarget(this);
        obja.setDuration(600);
        obja.setInterpolator(new AnticipateOvershootInterpolator());
        obja.start();
        if (iBottomShare != null)
            iBottomShare.viewState(STATE_MOVING, STATE_COLLAPSED);
        viewState = STATE_MOVING;
        viewStateDirection = STATE_COLLAPSED;
        obja.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                viewState = STATE_COLLAPSED;
                if (iBottomShare != null)
                    iBottomShare.viewState(STATE_COLLAPSED, STATE_COLLAPSED);
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_share_up);
                scrollImage.setImageDrawable(drawable);
            }
        });
    }

    public void setPeekPoint(float val) {
        peekPoint = val;
    }

    /**
     * Every item starts selected. Each toggle from the adapter flips one item's membership, then
     * enables both buttons when anything is selected and disables them when the set is empty.
     */
    public void setTaggedList(List<TaggableModel> list) {
        selectedModelList.clear();
        selectedModelList.addAll(list);

        adapter.setData(list, (view, model, pos1, wasNewSelection) -> {
            if (selectedModelList.contains(model)) {
                selectedModelList.remove(model);
            } else {
                selectedModelList.add(model);
            }
            if (selectedModelList.isEmpty()) {
                btnShare.deactivate();
                btnHide.deactivate();
            } else {
                btnShare.activate();
                btnHide.activate();
            }
        });
    }

    /**
     * Returns the live set, so changes made by the caller affect what Share and Hide act on.
     */
    public Set<TaggableModel> getSelectedIndex() {
        return selectedModelList;
    }

    public void init(AlbumInterface album, List<AssetInterface> assets) {
        this.album = album;
        this.assets = assets;
    }

    public void setAlbum(AlbumInterface album) {
        this.album = album;
    }

    public void setAssets(List<AssetInterface> assets) {
        this.assets = assets;
    }

    public void setIBottomShare(IBottomShare iBottomShare) {
        this.iBottomShare = iBottomShare;
    }

    public int getViewState() {
        return viewState;
    }

    /**
     * Changes the state directly, with no animation and no IBottomShare notification.
     */
    public void setViewState(int viewState) {
        this.viewState = viewState;
    }

    public int getViewStateDirection() {
        return viewStateDirection;
    }

    ProfileHideCallback profileHideCallback;
    public void setHideCallback(ProfileHideCallback callback){
        profileHideCallback = callback;
    }

    /**
     * Receives the current state and the direction of travel, using the STATE_ constants above.
     */
    public interface IBottomShare {
        void viewState(int state, int direction);
    }
}
