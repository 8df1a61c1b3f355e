/*
 * Shows up to three thumbnails of locked photos in the cover grid; tapping a tile shows a short
 * toast and tracks an analytics event instead of opening anything. Construction runs the
 * overridden init from the base constructor. That init inflates the locked layout, wires the tap
 * handlers and calls resetElement to clear the three tiles and widen PADDING. setCoverAssets then
 * drops those handlers, puts the shared-image icon on each tile and picks a one, two or three tile
 * layout from the list size. The two-argument form also adds a remaining-count overlay on the
 * third tile. Title, description and count text are ignored.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.LockedTextVideoView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.List;

/**
 * This is the 3 photo cover view for locked photos,
 * with a text overlay on the third item if there are more than 3 photos.
 */
public class FeedLockedPhotoCoverView extends FeedPhotoCoverView {

    public FeedLockedPhotoCoverView(Context context) {
        super(context);
    }

    public FeedLockedPhotoCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int getLayout() {
        return R.layout.list_cover_view_feed_locked_photo;
    }

    /**
     * Replaces the base init, so unlike the base view this one is not registered with the
     * EventBus; in edit mode nothing is inflated and every view field stays null.
     */
    protected void init() {
        if (isInEditMode()) return;
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        coverViewImage1 = (BaseImageView) findViewById(R.id.coverViewImage1);
        coverViewImage2 = (BaseImageView) findViewById(R.id.coverViewImage2);
        coverViewImage3 = (BaseImageView) findViewById(R.id.coverViewImage3);
        coverCount = (BaseTextView) findViewById(R.id.coverCount);
        rightCoverWrap = findViewById(R.id.rightCoverWrap);
        // These listeners last only until setCoverAssets runs, because it removes them before
        // laying out the tiles.
        coverViewImage1.setOnClickListener(v -> coverViewOnCLick());
        coverViewImage2.setOnClickListener(v -> coverViewOnCLick());
        coverViewImage3.setOnClickListener(v -> coverViewOnCLick());
        resetElement();
    }

    /**
     * Shared tap handler for the tiles wired in init: a short toast plus a LockedCard_viewed
     * analytics event.
     */
    private void coverViewOnCLick() {
        ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message));
        AnalyticsLib.track("LockedCard_viewed");
    }

    /**
     * Title, description and count setters do nothing here, so callers using the base setters see
     * no text change.
     */
    @Override
    public void setTitle(String title) {
        //no op
    }

    @Override
    public void setDescription(String title) {
        //no op
    }

    @Override
    public void setCountText(int count) {
        // no op
    }

    /**
     * allImagesCount is the full photo count and may exceed the list length. Tiles are laid out
     * first; then, for more than three photos, the third tile gets a count: with 7 photos it shows
     * 5, the third tile plus the four not shown. The casts need coverViewImage3 to be a
     * LockedTextVideoView.
     */
    public void setCoverAssets(List<AssetInterface> coverList, int allImagesCount) {
        setCoverAssets(coverList);
        if (allImagesCount > 3) {
            ((LockedTextVideoView) coverViewImage3).setTextSize(30);
            // this means there are more than 3 images
            ((LockedTextVideoView) coverViewImage3).setRemainingPhotosView(allImagesCount - 2);
        }
    }

    public void setCoverAssets(List<AssetInterface> mCoverAssets) {
        // Every handler set in init is dropped here. Only the one and two asset branches add a
        // toast listener back on the first tile, and that listener sends no analytics, so with
        // three or more assets no tile reacts to taps.
        coverViewImage1.setOnClickListener(null);
        coverViewImage2.setOnClickListener(null);
        coverViewImage3.setOnClickListener(null);

        ((LockedTextVideoView) coverViewImage1).setSharedImageIcon();
        ((LockedTextVideoView) coverViewImage2).setSharedImageIcon();
        ((LockedTextVideoView) coverViewImage3).setSharedImageIcon();

        // A null or empty list skips the size branches and only asks the first tile to load a null
        // asset.
        if (mCoverAssets != null && !mCoverAssets.isEmpty()) {
            imageCount = mCoverAssets.size();
            if (mCoverAssets.size() >= 3) {
                rightCoverWrap.setVisibility(VISIBLE);
                coverViewImage2.setVisibility(VISIBLE);
                coverViewImage3.setVisibility(VISIBLE);

                AssetInterface coverAssetA = mCoverAssets.get(0);
                AssetInterface coverAssetB = mCoverAssets.get(1);
                AssetInterface coverAssetC = mCoverAssets.get(2);

                coverViewImage1.loadAssetWithErrorImage(coverAssetA, BaseImageView.size.thumbnail, defaultPhoto);
                coverViewImage2.loadAssetWithErrorImage(coverAssetB, BaseImageView.size.thumbnail, defaultPhoto);
                coverViewImage3.loadAssetWithErrorImage(coverAssetC, BaseImageView.size.thumbnail, defaultPhoto);
                // Gaps use PADDING as set by resetElement. The first tile gets a full PADDING on
                // its right, while the vertical gap is split in two halves by integer division:
                // with PADDING of 15 px each side gets 7, so the gap is 14.
                coverViewImage1.setPadding(0, 0, PADDING, 0);
                coverViewImage2.setPadding(0, 0, 0, PADDING / 2);
                coverViewImage3.setPadding(0, PADDING / 2, 0, 0);
            } else if (mCoverAssets.size() == 2) {
                rightCoverWrap.setVisibility(VISIBLE);
                coverViewImage2.setVisibility(VISIBLE);
                coverViewImage3.setVisibility(GONE);
                AssetInterface coverAssetA = mCoverAssets.get(0);
                AssetInterface coverAssetB = mCoverAssets.get(1);
                coverViewImage1.loadAssetWithErrorImage(coverAssetA, BaseImageView.size.thumbnail, defaultPhoto);
                coverViewImage1.setOnClickListener(v -> ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message)));
                coverViewImage2.loadAssetWithErrorImage(coverAssetB, BaseImageView.size.thumbnail, defaultPhoto);
                coverViewImage1.setPadding(0, 0, PADDING, 0);
                coverViewImage2.setPadding(0, 0, 0, 0);

            } else if (mCoverAssets.size() == 1) {
                AssetInterface coverAssetA = mCoverAssets.get(0);
                coverViewImage1.loadAssetWithErrorImage(coverAssetA, BaseImageView.size.thumbnail, defaultPhoto);
                coverViewImage1.setOnClickListener(v -> ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message)));
                // Hiding the right column leaves only the first tile; the second and third tiles
                // keep whatever visibility an earlier call gave them.
                rightCoverWrap.setVisibility(GONE);
                coverViewImage1.setPadding(0, 0, 0, 0);
            } else {
                loadDefault();
            }
        } else {
            coverViewImage1.loadAsset(null, BaseImageView.size.thumbnail);
        }
    }

    /**
     * Clears the image, video icon and mask on all three tiles, so it needs all three to be
     * LockedTextVideoView instances already found by init.
     */
    @Override
    public Boolean resetElement() {
        ((LockedTextVideoView) coverViewImage1).clearView();
        ((LockedTextVideoView) coverViewImage2).clearView();
        ((LockedTextVideoView) coverViewImage3).clearView();
        ((LockedTextVideoView) coverViewImage1).hideVideoIcon();
        ((LockedTextVideoView) coverViewImage2).hideVideoIcon();
        ((LockedTextVideoView) coverViewImage3).hideVideoIcon();
        ((LockedTextVideoView) coverViewImage1).removeMask();
        ((LockedTextVideoView) coverViewImage2).removeMask();
        ((LockedTextVideoView) coverViewImage3).removeMask();
        // Runs during construction after the base field initializer, so this 5 dp value replaces
        // the base 2 dp one for all later layouts.
        PADDING = Util.dpToPx(5);
        return true;
    }
}
