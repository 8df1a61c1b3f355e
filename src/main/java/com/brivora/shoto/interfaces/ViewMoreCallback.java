/*
 * Callback reporting an offset position and view-all or view-less requests for notification data.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.adapters.lists.data.NotificationExtendedData;

public interface ViewMoreCallback {
    void sendPosition(int offset);
    void onViewAll(NotificationExtendedData notificationExtendedData);
    void onViewLess(NotificationExtendedData notificationExtendedData);
}
