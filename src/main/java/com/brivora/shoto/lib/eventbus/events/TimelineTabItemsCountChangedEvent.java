/*
 * Event carrying a tab position, its item count and the tab title, all set once in the
 * constructor. The getters return them unchanged, with no check that position or count is
 * non-negative.
 */
package com.brivora.shoto.lib.eventbus.events;

public class TimelineTabItemsCountChangedEvent extends Event {
    private int tabPosition;
    private int count;
    private String tabTitle;

    public TimelineTabItemsCountChangedEvent(int tabPosition, int count, String tabTitle) {
        this.tabPosition = tabPosition;
        this.count = count;
        this.tabTitle = tabTitle;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public int getCount() {
        return count;
    }

}
