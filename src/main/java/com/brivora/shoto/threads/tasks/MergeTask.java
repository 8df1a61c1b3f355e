/*
 * Merges the face groups of several selected faces into one group on the server, then mirrors the
 * change locally, optionally tying the result to a friend (otherId) or a contact (contactId). The
 * constructor copies face ids and group ids into parallel arrays. doInBackground posts them, reads
 * the new group_id from the response and calls postProcessing. postProcessing updates friend
 * avatars, rewrites faces_found notifications that list an old group, and moves Face rows to the
 * new group. onPostExecute posts a FaceGroupChangedEvent with the old ids and the new group id.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.crashlytics.android.Crashlytics;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergeTask extends VoidTask {
    /**
     * faceIds[i] and groupIds[i] come from the same selected face. groupIds may repeat if two
     * faces already share a group.
     */
    private String[] faceIds;
    private String[] groupIds;
    private String newGroupId;
    private String contactId;
    private String otherId;

    private boolean success;

    public MergeTask(ArrayList<Face> selectedFaces, String contactId, String otherId) {

        this.contactId = contactId;
        this.otherId = otherId;

        // Null ids become "" so later code only needs to test for emptiness.
        if (this.contactId == null) {
            this.contactId = "";
        }

        if (this.otherId == null) {
            this.otherId = "";
        }

        this.faceIds = new String[selectedFaces.size()];
        this.groupIds = new String[selectedFaces.size()];
        for (int i = 0; i < selectedFaces.size(); i++) {
            faceIds[i] = selectedFaces.get(i).faceId;
            groupIds[i] = selectedFaces.get(i).groupId;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected Void doInBackground(Void... param) {
        try {
            success = false;
            String url = SyncAPI.getUserUrlV2("/face_groups/merge");

            SyncAPI api = SyncAPI.getInstance();
            Context context = null;
            if (Util.getActivityRef() != null) {
                // context stays null when no activity reference is held; it is still wrapped for
                // the post call.
                context = (Context) Util.getActivityRef().get();
            }


            RequestParams params = new RequestParams();
            // face_group_ids is sent only when at least two faces were selected.
            if (groupIds != null && groupIds.length > 1) {
                params.put("face_group_ids", new JSONArray(Arrays.asList(groupIds)));
            }

            if (!TextUtils.isEmpty(contactId)) {
                params.put("contact_id", contactId);
            }

            if (!TextUtils.isEmpty(otherId)) {
                params.put("other_id", otherId);
            }

            String response = api.post(new Request(url, ""), params,new WeakReference<Context>(context));

            if (api.getSuccess()) {
                success = true;

                // get new group.
                JSONObject responseJson = JsonUtil.safeJsonObject(response);
                newGroupId = responseJson.getString("group_id");

                // postProcessing runs only after the server returned a group id, because every
                // local update needs it.
                postProcessing(newGroupId);
            }

        } catch (Exception e) {
            if (Constants.ACTIVATE_CRASHLYTICS) Crashlytics.logException(e);
        }

        return null;
    }

    private void postProcessing(String newGroupId) {

        for (String faceId : faceIds) {

            Face face = Face.searchById(faceId);

            if (face != null) {

                // True when the target person exists locally as a Friend or a Contact. Only then
                // is the face's previous owner recorded and, if that owner is a friend, detached
                // from this face.
                boolean isNameUpdated = (Friend.searchByOtherId(otherId) != null || Contact.searchById(contactId) != null);
                String interactionContactId = "";
                if (isNameUpdated) {
                    if (!face.isOtherIdEmpty()) {
                        interactionContactId = face.otherId;
                        Friend friend = Friend.searchByOtherId(face.otherId);
                        if (friend != null) {
                            // The previous friend loses this face as avatar, and the
                            // avatar-changed event lets views refresh.
                            friend.setFaceId(null);
                            EventBus.getDefault().post(new UserAvatarChangedEvent(friend.otherId, friend.avatarIndex, true));
                        }
                    } else if (!face.isContactIdEmpty()) {
                        interactionContactId = face.contactId;
                    }
                }
                EventBus.getDefault().post(new UserFaceChangedEvent(faceId, interactionContactId, false));
                if (!TextUtils.isEmpty(otherId)) {

                    // update in local db.
                    Friend friend = Friend.searchByOtherId(otherId);
                    if (friend != null) {
                        // With several faces, each loop pass overwrites the friend's face id, so
                        // the friend ends up with the last face in faceIds that was found.
                        friend.setFaceId(face.faceId);
                    }
                } else if (!TextUtils.isEmpty(contactId)) {

                }
            }
        }

        // point faces_found notifications of the old groups at the new group, then move the faces over
        for (String oldGroupId : groupIds) {
            // The group that is already the target needs no notification rewrite. This step must
            // come before the Face update below: photoIdsInGroup finds photos through GroupId =
            // oldGroupId and would return nothing once the faces have moved.
            if (!newGroupId.equals(oldGroupId)) {
                // Despite its name, this local list holds the PhotoId values of faces in the old
                // group. They are passed with the column names AlbumId and PhotoId to fetch album
                // ids, which then select faces_found notifications by TargetId.
                List<String> faceIds = photoIdsInGroup(oldGroupId);
                List<String> albumIds = ModelUtil.getColumnIn(Photo.class,"AlbumId","PhotoId",new ModelUtil.ParamsList(faceIds));
                String kind = States.notificationType.faces_found.value();
                List<Notification> notifications = ModelUtil.searchIn(Notification.class,"TargetId","Kind = '" + kind + "'",new ModelUtil.ParamsList(albumIds));
                for (Notification entry : notifications) {
                    // contains is a quick substring test on the stored text. Only list entries equal
                    // to the old group are replaced by newGroupId; other entries are kept.
                    if (entry.itemsId != null && entry.itemsId.contains(oldGroupId)) {

                        String updated = replaceGroupId(entry.itemsId, oldGroupId, newGroupId);
                        if (updated != null) {
                            entry.itemsId = updated;
                            entry.save();
                        }
                    }
                }
            }
            // contactId and otherId are never null after the constructor, so this branch only
            // decides which person columns are written along with the new GroupId. With neither id
            // set, OtherId is written as "".
            if (contactId != null && !TextUtils.isEmpty(contactId)) {
                if (otherId != null && !TextUtils.isEmpty(otherId)) {
                    new Update(Face.class).set("ContactId = ?, OtherId = ?, GroupId = ?"
                            , contactId, otherId, newGroupId).where("GroupId = ?", oldGroupId).execute();
                } else {
                    new Update(Face.class).set("ContactId = ?, GroupId = ?"
                            , contactId, newGroupId).where("GroupId = ?", oldGroupId).execute();
                }
            } else {
                new Update(Face.class).set("OtherId = ?, GroupId = ?"
                        , otherId, newGroupId).where("GroupId = ?", oldGroupId).execute();
            }
        }
    }

    /**
     * The cursor is closed in finally so it is released even if reading a row throws.
     */
    private List<String> photoIdsInGroup(String groupId) {
        From query = new Select("PhotoId").from(Face.class).where("GroupId = ?", groupId);
        List<String> photoIds = new ArrayList<>();
        Cursor cursor = Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
        try {
            while (cursor.moveToNext()) {
                photoIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return photoIds;
    }

    /**
     * Returns null when oldGroupId is not in the list or itemsId is not a JSON array; the caller
     * then leaves the notification unchanged. Example: ["g1","g2","g3"] with old "g2" and new "g3"
     * gives ["g1","g3"]. g2 becomes g3 and the existing g3 is dropped, so the new id appears once.
     * Items are compared by their string form, and unmatched items keep their original type.
     */
    public static String replaceGroupId(String itemsId, String oldGroupId, String newGroupId) {
        try {
            JSONArray items = new JSONArray(itemsId);
            JSONArray value = new JSONArray();
            boolean found = false;
            boolean newAdded = false;
            for (int i = 0; i < items.length(); i++) {
                Object item = items.get(i);
                String id = String.valueOf(item);
                if (id.equals(oldGroupId) || id.equals(newGroupId)) {
                    found |= id.equals(oldGroupId);
                    if (!newAdded) {
                        value.put(newGroupId);
                        newAdded = true;
                    }
                } else {
                    value.put(item);
                }
            }
            return found ? value.toString() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // The event is posted whether or not the merge succeeded, and newGroupId is null when no
        // response was parsed. otherId takes precedence over contactId as the person id.
        String personId = TextUtils.isEmpty(otherId) ? contactId : otherId;
        ArrayList<String> oldFaceIds = new ArrayList<>();
        for (int i = 0; i < faceIds.length; i++) {
            oldFaceIds.add(faceIds[i]);
        }

        ArrayList<String> oldGroupIds = new ArrayList<>();
        for (int i = 0; i < groupIds.length; i++) {
            oldGroupIds.add(groupIds[i]);
        }

        FaceGroupChangedEvent event = new FaceGroupChangedEvent(oldFaceIds, personId, oldGroupIds, newGroupId, false);
        EventBus.getDefault().post(event);
    }
}
