/*
 * Resets timeline suggestions once the stored shuffle time has come. The contacts and face groups
 * recorded as reshuffled get a new next-available date and their manual dismissal cleared, then
 * the recorded ids are emptied and the shuffle time advances. handleCustomNotificationsShuffleTime
 * runs this work on a background executor.
 */
package com.brivora.shoto.presenter;

import android.text.TextUtils;

import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.Date;
import java.util.List;

public class TimelinePresenter {

    public void handleCustomNotificationsShuffleTime() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                updateNextAvailableDate();
                return null;
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    private void updateNextAvailableDate() {

        String nextShuffle = PreferencesUtil.getNextShuffleTime();
        Date now = TimeUtil.stringToDate(TimeUtil.getCurrentTimezoneOffset());
        String nextAvailableDateString = TimeUtil.getNextAvailableDate(true);

        // With no stored shuffle time, the next available date is saved and used as the shuffle
        // time, so the comparison below has a value to test.
        if (TextUtils.isEmpty(nextShuffle)) {
            PreferencesUtil.setNextShuffleTime(nextAvailableDateString);
            nextShuffle = nextAvailableDateString;
        }

        Date nextDate = TimeUtil.stringToDate(nextShuffle);
        // A shuffle time equal to now counts as due, because only a strictly later time skips the
        // reset.
        if (!nextDate.after(now)) {
            List<Contact> inviteContacts = ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(PreferencesUtil.getInviteContactsReshuffledId()));
            // Each listed contact gets the new date and manualDismiss 0 and is saved, and then its
            // stored id list is emptied.
            for (Contact inviteContact : inviteContacts) {
                inviteContact.setNextAvailableDate(nextAvailableDateString);
                inviteContact.manualDismiss = 0;
                inviteContact.save();
            }

            PreferencesUtil.setInviteContactsReshuffledId("");

            List<Face> faceGroups = ModelUtil.searchIn(Face.class, "GroupId", new ModelUtil.ParamsList(PreferencesUtil.getFaceGroupReshuffledId()));
            // Face groups follow the same steps as contacts, matched by GroupId rather than
            // ContactId.
            for (Face faceGroup : faceGroups) {
                faceGroup.setNextAvailableDate(nextAvailableDateString);
                faceGroup.manualDismiss = 0;
                faceGroup.save();
            }

            PreferencesUtil.setFaceGroupReshuffledId("");

            // The next shuffle time moves to the same date that was given to the contacts and
            // faces.
            PreferencesUtil.setNextShuffleTime(nextAvailableDateString);
        }
    }

}
