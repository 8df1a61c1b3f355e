/*
 * Presents notifications like NotificationPresenter, except that for envelope photos-added labels
 * the friend list is replaced by the members of the envelope named by the notification's target
 * id.
 */
package com.brivora.shoto.lib.util;

import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;

import java.util.List;

public class NotificationPresenterActivity extends NotificationPresenter {

    public NotificationPresenterActivity(Notification notification, int cachebuster) {
        super(notification, cachebuster);
    }


    /**
     * Runs the base handling first, then overwrites both the friendsList field and the returned
     * label data's friendList with the envelope members.
     */
    @Override
    protected LabelData handleEnvelopPhotosAdded(String labelFormat, List<String> friendList, DynamicLabel.Context context) {
        LabelData labelData = super.handleEnvelopPhotosAdded(labelFormat,friendList, context);
        friendsList = Envelope.searchById(notification.targetId).getEnvelopeMembers();
        labelData.friendList = friendsList;
        return labelData;
    }
}
