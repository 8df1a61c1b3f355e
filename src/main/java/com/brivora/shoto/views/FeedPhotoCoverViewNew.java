/*
 * Variant of the cover grid that shows the item count as a plain number in its own tv_count view
 * and ignores title and description. Its init inflates the same layout as the base view, looks up
 * only the tiles, the count views and the column, and registers with the EventBus. fmCoverImage3,
 * coverTitle and coverDescription are not looked up here.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FeedPhotoCoverViewNew extends FeedPhotoCoverView {
    /**
     * Holds the plain count. It has no initializer, so the value assigned while the base
     * constructor runs init survives subclass construction.
     */
    BaseTextView tvCount;

    public FeedPhotoCoverViewNew(Context context) {
        super(context);
        init();
    }

    public FeedPhotoCoverViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected int getLayout() {
        return R.layout.list_cover_view_feed_photo_new;
    }

    protected void init() {
        if (isInEditMode()) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        tvCount = (BaseTextView) findViewById(R.id.tv_count);
        coverViewImage1 = (BaseImageView) findViewById(R.id.coverViewImage1);
        coverViewImage2 = (BaseImageView) findViewById(R.id.coverViewImage2);
        coverViewImage3 = (BaseImageView) findViewById(R.id.coverViewImage3);
        coverCount = (BaseTextView) findViewById(R.id.coverCount);
        rightCoverWrap = findViewById(R.id.rightCoverWrap);
        resetElement();
        EventBus.getDefault().register(this);
    }

    /**
     * Skips the base text sizing, since this view never looks up coverTitle or coverDescription.
     */
    @Override
    public Boolean resetElement() {
        return true;
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setDescription(String title) {

    }

    /**
     * Writes the count unchanged, so 6 shows "6" where the base view would show "+4".
     */
    @Override
    public void setCountText(int count) {
        if (tvCount != null) {
            tvCount.setText(String.valueOf(count));
        }
    }
}
