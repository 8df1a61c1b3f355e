/*
 * Event with no data; subscribers identify it by its class alone.
 */
package com.brivora.shoto.lib.eventbus.events.tooltip;

import com.brivora.shoto.lib.eventbus.events.Event;

public class LibraryFragmentToolTip extends Event {

    public LibraryFragmentToolTip() {
    }
}
