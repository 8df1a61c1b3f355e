/*
 * Event subclass bundling an Envelope model with a notification id string; both references are
 * stored as given and handed back unchanged by the two getters.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Envelope;

public class EventCreatedCallbackToCaller extends Event{

    Envelope envelope;
    String notificationId;

    public EventCreatedCallbackToCaller(Envelope envelope, String notificationId){
      this.envelope = envelope;
        this.notificationId = notificationId;
    }

    public Envelope getEnvelope(){
        return envelope;
    }

    public String getNotificationId(){
        return notificationId;
    }
}
