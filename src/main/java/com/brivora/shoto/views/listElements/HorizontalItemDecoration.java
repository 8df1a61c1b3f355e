/*
 * Adds side spacing only. Like the grid decoration, it works out an item's span and adds half the
 * gap between neighbors. It writes no top or bottom offset, and it gives full-span items half the
 * gap on both sides.
 */
package com.brivora.shoto.views.listElements;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public HorizontalItemDecoration (int space) {
        this.space = space;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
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
        // A negative span index, such as one from a position not bound to the adapter, leaves the
        // rect as received.
        if (spanSize < 1 || spanIndex < 0) return;

        // With a linear layout manager the span count stays 1, so every item lands here; a space
        // of 8 gives 4 pixels on the left and on the right.
        if (spanSize == spanCount) { // FULL SPAN
            outRect.left = space / 2;
            outRect.right = space / 2;
        } else if (spanIndex == 0) { // LEFT
            // Only the inner side is written here; the outer left edge is left as received.
            outRect.right = space / 2;
        } else if (spanIndex == spanCount - 1) { // RIGHT
            outRect.left = space / 2;
        } else { // MID
            outRect.left = space / 2;
            outRect.right = space / 2;
        }
    }

}
