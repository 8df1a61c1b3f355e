/*
 * Marker event declaring no fields; subscribers act on its type alone.
 */
package com.brivora.shoto.lib.eventbus.events.profile;

import com.brivora.shoto.lib.eventbus.events.Event;

public class AdobeEditorFinishEvent extends Event {
}
