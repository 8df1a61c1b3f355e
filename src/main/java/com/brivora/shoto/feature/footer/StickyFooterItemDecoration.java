package com.brivora.shoto.feature.footer;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the list's last item (its footer) at the bottom of the RecyclerView while the items
 * above it do not fill the list: the footer gets a top offset of the space left over. In a grid,
 * setColumnCount tells how many items share a row.
 */
public class StickyFooterItemDecoration extends RecyclerView.ItemDecoration {
    private int columnCount = 1;

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();
        if (position == RecyclerView.NO_POSITION || position != itemCount - 1) {
            return;
        }
        // A grid's last item is a footer only when it takes the whole row (a list may end without one).
        if (parent.getLayoutManager() instanceof GridLayoutManager && view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
                && ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize() < ((GridLayoutManager) parent.getLayoutManager()).getSpanCount()) {
            return;
        }
        int listHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        int topOffset = listHeight - itemsHeight(parent, view) - footerHeight(parent, view);
        outRect.set(0, Math.max(0, topOffset), 0, 0);
    }

    /**
     * Height of the rows above the footer; the whole list height when they are not all on screen.
     */
    private int itemsHeight(RecyclerView parent, View footer) {
        int total = 0;
        int row = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == footer) {
                continue;
            }
            if (i == 0 && parent.getChildAdapterPosition(child) != 0) {
                return parent.getHeight();
            }
            if (row++ % columnCount == 0) {
                total += parent.getLayoutManager().getDecoratedMeasuredHeight(child);
            }
        }
        return total;
    }

    private int footerHeight(RecyclerView parent, View footer) {
        if (footer.getHeight() > 0) {
            return footer.getHeight();
        }
        footer.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return footer.getMeasuredHeight();
    }
}
