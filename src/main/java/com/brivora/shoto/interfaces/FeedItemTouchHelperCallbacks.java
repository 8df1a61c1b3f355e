/*
 * ItemTouchHelper callback for the feed list: it allows no long-press drag and forwards moves and
 * dismissals to an ItemTouchHelperAdapter. Until the dismiss demo has been recorded, a swipe
 * slides only the row's inner front view and marks the element as showing its dismiss view. When
 * that swipe completes, the demo is recorded as shown and the item is reported as revealed instead
 * of dismissed. After that, swipes move the whole row and dismiss normally.
 */
package com.brivora.shoto.interfaces;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.notifications.ShotoFeedAdapter;
import com.brivora.shoto.lib.util.PreferencesUtil;

public class FeedItemTouchHelperCallbacks extends ItemTouchHelper.SimpleCallback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;

    public FeedItemTouchHelperCallbacks(ItemTouchHelperAdapter adapter) {
        // Drag flags are 0 and swipe flags are LEFT. getSwipeDirs below replaces the swipe flags
        // for each row, because SimpleCallback builds its movement flags from that method.
        super(0, ItemTouchHelper.LEFT);
        mAdapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target){
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        /*
          Called when a user swipes an item in the RecyclerView
         */
        if (!((ShotoFeedAdapter.Holder) viewHolder).getElement().isShowingDismissView()) {
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        } else {
            // Setting this preference makes onChildDraw skip the front-only slide on later swipes,
            // so the whole row translates and then dismisses.
            PreferencesUtil.setShownFeedDismissDemo(true);
            mAdapter.onItemUnderlyingViewShown(((ShotoFeedAdapter) mAdapter).getItem(viewHolder.getAdapterPosition()));
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View front = viewHolder.itemView.findViewById(R.id.front);
            // The front-only slide happens only when the row has a view with id front and neither
            // demo preference has been set yet.
            boolean showingIterableDismiss = PreferencesUtil.getShownFeedDismissDemo();
            boolean iterableDismissAlreadyShown = PreferencesUtil.getFeedDismissDemoComplete();
            boolean translateItemView = true;
            if(front != null && !iterableDismissAlreadyShown && !showingIterableDismiss){
                front.setTranslationX(dX);
                ((ShotoFeedAdapter.Holder) viewHolder).getElement().setShowingDismissView(true);
                // With this false, the row itself stays put and only the front child moves by dX.
                translateItemView = false;
            }

            if (translateItemView) {
                viewHolder.itemView.setTranslationX(dX);
            }
        } else {
            // Any state other than swipe, such as idle or drag, falls back to the default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (mAdapter != null && viewHolder != null) {
            // Swipe directions come from the adapter for each layout position. With no adapter or
            // no holder, both LEFT and RIGHT are allowed, which is wider than the constructor's
            // LEFT.
            return mAdapter.getSwipeDirs(viewHolder.getLayoutPosition());
        }
        return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
}
