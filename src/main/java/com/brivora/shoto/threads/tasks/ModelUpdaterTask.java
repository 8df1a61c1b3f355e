/*
 * Sends a PUT with the given params for one stored model to the server endpoint picked by the
 * model's runtime type, and, when the API reports success, merges the returned JSON back into that
 * model. Notifications also announce that they were read and that counts changed. Faces take the
 * most work: marker keys in the params steer the request and are stripped before sending, the
 * friends linked to the old and new tag get their face link moved, faces_found notifications
 * follow a group change, and a toast can name the tagged person. Callers read the outcome through
 * isSuccess, and the optional callback runs in onPostExecute. Any exception is passed to
 * ExceptionHandler.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NotificationCountEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationReadEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelUpdaterTask extends VoidTask {
    /**
     * The model to push; its concrete type alone chooses the endpoint and the follow-up work in
     * doInBackground.
     */
    Model item;
    /**
     * Body of the PUT; for a Face the marker keys are removed from this same object, so the
     * caller's params change too.
     */
    RequestParams params;
    /**
     * Set true as soon as the API reports success, before the reply is parsed, so an exception
     * thrown while merging the reply still leaves it true.
     */
    boolean success;
    String id;
    /**
     * Optional; null when the two-argument constructor is used.
     */
    Runnable callback;

    public ModelUpdaterTask(Model item, RequestParams params) {
        this.item = item;
        this.params = params;
        success = false;
    }
    public ModelUpdaterTask(Model item, RequestParams params, Runnable callback) {
        this(item, params);
        this.callback = callback;
    }

    /**
     * Only meaningful once doInBackground has finished; false until then, and false if no branch
     * matched the item's type or the request failed.
     */
    public boolean isSuccess() {
        return success;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // An item of none of the listed types falls through every branch and sends no request,
            // leaving success false.
            if (item instanceof Album) {
                Album album = (Album)item;
                String url = SyncAPI.getUserUrlV2("/albums/" + album.albumId);
                SyncAPI api = SyncAPI.getInstance();
                String response = api.put(new Request(url, "users/albums"), this.params);
                if (api.getSuccess()) {
                    success = true;
                    // The reply text goes through safeJsonObject and is then converted to a map,
                    // which the model's update or updateOrCreate reads.
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    album.update(json);
                }
            } else if (item instanceof Photo) {
                Photo photo = (Photo)item;
                String url = SyncAPI.getUserUrlV2("/photos/" + photo.photoId);
                SyncAPI api = SyncAPI.getInstance();
                String response = api.put(new Request(url, "users/photos"), this.params);
                if (api.getSuccess()) {
                    success = true;
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    photo.update(json);
                }
            } else if (item instanceof Notification) {
                Notification notification = (Notification)item;
                // Notifications alone are addressed with getUserUrl rather than getUserUrlV2.
                String url = SyncAPI.getUserUrl("/notifications/" + notification.notificationId);
                SyncAPI api = SyncAPI.getInstance();
                String response = api.put(new Request(url, "users/notifications"), this.params);
                if (api.getSuccess()) {
                    success = true;
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    notification.updateOrCreate(json);
                    // The read event for this id is posted first, then a count event so listeners
                    // can refresh their totals.
                    EventBus.getDefault().post(new NotificationReadEvent(notification.notificationId));

                    EventBus.getDefault().post(new NotificationCountEvent());
                }
            } else if (item instanceof Trip) {
                Trip trip = (Trip) item;
                String url = SyncAPI.getUserUrlV2("/trips/" + trip.tripId);
                SyncAPI api = SyncAPI.getInstance();
                String response = api.put(new Request(url, "users/trips"), this.params);
                if (api.getSuccess()) {
                    success = true;
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    trip.updateOrCreate(json);
                }
            } else if (item instanceof Contact) {
                Contact contact = (Contact) item;
                String url = SyncAPI.getUserUrlV2("/contacts/" + contact.contactId);
                SyncAPI api = SyncAPI.getInstance();
                String response = api.put(new Request(url, "users/contacts"), this.params);
                if (api.getSuccess()) {
                    success = true;
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    contact.updateOrCreate(json);
                }
            } else if (item instanceof Friend) {
                Friend friend = (Friend) item;
                String url = SyncAPI.getUserUrlV2("/friends/" + friend.friendId);
                SyncAPI api = SyncAPI.getInstance();
                String response = api.put(new Request(url, "users/friends"), this.params);
                if (api.getSuccess()) {
                    success = true;
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    friend.updateOrCreate(json);
                }
            } else if (item instanceof Face) {
                Face face = (Face) item;
                // The group is captured before updateOrCreate runs so the old and new group can be
                // compared afterwards.
                String groupId = face.groupId;
                String url = SyncAPI.getUserUrlV2("/faces/" + face.faceId);
                SyncAPI api = SyncAPI.getInstance();
                // The current activity, when there is one, goes to the request as a weak
                // reference; ignore_errors swaps in null instead.
                Context context = Util.getActivityRef() != null ? Util.getActivityRef().get() : null;
                if (this.params.has("ignore_errors")) {
                    this.params.remove("ignore_errors");
                    context = null;
                }
                // edited_tag and show_toast are read into locals and removed, so neither key is
                // sent to the server.
                boolean edited_tag = this.params.has("edited_tag");
                if (edited_tag) {
                    this.params.remove("edited_tag");
                }
                boolean show_toast = this.params.has("show_toast");
                if (show_toast) {
                    this.params.remove("show_toast");
                }
                String response = api.put(new Request(url, "users/faces"), this.params, new WeakReference<>(context));
                if (api.getSuccess()) {
                    success = true;
                    // Stays empty unless edited_tag is set, in which case it holds the face's
                    // previous friend id, or otherwise its previous contact id, read before the
                    // reply overwrites the face.
                    String otherId = "";
                    if (edited_tag) {
                        if (!face.isOtherIdEmpty()) {
                            otherId = face.otherId;
                            // The friend who held this face before the edit loses the face link
                            // and gets an avatar-changed event.
                            Friend friend = Friend.searchByOtherId(face.otherId);

                            if (friend != null) {
                                friend.setFaceId(null);
                                EventBus.getDefault().post(new UserAvatarChangedEvent(friend.otherId,friend.avatarIndex,true));
                            }
                        }
                        else if (!face.isContactIdEmpty()) {
                            otherId = face.contactId;
                        }
                    }
                    Map<String, Object> json = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    // face now refers to what updateOrCreate returned; if that is null, every
                    // follow-up below, the face-changed event included, is skipped.
                    face = face.updateOrCreate(json);

                    if (face != null) {
                        // When the face changed group, any faces_found notification for the
                        // photo's album that lists the old group lists the new one in its place,
                        // e.g. ["g1","g3"] becomes ["g2","g3"].
                        if (!face.groupId.equals(groupId)) {
                            // Only an active photo leads to notifications being rewritten; a
                            // missing or inactive photo leaves them as they are.
                            Photo photo = new Select().from(Photo.class).where("PhotoId = ?", face.photoId).executeSingle();
                            if (photo != null && photo.status(States.status.active)) {

                                List<Notification> notifications = new Select().from(Notification.class)
                                        .where("Kind = ? AND TargetId = ?",
                                                States.notificationType.faces_found.value(), photo.albumId).execute();
                                for (Notification notification : notifications) {
                                    // The stored JSON text is parsed and each entry is compared
                                    // with the old group id as a whole.
                                    if (notification.itemsId != null && listsGroup(notification.itemsId, groupId)) {
                                        notification.itemsId = MergeTask.replaceGroupId(notification.itemsId, groupId, face.groupId);
                                        notification.save();
                                    }
                                }
                            }
                        }
                        String friendName = "";
                        if (!TextUtils.isEmpty(face.otherId)) {
                            // The friend now tagged takes this face's id as its face link.
                            Friend friend = Friend.searchByOtherId(face.otherId);
                            if (friend != null) {
                                friend.setFaceId(face.faceId);
                            }
                        }
                        // The name comes from an active friend matching otherId, else from the
                        // contact matching contactId, else it stays empty and the toast shows an
                        // empty name.
                        if (show_toast) {
                            if (!TextUtils.isEmpty(face.otherId)) {
                                Friend friend = new Select().from(Friend.class).where("Status = 'active' AND OtherId = ?", face.otherId).executeSingle();
                                if (friend != null) {
                                    friendName = friend.name;
                                }
                            }
                            if (TextUtils.isEmpty(friendName) && !TextUtils.isEmpty(face.contactId)) {
                                Contact contact = new Select().from(Contact.class).where("ContactId = ?", face.contactId).executeSingle();
                                if (contact != null) {
                                    friendName = contact.name;
                                }
                            }
                            // A final copy is needed because the anonymous Runnable can only
                            // capture effectively final locals.
                            final String finalName = friendName;
                            ThreadUtil.postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // on UI thread
                                    if (edited_tag) {
                                        ToastUtil.makeShortToast(new DynamicLabel("", Util.getString(R.string.face_tag_edited_message),
                                                new DynamicLabel.Context("name", finalName)).getBody());
                                    } else {
                                        ToastUtil.makeShortToast(new DynamicLabel("", Util.getString(R.string.face_tagged_message),
                                                new DynamicLabel.Context("name", finalName)).getBody());
                                    }
                                }
                            });
                        }
                        // The event carries the id from the original item and otherId, which is
                        // empty unless a tag was edited.
                        EventBus.getDefault().post(new UserFaceChangedEvent(((Face) item).faceId, otherId, false));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    /**
     * Parses itemsId as a JSON array and reports whether any element's string form equals groupId;
     * text that is not a JSON array gives false, and a numeric element 5 would be compared as "5".
     */
    private static boolean listsGroup(String itemsId, String groupId) {
        try {
            JSONArray array = new JSONArray(itemsId);
            for (int i = 0; i < array.length(); i++) {
                if (array.optString(i).equals(groupId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The callback runs whether or not the update succeeded; callers that care check
        // isSuccess.
        if (callback != null) {
            callback.run();
        }
    }
}
