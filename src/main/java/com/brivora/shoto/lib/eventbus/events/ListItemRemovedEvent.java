package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.adapters.lists.data.NotificationData;

/**
 * Event that is fired to confirm that a list item has been removed
 */
public class ListItemRemovedEvent extends Event {

    /**
     * Data whose its element in the list that has been removed
     */
    private NotificationData data;

    /**
     * Flag to decide whether to refresh the permissions view
     */
    private boolean refreshPermissionsView;

    /**
     * Flag to decide whether to notify the item removed or not
     */
    private boolean notifyItemRemove;

    /**
     * This form leaves refreshPermissionsView false.
     */
    public ListItemRemovedEvent(NotificationData data) {
        super();
        this.data = data;
    }

    /**
     * notifyItemRemove starts false in both constructors; only setNotifyItemRemove changes it.
     */
    public ListItemRemovedEvent(NotificationData data, boolean refreshPermissionsView) {
        this.data = data;
        this.refreshPermissionsView = refreshPermissionsView;
    }

    public NotificationData getData() {
        return data;
    }

    public boolean shouldRefreshPermissionsView() {
        return refreshPermissionsView;
    }

    public boolean isNotifyItemRemove() {
        return notifyItemRemove;
    }

    /**
     * Mutates this instance, so every holder of the same event sees the new value.
     */
    public void setNotifyItemRemove(boolean notifyItemRemove) {
        this.notifyItemRemove = notifyItemRemove;
    }
}
