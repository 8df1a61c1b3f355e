/*
 * Base for outbox notification card elements. It keeps the card's OutboxData and a presenter for
 * subclasses, and leaves the click and remind hooks empty for them to override.
 */
package com.brivora.shoto.viewHolder.outbox.factory;

import com.brivora.shoto.models.OutboxData;

public class BaseNotificationFactoryElement {

    protected NotificationFactoryPresenter presenter;
    protected OutboxData outboxData;

    public BaseNotificationFactoryElement(OutboxData outboxData,
                                          NotificationFactoryPresenter presenter) {
        this.outboxData = outboxData;
        this.presenter = presenter;
    }

    /**
     * By default the action button shows the creator's second button text.
     */
    protected String getActionButtonText() {
        return outboxData.getOutboxDataCreator().getButton2Text();
    }

    protected void onActionButtonClick() {

    }

    protected void onPrepareTextAfterRemind() {

    }

    protected void onCardClick() {

    }
}
