/*
 * Reuses the outbox list with an OutboxYourActivityPresenter over the same shared set, list and
 * adapter, and reports its unread count to the host and the bus under tag 1 instead of 0.
 */
package com.brivora.shoto.fragments.outbox;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OutboxUnreadNotificationsEvent;
import com.brivora.shoto.presenter.OutboxYourActivityPresenter;

public class OutboxYourActivityFragment extends OutboxActivitiesFragmentNew {

    @Override
    protected void preparePresenter() {
        // Called from setupViews after addedIds, reminders and outboxAdapter exist.
        this.presenter = new OutboxYourActivityPresenter(addedIds, reminders, outboxAdapter, this);
    }

    @Override
    public void onPrepareUnreadNotifications(int count) {
        if (fragmentCallback != null) {
            fragmentCallback.onLoadingUnreadNotificationsCount(1, count);
        }

        EventBus.getDefault().post(new OutboxUnreadNotificationsEvent(1, count));
    }
}
