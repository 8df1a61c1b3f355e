/*
 * Event carrying the count of selected assets, stored as given at construction without range
 * checks.
 */
package com.brivora.shoto.lib.eventbus.events;

public class SwapDialogAssetsSelectedEvent extends Event {

    private int selectedCount;

    public SwapDialogAssetsSelectedEvent (int count) {
        this.selectedCount = count;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

}
