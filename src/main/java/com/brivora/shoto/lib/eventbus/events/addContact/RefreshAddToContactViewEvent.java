/*
 * Marker event declaring no fields; posting it alone is the signal.
 */
package com.brivora.shoto.lib.eventbus.events.addContact;

import com.brivora.shoto.lib.eventbus.events.Event;

public class RefreshAddToContactViewEvent extends Event {
}
