/*
 * Adds grid spacing to image cells only. Views that are BaseImageView instances get the same
 * half-gap offsets as the general grid decoration. Any other row, such as a header, keeps the
 * offsets it was given. The span count comes from a grid layout manager or defaults to 1, and the
 * column comes from the item's grid layout params or from its adapter position.
 */
package com.brivora.shoto.views.listElements;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.views.images.BaseImageView;

public class OnlyPhotosGridItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public OnlyPhotosGridItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Non-image views skip every step below, so this decoration gives them no spacing.
        if(isAsset(view)) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            int childPosition = p.getViewAdapterPosition();
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            int spanCount = 1;
            if (lm instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) lm).getSpanCount();
            }
            int spanSize = 1;
            int spanIndex = -1;
            if (p instanceof GridLayoutManager.LayoutParams) {
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) p;
                spanSize = lp.getSpanSize();
                spanIndex = lp.getSpanIndex();
            } else {
                spanIndex = childPosition % spanCount;
            }
            if (spanSize < 1 || spanIndex < 0) return;

            // Example with space 12 in a four-column grid: the first column gets right 6, the two
            // middle columns get 6 on each side, and the last column gets left 6. Every cell also
            // gets 6 at the top and bottom.
            if (spanSize == spanCount) { // FULL SPAN
                outRect.left = 0;
                outRect.right = 0;
            } else if (spanIndex == 0) { // LEFT
                outRect.left = 0;
                outRect.right = space / 2;
            } else if (spanIndex == spanCount - 1) { // RIGHT
                outRect.left = space / 2;
                outRect.right = 0;
            } else { // MID
                outRect.left = space / 2;
                outRect.right = space / 2;
            }
            outRect.top = space / 2;
            outRect.bottom = space / 2;
        }
    }

    private boolean isAsset(View view) {
        return view instanceof BaseImageView;
    }

}
