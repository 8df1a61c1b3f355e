package com.brivora.shoto.lib.eventbus.events;

/**
 * This event will mark that a new action has been added to the snack bar
 */
public class ShotoSnackBarActionAddedEvent extends Event {
    int action;

    /**
     * Action is a raw int; no allowed values are defined here.
     */
    public ShotoSnackBarActionAddedEvent(int action) {
        super();
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
