package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;

/**
 * Has no fields; the event type alone tells listeners to act.
 */
public class SubmitPhotosInEvent extends Event {
}
