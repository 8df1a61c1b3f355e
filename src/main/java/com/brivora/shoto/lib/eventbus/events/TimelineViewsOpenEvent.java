/*
 * Event carrying a selected item index and an editable flag, both fixed at construction.
 */
package com.brivora.shoto.lib.eventbus.events;

public class TimelineViewsOpenEvent extends Event {
    private int selectedItem;
    private boolean editable;

    /**
     * The one-argument form is shorthand for editable false, so new TimelineViewsOpenEvent(3)
     * holds the same values as new TimelineViewsOpenEvent(3, false).
     */
    public TimelineViewsOpenEvent(int selectedItem) {
        this.selectedItem = selectedItem;
        this.editable = false;
    }

    public TimelineViewsOpenEvent(int selectedItem, boolean editable) {
        this.selectedItem = selectedItem;
        this.editable = editable;
    }


    public int getSelectedItem() {
        return selectedItem;
    }

    public boolean isEditable() {
        return editable;
    }
}
