/*
 * Marker event that declares no fields; subscribers react to its type alone.
 */
package com.brivora.shoto.lib.eventbus.events.SpinningCard;

import com.brivora.shoto.lib.eventbus.events.Event;

public class SpinningCardEvent extends Event {
}
