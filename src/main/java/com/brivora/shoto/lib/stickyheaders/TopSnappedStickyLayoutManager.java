package com.brivora.shoto.lib.stickyheaders;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler;

/**
 * Pins the header at the very top edge of the list, over its top padding.
 */
public class TopSnappedStickyLayoutManager extends StickyLayoutManager {

    public TopSnappedStickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context, headerHandler);
    }

    @Override
    protected int getHeaderTop(RecyclerView parent) {
        return 0;
    }
}
