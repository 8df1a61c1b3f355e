package com.brivora.shoto.views.quickscroll;

/**
 * Supplies quick-scroll indicator text and target scroll positions, addressed by child and group
 * index.
 */
public interface Scrollable {

    /**
     * Get the indicator text for a specified position.
     */
    String getIndicatorForPosition(int childPosition, int groupPosition);

    /**
     * Get the scroll position of an indicator.
     */
    int getScrollPosition(int childPosition, int groupPosition);

}
