package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Album-match list inside a SwipeableFrameLayout. While the parent is dragged to the right, the
 * list holds still, so the drag moves only the parent.
 */
public class AlbumMatchRecyclerView extends BaseRecyclerView {

    int translationOfParent = 0;

    public AlbumMatchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTranslationOfParent(int translation) {
        this.translationOfParent = translation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && translationOfParent > 0) {
            return true;
        }
        return super.onTouchEvent(e);
    }
}
