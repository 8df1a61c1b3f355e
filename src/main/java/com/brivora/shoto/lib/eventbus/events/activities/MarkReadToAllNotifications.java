/*
 * Marker event with no fields of its own; only its type carries meaning.
 */
package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;

public class MarkReadToAllNotifications extends Event {
}
