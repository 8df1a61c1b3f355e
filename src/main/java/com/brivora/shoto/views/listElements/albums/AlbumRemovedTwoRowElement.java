/*
 * Builds a list element with two rows of square items: each item is the device width divided by
 * DEFAULT_GRID_ITEM_COUNT.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.view.ViewGroup;

import com.brivora.shoto.lib.Util;

public class AlbumRemovedTwoRowElement extends AlbumRemovedOneRowElement {
    public AlbumRemovedTwoRowElement(Context context) {
        super(context);
    }

    @Override
    protected void setupAdapter() {
        ITEM_WIDTH = Util.deviceDimensions().x / DEFAULT_GRID_ITEM_COUNT;
        ITEM_HEIGHT = ITEM_WIDTH;

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // With a 1080 px width and a count of 4, items are 270 px, so the list is 540 px plus
        // PADDING.
        params.height = ITEM_HEIGHT * 2 + PADDING;
        recyclerView.setLayoutParams(params);

        // Caps the adapter at two full rows.
        adapter.setDefaultMaxItems(DEFAULT_GRID_ITEM_COUNT * 2);
        adapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
    }
}
