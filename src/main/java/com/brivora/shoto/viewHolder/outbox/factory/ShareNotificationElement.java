/*
 * A share notification element built without a presenter. Its action click defers to the base
 * no-op and its remind-text hook does nothing.
 */
package com.brivora.shoto.viewHolder.outbox.factory;

import com.brivora.shoto.models.OutboxData;

public class ShareNotificationElement extends BaseNotificationFactoryElement {

    public ShareNotificationElement(OutboxData outboxData){
        super(outboxData, null);
    }

    @Override
    protected void onActionButtonClick() {
        super.onActionButtonClick();
    }

    @Override
    protected void onPrepareTextAfterRemind() {

    }
}
