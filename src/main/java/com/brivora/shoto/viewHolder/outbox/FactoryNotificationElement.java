/*
 * Picks the notification element for one outbox item from its notification kind. createItems
 * returns a ShareNotificationElement when the kind is sharedPhotoReminder and null for every other
 * kind. The item and callback are stored at construction, and each createItems call replaces the
 * stored element.
 */
package com.brivora.shoto.viewHolder.outbox;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.viewHolder.outbox.factory.BaseNotificationFactoryElement;
import com.brivora.shoto.viewHolder.outbox.factory.FactoryNotificationCallback;
import com.brivora.shoto.viewHolder.outbox.factory.ShareNotificationElement;

public class FactoryNotificationElement {
  OutboxData outboxData;
  BaseNotificationFactoryElement factoryElement;
  FactoryNotificationCallback callback;

  public FactoryNotificationElement(OutboxData item, FactoryNotificationCallback callback) {
    this.outboxData = item;
    this.callback = callback;
  }

  public BaseNotificationFactoryElement createItems() {
    // A null notification would throw on the first kind check.
    Notification notification = this.outboxData.getNotification();
    // Cleared first so a repeat call never returns an element left over from an earlier call.
    this.factoryElement = null;
    if (notification.kind(States.notificationType.sharedPhotoReminder)) {
      this.factoryElement = new ShareNotificationElement(this.outboxData);
    } else if (!notification.kind(States.notificationType.peekCardRequest) && !notification.kind(States.notificationType.envelopeJoinReminder) && !notification.kind(States.notificationType.friendInvitedEnvelope)) {
      notification.kind(States.notificationType.sharedPhotosAction).booleanValue();
    }
    return this.factoryElement;
  }
}
