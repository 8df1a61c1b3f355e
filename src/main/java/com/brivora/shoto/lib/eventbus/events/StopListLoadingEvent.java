/*
 * Event carrying one view name string, given at construction and readable through getView.
 */
package com.brivora.shoto.lib.eventbus.events;

public class StopListLoadingEvent extends Event {

    private String view;

    public String getView() {
        return view;
    }

    public StopListLoadingEvent(String view) {
        this.view = view;
    }

}
