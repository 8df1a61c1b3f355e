/*
 * An empty base presenter with a no-argument constructor and no state.
 */
package com.brivora.shoto.viewHolder.outbox.factory;

public class BaseNotificationFactoryPresenter {

    public BaseNotificationFactoryPresenter() {

    }
}
