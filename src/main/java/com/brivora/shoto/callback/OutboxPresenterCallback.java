package com.brivora.shoto.callback;

/**
 * Presenter hooks for paging, unread counts and local notification loading.
 */
public interface OutboxPresenterCallback {

    /**
     * this method lets presenter know that view need more notifications
     */
    void onLoadMoreNotifications();

    /**
     * This method let's presenter know that view needs unread notifications
     */
    void onPrepareUnreadNotifications(int countUnreadNotifications);

    void onLoadAsyncLocalNotifications();
}
