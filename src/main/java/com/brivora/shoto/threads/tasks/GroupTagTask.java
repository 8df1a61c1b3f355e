/*
 * Tags or untags a whole face group on the server with a PUT, then mirrors the result in the local
 * Face, Friend and Notification rows. The server's group id can differ from the one sent. When it
 * does, faces_found notifications and every face in the old group are moved to the returned id.
 * The background step fills success and newGroupId. The post step reads them to show a tag toast
 * and post a FaceGroupChangedEvent.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.dialog.TagToastPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupTagTask extends VoidTask {

    String faceId;
    String groupId;
    String contactId;
    String otherId;
    /**
     * This is the group id from the server response. Local rows and the change event are moved to
     * it, and it may differ from groupId.
     */
    String newGroupId;
    boolean isDelete;
    boolean isEdit;
    boolean success;


    /**
     * Null contact and other ids become empty strings. Later checks can then rely on isEmpty, and
     * the final Face update writes empty strings instead of nulls.
     */
    public GroupTagTask(String faceId, String groupId, String contactId, String otherId, boolean isEdit, boolean isDelete) {
        this.faceId = faceId;
        this.groupId = groupId;
        this.contactId = contactId;
        this.otherId = otherId;
        this.isDelete = isDelete;
        this.isEdit = isEdit;
        if (contactId == null) this.contactId = "";
        if (otherId == null) this.otherId = "";
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            success = false;
            // For groupId g1 the path is /face_groups/g1 when tagging, or /face_groups/g1/untag
            // when deleting.
            String faceGroupPath = "/face_groups/" + groupId;
            if (isDelete) faceGroupPath += "/untag";
            String faceGroupTagUrl = SyncAPI.getUserUrlV2(faceGroupPath);
            SyncAPI sa = SyncAPI.getInstance();
            Context context =(Util.getActivityRef() != null) ? Util.getActivityRef().get() : null;
            RequestParams requestParams = new RequestParams();
            // Only non-empty ids are sent, so a delete with neither id sends no parameters.
            if (!TextUtils.isEmpty(contactId)) requestParams.put("contact_id", contactId);
            if (!TextUtils.isEmpty(otherId)) requestParams.put("other_id", otherId);
            String response = sa.put(
                    new Request(faceGroupTagUrl, "users/faces"),
                    requestParams,
                    new WeakReference<Context>(context)
            );

            if (sa.getSuccess()) {
                JSONObject responseJson = JsonUtil.safeJsonObject(response);
                // getString throws when group_id is absent. The catch below reports the exception,
                // success stays false and no local rows change.
                newGroupId = responseJson.getString("group_id");
                postProcessing(newGroupId);
                // This is set only after postProcessing returns. A failure while updating local
                // rows therefore also leaves success false, even though the server accepted the
                // change.
                success = true;
            }

        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }
        return null;
    }

    /**
     * Mirrors the server's change in the local database in three steps. It clears the previous
     * owner's link, links the new friend, and rewrites notifications and faces from the old group
     * id to the new one.
     */
    private void postProcessing(String newGroupId) {
        Face mainFace = Face.searchById(faceId);
        if (mainFace != null) {
            String otherIdFromMainFace = "";
            // On edit or delete, the face's previous owner is read before the rows are rewritten.
            // A friend owner gets its face link cleared and an avatar change event. The previous
            // other or contact id is passed on in UserFaceChangedEvent.
            if (isEdit || isDelete) {
                if (!mainFace.isOtherIdEmpty()){
                    otherIdFromMainFace = mainFace.otherId;
                    Friend oldFriendForFace = Friend.searchByOtherId(mainFace.otherId);
                    if (oldFriendForFace != null) {
                        oldFriendForFace.setFaceId(null);
                        EventBus.getDefault().post(
                                new UserAvatarChangedEvent(
                                        oldFriendForFace.otherId,
                                        oldFriendForFace.avatarIndex,
                                        true
                                )
                        );
                    }
                }
                else if (!mainFace.isContactIdEmpty()){
                    otherIdFromMainFace = mainFace.contactId;
                }
            }

            EventBus.getDefault().post(
                    new UserFaceChangedEvent(
                            faceId,
                            otherIdFromMainFace,
                            isDelete
                    )
            );

            if (!isDelete) {
                // Only a friend tagged by other id gets its face link pointed at this face. A
                // contact-only tag sets no link here.
                if (!TextUtils.isEmpty(otherId)) {
                    Friend friend = Friend.searchByOtherId(otherId);
                    if (friend != null) {
                        friend.setFaceId(mainFace.faceId);
                    }
                }
            }

            //Point faces_found notifications that reference the old group id to the new one
            if (!newGroupId.equals(groupId)) {
                // This must run before the final Face update. It finds the photos through faces
                // whose GroupId is still the old id, and after the update none would match.
                String oldGroupId = groupId;
                // The chain is: faces in the old group, then their photo ids, then those photos'
                // album ids, then faces_found notifications that target those albums.
                List<String> photoIds = ModelUtil.search(Face.class, "PhotoId", "GroupId = '" +oldGroupId+"'", null);
                List<String> albumIds = ModelUtil.getColumnIn(Photo.class, "AlbumId", "PhotoId", new ModelUtil.ParamsList(photoIds));
                String kind = States.notificationType.faces_found.value();
                List<Notification> notifications = ModelUtil.searchIn(Notification.class, "TargetId", "Kind = '"+kind+"'",
                        new ModelUtil.ParamsList(albumIds));
                for (Notification n : notifications) {
                    if (n.itemsId != null && n.itemsId.contains(groupId)) {
                        String ids = MergeTask.replaceGroupId(n.itemsId, groupId, newGroupId);
                        // When replaceGroupId returns null, that notification is left unchanged.
                        if (ids == null) continue;
                        n.itemsId = ids;
                        n.save();
                    }
                }
            }
        }
        // This runs even when the main face is not found locally. It moves every face in the old
        // group, not only faceId. Example: groupId g1, response g2 and otherId u5 turn all g1
        // faces into GroupId g2, OtherId u5 and an empty ContactId.
        new Update(Face.class).set(
                "ContactId = ?, OtherId = ?, GroupId = ?",
                contactId, otherId, newGroupId).where("GroupId = ?", groupId).execute();
    }

    @Override
    protected void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);
        if (success) {
            // The toast and the event both need a successful server call. On failure nothing is
            // shown or posted.
            String taggedFriendName = getTaggedName(otherId, contactId);
            new TagToastPresenter().showTaggedNameToast(taggedFriendName, isDelete, isEdit);
        }

        if (!success) return;
        String friendId = otherId;
        // The event carries the other id when present, else the contact id. With both empty it
        // carries an empty string.
        if (TextUtils.isEmpty(otherId)) friendId = contactId;
        ArrayList<String> faceIds = new ArrayList<>();
        faceIds.add(faceId);
        ArrayList<String> oldGroupIds = new ArrayList<>();
        oldGroupIds.add(groupId);
        // The event lists only the face that was tagged, although the local update moved the whole
        // group.
        EventBus.getDefault().post(new FaceGroupChangedEvent(faceIds, friendId, oldGroupIds, newGroupId, isDelete));
    }

    /**
     * A friend's name wins over a contact's. The contact is read only when no friend matched or
     * the friend's name is empty, and an empty string is returned when neither gives a name.
     * Example: an empty otherId and contactId c3 return contact c3's name.
     */
    public String getTaggedName(String otherId, String contactId) {
        String taggedName = "";
        if (!TextUtils.isEmpty(otherId)) {
            Friend groupTagFriend = new Select()
                    .from(Friend.class)
                    .where("OtherId = ?", otherId)
                    .executeSingle();
            if (groupTagFriend != null) taggedName = groupTagFriend.name;
        }
        if (TextUtils.isEmpty(taggedName) && !TextUtils.isEmpty(contactId)) {
            Contact groupTagContact = new Select()
                    .from(Contact.class)
                    .where("ContactId = ?", contactId)
                    .executeSingle();
            if (groupTagContact != null) taggedName = groupTagContact.name;
        }
        return taggedName;
    }


    /**
     * Nothing is shown for an empty name, even for a delete whose message does not use it. The
     * toast is built on the UI thread, and only the edit and tag messages fill the name
     * placeholder.
     */
    private void showTaggedNameToast(String taggedFriendName, boolean isDelete, boolean isEdit) {
        if (TextUtils.isEmpty(taggedFriendName)) return;
        ThreadUtil.postToUiThread( () -> {
            if (isDelete) {
                ToastUtil.makeShortToast(new DynamicLabel("",
                        Util.getString(R.string.face_tag_removed_message)).getBody());
            } else if (isEdit){
                ToastUtil.makeShortToast(new DynamicLabel("",
                        Util.getString(R.string.face_tag_edited_message),
                        new DynamicLabel.Context("name", taggedFriendName)).getBody());
            } else {
                ToastUtil.makeShortToast(new DynamicLabel("",
                        Util.getString(R.string.face_tagged_message),
                        new DynamicLabel.Context("name", taggedFriendName)).getBody());
            }
        });
    }

}
