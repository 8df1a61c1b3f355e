/*
 * Gives every RecyclerView item the same spacing on all four sides, taken either as pixels or from
 * a dimension resource.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;

    public ItemOffsetDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }

    /**
     * Resolves the dimension resource to whole pixels and hands it to the pixel constructor.
     */
    public ItemOffsetDecoration(Context context, int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
            RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Each side gets the full offset, so two neighbouring items end up twice it apart, for
        // example 8 px becomes a 16 px gap.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
