/*
 * Two-row variant that only changes sizing: each square cell is the screen width divided by the
 * column count, and both the recycler height and the item cap are doubled.
 */
package com.brivora.shoto.views.listElements.envelopes;

import android.content.Context;
import android.view.ViewGroup;

import com.brivora.shoto.lib.Util;

/**
 * Removed envelope card with two rows of hidden assets
 */
public class EnvelopeRemovedTwoRowElement extends EnvelopeRemovedOneRowElement{


    public EnvelopeRemovedTwoRowElement(Context context) {
        super(context);
    }

    // setup adapter
    @Override
    protected void setupAdapter(){
        // compute size
        ITEM_WIDTH = Util.deviceDimensions().x / DEFAULT_GRID_ITEM_COUNT;
        ITEM_HEIGHT = ITEM_WIDTH;

        // set recycler height
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // For example, a 1080 px wide screen with 4 columns gives 270 px cells, a height of 540 +
        // PADDING, and a cap of 8 items.
        params.height = (ITEM_HEIGHT * 2) + PADDING;
        recyclerView.setLayoutParams(params);

        adapter.setDefaultMaxItems(DEFAULT_GRID_ITEM_COUNT*2);
        adapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
    }


}
