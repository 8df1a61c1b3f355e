package com.brivora.shoto.feedFastScroller.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The feed's RecyclerView; its adapter describes itself through the interfaces below.
 */
public class FeedFastScrollRecyclerView extends RecyclerView {

    public FeedFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the name of the section an item belongs to.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    /**
     * Gives the height of the items of a view type, for adapters whose items differ in height.
     */
    public interface MeasurableAdapter {
        int getViewTypeHeight(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int viewType);
    }
}
