/*
 * Adds spacing between grid items. Each item gets half the gap on its inner sides and none on the
 * outer left and right edges, plus half the gap above and below.
 */
package com.brivora.shoto.views.listElements;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    boolean includeEdge;

    public GridItemDecoration(int space, boolean includeEdge) {
        this.space = space;
        this.includeEdge = includeEdge;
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
            // Outside a grid, the column is the adapter position modulo the span count; with a
            // single span it is always 0.
            spanIndex = childPosition % spanCount;
        }
        // Leaves the rect untouched for an invalid span, such as the negative index from an
        // unbound position.
        if (spanSize < 1 || spanIndex < 0) return;

        // Example with space 10 and three columns: the left column gets right 5, the middle gets 5
        // on each side, and the right column gets left 5. An odd space rounds down, so 7 gives 3.
        // With a linear manager the count is 1, so every item falls into this full-span branch and
        // gets no side padding.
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
