/*
 * Lays out up to three cover images: a first tile beside a column of two stacked tiles, as the
 * paddings imply, plus a "+N" badge when there are more items than tiles. The constructors call
 * init, which subclasses override. init inflates getLayout(), looks up the child views, applies
 * default text sizes through resetElement and registers with the shared EventBus. Callers fill the
 * view from assets with setCoverAssets, from a set of URI strings with setCoverUrl, or with one
 * image through loadImageFromUri. Each path recomputes visibility and padding from the item count,
 * and loadDefault is the common fallback for null, empty or failing input.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This is the 3 photo cover view used throughout the app.
 * regardless if there is only 1 or 2 photos
 */
public class FeedPhotoCoverView extends RelativeLayout {

    /**
     * Container of the third tile; the three-item and two-item layouts set its visibility and top
     * padding rather than the tile's own.
     */
    protected FrameLayout fmCoverImage3;
    protected BaseImageView coverViewImage1;
    protected BaseImageView coverViewImage2;
    protected BaseImageView coverViewImage3;
    protected BaseTextView coverDescription;
    protected BaseTextView coverTitle;
    protected BaseTextView coverCount;
    /**
     * Hidden for the one-image and default layouts, shown for two or more items.
     */
    View rightCoverWrap;
    /**
     * Gap size in pixels. Field initializers run before the constructor body, so a subclass that
     * reassigns it in resetElement overrides this value.
     */
    int PADDING = Util.dpToPx(2);
    /**
     * Item count from the last setCoverAssets or setCoverUrl call, 0 before any; loadImageFromUri
     * leaves it unchanged.
     */
    int imageCount = 0;
    /**
     * Drawable used when an asset load fails and by loadDefault; change it with setDefaultPhoto
     * before loading covers.
     */
    int defaultPhoto = R.drawable.default_cover_art;

    public FeedPhotoCoverView(Context context) {
        // init is overridable and runs here during super construction, before any subclass field
        // initializers.
        super(context);
        init();
    }

    public FeedPhotoCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected int getLayout() {
        return R.layout.list_cover_view_feed_photo_new;
    }

    protected void init() {
        // The layout editor preview skips inflation, leaving every view field null.
        if (isInEditMode()) return;
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        coverTitle = (BaseTextView) findViewById(R.id.coverTitle);
        coverDescription = (BaseTextView) findViewById(R.id.coverDescription);
        fmCoverImage3 = (FrameLayout) findViewById(R.id.fm_coverImage3);
        coverCount = (BaseTextView) findViewById(R.id.coverCount);
        coverViewImage1 = (BaseImageView) findViewById(R.id.coverViewImage1);
        coverViewImage2 = (BaseImageView) findViewById(R.id.coverViewImage2);
        coverViewImage3 = (BaseImageView) findViewById(R.id.coverViewImage3);
        rightCoverWrap = findViewById(R.id.rightCoverWrap);
        // resetElement must come after the lookups because it sizes the title and description
        // views found above.
        resetElement();
        EventBus.getDefault().register(this);
    }

    /**
     * Restores the default title and description text sizes, 28 and 14; always returns true.
     */
    public Boolean resetElement() {
        setTitleTextSize(28);
        setDescriptionTextSize(14);
        return true;
    }

    public void setTitleTextSize(int textSize) {
        if (coverTitle != null) {
            coverTitle.setTextSize(textSize);
        }
    }

    public void setDescriptionTextSize(int textSize) {
        if (coverDescription != null) {
            coverDescription.setTextSize(textSize);
        }
    }

    public void setTitle(String title) {
        if (coverTitle != null) {
            coverTitle.setText(title);
        }
    }

    public void setDescription(String description) {
        if (coverDescription != null) {
            coverDescription.setText(description);
        }
    }

    /**
     * Shows "+N" with N equal to count minus 2, so 6 gives "+4". For three or fewer, INVISIBLE
     * hides the badge while keeping its space in the layout.
     */
    public void setCountText(int count) {
        if (count > 3) {
            String photoCount = "+" + String.valueOf(count - 2);
            coverCount.setText(photoCount);
            if (coverCount.getVisibility() == INVISIBLE) {
                coverCount.setVisibility(VISIBLE);
            }
        } else {
            coverCount.setVisibility(INVISIBLE);
        }
    }

    public void setCoverAssets(List<AssetInterface> coverAssets) {
        try {
            AssetInterface coverAssetA;
            AssetInterface coverAssetB;
            AssetInterface coverAssetC;
            // Views keep their visibility and padding between calls, so the branches re-show the
            // parts an earlier call may have hidden.
            if (coverAssets != null) {
                imageCount = coverAssets.size();
                if (coverAssets.size() >= 3) {
                    rightCoverWrap.setVisibility(VISIBLE);
                    coverViewImage2.setVisibility(VISIBLE);
                    coverViewImage3.setVisibility(VISIBLE);
                    fmCoverImage3.setVisibility(VISIBLE);
                    coverAssetA = coverAssets.get(0);
                    coverAssetB = coverAssets.get(1);
                    coverAssetC = coverAssets.get(2);

                    coverViewImage1.loadAssetWithErrorImage(coverAssetA,BaseImageView.size.thumbnail, defaultPhoto);
                    coverViewImage2.loadAssetWithErrorImage(coverAssetB,BaseImageView.size.thumbnail, defaultPhoto);
                    coverViewImage3.loadAssetWithErrorImage(coverAssetC,BaseImageView.size.thumbnail, defaultPhoto);
                    // The paddings pair up into gaps of twice PADDING: the first tile's right edge
                    // plus the column's left edge, and the second tile's bottom plus the third
                    // container's top. With PADDING of 6 px each gap is 12 px.
                    coverViewImage1.setPadding(0, 0, PADDING, 0);
                    rightCoverWrap.setPadding(PADDING, 0, 0, 0);
                    coverViewImage2.setPadding(0, 0, 0, PADDING);
                    fmCoverImage3.setPadding(0, PADDING, 0, 0);
                    // The badge shows size minus 2, so five assets give "+3"; exactly three assets
                    // hide it with INVISIBLE.
                    if (coverAssets.size() > 3) {
                        if (coverCount != null) {
                            String photoCount = "+" + String.valueOf(coverAssets.size() -2);
                            coverCount.setText(photoCount);
                            coverCount.setVisibility(VISIBLE);
                        }
                    } else {
                        coverCount.setVisibility(INVISIBLE);
                    }
                } else if (coverAssets.size() == 2) {
                    rightCoverWrap.setVisibility(VISIBLE);
                    coverViewImage2.setVisibility(VISIBLE);
                    coverAssetA = coverAssets.get(0);
                    coverAssetB = coverAssets.get(1);
                    coverViewImage1.loadAssetWithErrorImage(coverAssetA,BaseImageView.size.thumbnail, defaultPhoto);
                    coverViewImage2.loadAssetWithErrorImage(coverAssetB,BaseImageView.size.thumbnail, defaultPhoto);
                    // For two assets only the third container is hidden; the column stays visible
                    // and the second tile has no bottom padding.
                    fmCoverImage3.setVisibility(GONE);
                    coverViewImage1.setPadding(0, 0, PADDING, 0);
                    rightCoverWrap.setPadding(PADDING, 0, 0, 0);
                    coverViewImage2.setPadding(0, 0, 0, 0);
                } else if (coverAssets.size() == 1) {
                    coverAssetA = coverAssets.get(0);
                    coverViewImage1.loadAssetWithErrorImage(coverAssetA,BaseImageView.size.thumbnail, defaultPhoto);
                    // One asset hides the whole column and removes the first tile's right padding,
                    // so no gap remains.
                    rightCoverWrap.setVisibility(GONE);
                    coverViewImage1.setPadding(0, 0, 0, 0);
                } else {
                    loadDefault();
                }
            } else {
                loadDefault();
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            loadDefault();
        }
    }

    /**
     * Mirrors setCoverAssets but loads URI strings. The set is copied to a list, so tiles follow
     * the set's iteration order, which decides which URI lands in which tile.
     */
    public void setCoverUrl(Set<String> uriSet) {
        try {
            if (uriSet != null) {
                List<String> uriList = new ArrayList<>(uriSet);
                imageCount = uriSet.size();
                if (uriSet.size() >= 3) {
                    rightCoverWrap.setVisibility(VISIBLE);
                    coverViewImage2.setVisibility(VISIBLE);
                    coverViewImage3.setVisibility(VISIBLE);
                    fmCoverImage3.setVisibility(VISIBLE);
                    coverViewImage1.loadImageFromUri(uriList.get(0));
                    coverViewImage2.loadImageFromUri(uriList.get(1));
                    coverViewImage3.loadImageFromUri(uriList.get(2));
                    coverViewImage1.setPadding(0, 0, PADDING, 0);
                    rightCoverWrap.setPadding(PADDING, 0, 0, 0);
                    coverViewImage2.setPadding(0, 0, 0, PADDING);
                    fmCoverImage3.setPadding(0, PADDING, 0, 0);
                    if (uriList.size() > 3) {
                        if (coverCount != null) {
                            String photoCount = "+" + String.valueOf(uriList.size() - 2);
                            coverCount.setText(photoCount);
                            coverCount.setVisibility(VISIBLE);
                        }
                    } else {
                        coverCount.setVisibility(INVISIBLE);
                    }
                } else if (uriList.size() == 2) {
                    rightCoverWrap.setVisibility(VISIBLE);
                    coverViewImage2.setVisibility(VISIBLE);
                    coverViewImage1.loadImageFromUri(uriList.get(0));
                    coverViewImage2.loadImageFromUri(uriList.get(1));
                    fmCoverImage3.setVisibility(GONE);
                    coverViewImage1.setPadding(0, 0, PADDING, 0);
                    rightCoverWrap.setPadding(PADDING, 0, 0, 0);
                    coverViewImage2.setPadding(0, 0, 0, 0);
                } else if (uriList.size() == 1) {
                    coverViewImage1.loadImageFromUri(uriList.get(0));
                    rightCoverWrap.setVisibility(GONE);
                    coverViewImage1.setPadding(0, 0, 0, 0);
                } else {
                    loadDefault();
                }
            } else {
                loadDefault();
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            loadDefault();
        }

    }

    /**
     * Shows only the default drawable in the first tile. coverViewImage1 is used without a null
     * check, so init must have found it; the other three views are null-checked.
     */
    protected void loadDefault() {
        coverViewImage1.loadPhotoFromResource(defaultPhoto);
        coverViewImage1.setVisibility(VISIBLE);
        if (rightCoverWrap != null) {
            rightCoverWrap.setVisibility(GONE);
        }
        if (coverViewImage2 != null) {
            coverViewImage2.setVisibility(GONE);
        }
        if (coverViewImage3 != null) {
            coverViewImage3.setVisibility(GONE);
        }
    }

    /**
     * Single-image mode: hides the column and drops the first tile's padding, and a null or empty
     * uri falls back to loadDefault. imageCount is not updated.
     */
    public void loadImageFromUri(String uri) {
        if (rightCoverWrap != null) {
            rightCoverWrap.setVisibility(GONE);
        }
        coverViewImage1.setPadding(0, 0, 0, 0);
        if (!TextUtils.isEmpty(uri)) {
            coverViewImage1.loadImageFromUri(uri);
        } else {
            loadDefault();
        }

    }

    public BaseTextView getCoverCount() {
        return coverCount;
    }

    public BaseImageView getCoverViewImage1() {
        return coverViewImage1;
    }

    public BaseImageView getCoverViewImage2() {
        return coverViewImage2;
    }

    public BaseImageView getCoverViewImage3() {
        return coverViewImage3;
    }

    public BaseTextView getCoverDescription() {
        return coverDescription;
    }

    public BaseTextView getCoverTitle() {
        return coverTitle;
    }

    public int getImageCount() {
        return imageCount;
    }

    /**
     * Affects only loads made after this call, since tiles already loaded were given the old
     * resource id.
     */
    public void setDefaultPhoto(int defaultPhoto) {
        this.defaultPhoto = defaultPhoto;
    }
}
