/*
 * Adds spacing around RecyclerView items so that neighbouring columns and rows are separated by
 * one full space while outer edges get less. Each item gets half the space at top and bottom, and
 * inner sides get half the space horizontally. Grid span data is used when present; otherwise the
 * list is treated as one column.
 */
package com.brivora.shoto.views.listElements;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
	private int space;

	public SpacesItemDecoration(int spacing) {
		this.space = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view,
	                           RecyclerView parent, RecyclerView.State state) {
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
		// Only used when the item has no grid layout params.
		int position = layoutParams.getViewAdapterPosition();
		GridLayoutManager manager = null;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if(layoutManager instanceof GridLayoutManager) {
			manager = (GridLayoutManager) parent.getLayoutManager();
		}
		int spanCount;
		if(manager != null) {
			spanCount = manager.getSpanCount();
		} else {
			// Without a GridLayoutManager every item is a single full-width column, so it gets the
			// full span branch below.
			spanCount = 1;
		}
		int spanSize;
		int spanIndex;
		if(layoutParams instanceof GridLayoutManager.LayoutParams) {
			GridLayoutManager.LayoutParams glp = (GridLayoutManager.LayoutParams) layoutParams;
			spanSize = glp.getSpanSize();
			spanIndex = glp.getSpanIndex();
		} else {
			spanIndex = (position % spanCount);
			spanSize = 1;
		}
		// Invalid span data, such as a span index of -1, leaves the offsets untouched.
		if(spanSize < 1 || spanIndex < 0) {
			return;
		}
		// With space 10 a full-width item gets 5 on both sides. Integer division means an odd
		// space such as 5 gives 2 per side.
		if(spanSize == spanCount) { //full span
			outRect.left = space / 2;
			outRect.right = space / 2;
		} else {
			// With 3 spans and space 10, index 0 gets right 5, index 1 gets 5 on both sides and
			// index 2 gets left 5. Each gap between columns is therefore 10 and the outer edges
			// get 0.
			if(spanIndex == 0) {
				outRect.right = space / 2;
			} else if(spanIndex == (spanCount - 1)) {
				outRect.left = space / 2;
			} else {
				outRect.left = space / 2;
				outRect.right = space / 2;
			}
		}
		// Adjacent rows each contribute half, so rows are separated by the full space.
		outRect.top = space / 2;
		outRect.bottom = space / 2;
	}

}
