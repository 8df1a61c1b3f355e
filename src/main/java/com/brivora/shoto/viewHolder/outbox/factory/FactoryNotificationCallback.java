/*
 * Callbacks through which a card asks to refresh its action button's text or style, or to be
 * removed.
 */
package com.brivora.shoto.viewHolder.outbox.factory;

public interface FactoryNotificationCallback {

    void updateActionButtonText();

    void updateActionButtonStyle();

    void removeItem();
}
