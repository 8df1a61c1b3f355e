/*
 * Payload-free Event subclass whose constructor only delegates to super().
 */
package com.brivora.shoto.lib.eventbus.events;

public class ScrollGalleryScreenEvent extends Event {
    public ScrollGalleryScreenEvent() {
        super();
    }
}
