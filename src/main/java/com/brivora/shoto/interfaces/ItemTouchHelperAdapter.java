/*
 * Adapter side of swipe handling: moves, dismissals, swipe directions per position, and
 * revealed-view notices.
 */
package com.brivora.shoto.interfaces;

public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    int getSwipeDirs(int layoutPosition);

    void onItemUnderlyingViewShown(Object element);
}
