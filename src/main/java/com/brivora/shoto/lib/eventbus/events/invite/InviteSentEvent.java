/*
 * Marker event with no fields of its own; its type is the message.
 */
package com.brivora.shoto.lib.eventbus.events.invite;

import com.brivora.shoto.lib.eventbus.events.Event;

public class InviteSentEvent extends Event {
}
