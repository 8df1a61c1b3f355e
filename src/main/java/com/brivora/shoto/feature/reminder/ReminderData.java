/*
 * A NotificationData that also holds a reminder time string. Both constructors pass their
 * arguments straight to the parent, and the time can only be set through setReminderTime, since no
 * getter exists here.
 */
package com.brivora.shoto.feature.reminder;

import android.text.SpannableString;

import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;

public class ReminderData extends NotificationData {

    /**
     * Stays null until setReminderTime is called.
     */
    private String reminderTime;

    public ReminderData(Notification notification, Friend userFriend, SpannableString notificationText) {
        super(notification, userFriend, notificationText);
    }

    public ReminderData(int viewType, String notificationId) {
        super(viewType, notificationId);
    }

    public void setReminderTime(String reminderTime) {
        this.reminderTime = reminderTime;
    }


}
