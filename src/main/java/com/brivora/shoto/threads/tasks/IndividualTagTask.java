/*
 * Tags or untags individual faces with a POST to the faces tag endpoint. It sends either a list of
 * faces or a single face id, and the server answers with the face group they now belong to. The
 * background step fills success and newGroupId and updates local Face, Friend and Notification
 * rows for only the tagged faces. The post step runs an optional callback, shows a toast and posts
 * a FaceGroupChangedEvent for those faces.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndividualTagTask extends VoidTask {

    private String faceId;
    private String groupId;
    private String contactId;
    String otherId;
    private String newGroupId;
    private boolean isDelete;
    private boolean isEdit;
    /**
     * When this list is non-null and non-empty, its faces replace faceId as the set sent and
     * updated. faceId still picks the face used for the owner lookup and UserFaceChangedEvent.
     */
    private List<Face> faces;
    boolean success;
    /**
     * This is called with the success flag at the start of the post step, and its return value is
     * ignored.
     */
    Function1<Boolean, Boolean> onPostCallback;

    public IndividualTagTask(List<Face> faces, String faceId, String groupId, String contactId, String otherId, boolean isEdit, boolean isDelete) {
        this.faces = faces;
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
            String faceGroupTagUrl = SyncAPI.getUserUrlV2("/faces/tag");

            SyncAPI sa = SyncAPI.getInstance();
            Context context =(Util.getActivityRef() != null) ? Util.getActivityRef().get() : null;
            RequestParams requestParams = new RequestParams();

            JSONArray faceArray = new JSONArray();

            // With no list, only faceId is sent. A non-null empty list sends an empty face_ids
            // array, while the local update then falls back to faceId.
            if (faces == null) {
                faceArray.put(faceId);
                requestParams.put("face_ids", faceArray);
            } else {
                for (Face tagFace : faces) {
                    faceArray.put(tagFace.faceId);
                }
                requestParams.put("face_ids", faceArray);
            }

            if (!TextUtils.isEmpty(contactId)) requestParams.put("contact_id", contactId);
            // On delete, other_id is always sent, as an empty string when no friend was given.
            // contact_id is sent only when set.
            if (!TextUtils.isEmpty(otherId) || isDelete) requestParams.put("other_id", otherId);

            String response = sa.post(
                    new Request(faceGroupTagUrl, "users/faces"),
                    requestParams,
                    new WeakReference<Context>(context)
            );

            if (sa.getSuccess()) {
                // success is set before parsing. An empty face_group_id flips it back to false and
                // skips all local changes, while an exception inside postProcessing leaves it
                // true.
                success = true;
                JSONObject responseJson = JsonUtil.safeJsonObject(response);
                newGroupId = JsonUtil.safeJsonString(responseJson, "face_group_id");
                if (TextUtils.isEmpty(newGroupId)) {
                    success = false;
                } else {
                    postProcessing(newGroupId);
                }
            }

        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }
        return null;
    }

    /**
     * Follows the same owner, relink and notification steps as the group variant, but only the
     * tagged faces get the new ids at the end.
     */
    private void postProcessing(String newGroupId) {
        Face mainFace = Face.searchById(faceId);
        if (mainFace != null) {
            String otherIdFromMainFace = "";
            // On edit or delete, the previous friend owner loses its face link and gets an avatar
            // change event. Its other or contact id is reported in UserFaceChangedEvent.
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
                    Contact oldContactForFace = Contact.searchById(mainFace.contactId);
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
                if (!TextUtils.isEmpty(otherId)) {
                    Friend friend = Friend.searchByOtherId(otherId);
                    if (friend != null) {
                        friend.setFaceId(mainFace.faceId);
                    }
                } else if (!TextUtils.isEmpty(contactId)) {
                    Contact.searchById(contactId);
                }
            }

            //Point faces_found notifications that reference the old group id to the new one
            if (!newGroupId.equals(groupId)) {
                // This must run before the Face update below, because the tagged faces still carry
                // the old GroupId and are found through it.
                String oldGroupId = groupId;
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
        // Only the tagged faces are rewritten: the single faceId when there is no list, otherwise
        // every face in the list. Other faces in the old group keep their ids.
        if (faces == null || faces.isEmpty()) {
            if (!TextUtils.isEmpty(faceId))
                new Update(Face.class).set(
                        "ContactId = ?, OtherId = ?, GroupId = ?",
                        contactId, otherId, newGroupId).where("FaceId = ?", faceId).execute();
        } else {
            // A set drops duplicate ids before they are joined into the IN clause. Example: faces
            // f1, f2 and f1 yield {f1, f2}, so the clause holds two ids.
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < faces.size(); i++) {
                ids.add(faces.get(i).faceId);
            }
            if (!ids.isEmpty()) {
                String idsQuery = ModelUtil.makeQuery(ids.toArray(new String[ids.size()]));
                new Update(Face.class).set(
                        "ContactId = ?, OtherId = ?, GroupId = ?",
                        contactId, otherId, newGroupId
                ).where("FaceId IN (" + idsQuery + ")").execute();
            }
        }

    }

    @Override
    protected void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);

        // The callback runs before the success check, so it is also told about failures.
        if (onPostCallback != null) {
            onPostCallback.invoke(success);
        }

        if (success) {
            String taggedFriendName = "";
            // The name is looked up as in the group variant. The friend is tried first, then the
            // contact when no friend name was found.
            if (!TextUtils.isEmpty(otherId)) {
                Friend groupTagFriend = new Select()
                        .from(Friend.class)
                        .where("OtherId = ?", otherId)
                        .executeSingle();

                if (groupTagFriend != null) taggedFriendName = groupTagFriend.name;
            }

            if (TextUtils.isEmpty(taggedFriendName) && !TextUtils.isEmpty(contactId)) {
                Contact groupTagContact = new Select()
                        .from(Contact.class)
                        .where("ContactId = ?", contactId)
                        .executeSingle();
                if (groupTagContact != null) taggedFriendName = groupTagContact.name;
            }

            // The lambda below needs an effectively final variable, and taggedFriendName is
            // reassigned above, hence this copy.
            String taggedName = taggedFriendName;

            // Here the toast is shown even when no name was found. The edit and tag messages then
            // receive an empty name.
            ThreadUtil.postToUiThread( () -> {
                if (isDelete) {
                    ToastUtil.makeShortToast(new DynamicLabel("",
                            Util.getString(R.string.face_tag_removed_message)).getBody());
                } else if (isEdit){
                    ToastUtil.makeShortToast(new DynamicLabel("",
                            Util.getString(R.string.face_tag_edited_message),
                            new DynamicLabel.Context("name", taggedName)).getBody());
                } else {
                    ToastUtil.makeShortToast(new DynamicLabel("",
                            Util.getString(R.string.face_tagged_message),
                            new DynamicLabel.Context("name", taggedName)).getBody());
                }
            });

            String friendId = otherId;
            // The event carries the other id when present, else the contact id.
            if (TextUtils.isEmpty(otherId)) friendId = contactId;
            ArrayList<String> faceIds = new ArrayList<>();
            if (faces != null) {
                if (faces.size() > 0) {
                    for (Face f : faces) {
                        faceIds.add(f.faceId);
                    }
                }
            }
            // A null or empty list falls back to the single faceId. Example: faces f1 and f2 give
            // [f1, f2], while a null list gives [faceId].
            if (faceIds.isEmpty()) faceIds.add(faceId);
            ArrayList<String> groups = new ArrayList<>();
            groups.add(groupId);
            EventBus.getDefault().post(new FaceGroupChangedEvent(faceIds, friendId, groups, newGroupId, isDelete));
        }
    }

    /**
     * This must be set before the post step runs to be called, and it replaces any earlier
     * callback.
     */
    public void setOnPostCallback(Function1<Boolean, Boolean> callback) {
        this.onPostCallback = callback;
    }

}
