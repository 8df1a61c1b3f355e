/*
 * Marker event with no payload of its own; posting it is the signal.
 */
package com.brivora.shoto.lib.eventbus.events.profile;

import com.brivora.shoto.lib.eventbus.events.Event;

public class DismissDialogEvent extends Event {
}
