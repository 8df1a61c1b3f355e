/*
 * Fetches missing photos, videos, albums, friends, trips, faces, likes and comments from the
 * server in background tasks on a shared executor. Most methods first drop ids already stored
 * locally, then hand the rest to ModelUtil.fetchIndex, and trips additionally queue fetches for
 * their assets. Likes and comments are fetched one at a time over SyncAPI, stored via the model's
 * static updateOrCreate, and announced on the EventBus with the related asset id. Each download
 * method returns at once, and the work runs later on the executor thread.
 */
package com.brivora.shoto.lib.util;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CommentDownloadEvent;
import com.brivora.shoto.lib.eventbus.events.LikeDownloadEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DownloadUtilExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DownloadUtil {
    /**
     * The field initializer calls getInstance, so the single instance exists once the class loads,
     * and the private constructor prevents any other instance.
     */
    public static DownloadUtil instance = getInstance();

    private DownloadUtil() {
    }

    public static DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * Schedules ModelUtil.fetchIndex for every id in idSet with no local existence check, and
     * ignores the returned index.
     */
    public void downloadData(final Set<String> idSet, final Class model) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                ModelUtil.fetchIndex(idSet, model);
                return null;
            }
        }.executeOnExecutor(DownloadUtilExecutor.getExecutor());
    }

    public void downloadAlbums(final List<String> idStrings) {

        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Removes ids whose album is already stored and advances x only when an id stays.
                // For example, with [a, b, c] and only b stored: a is kept and x becomes 1; b is
                // removed, leaving [a, c] with x still 1; c is kept, x becomes 2, and the loop
                // ends. The caller's list is shrunk in place on the executor thread.
                for (int x = 0; x < idStrings.size(); ) {
                    boolean exists = new Select()
                            .from(Album.class)
                            .where("AlbumId = ?", idStrings.get(x))
                            .exists();
                    if (exists) {
                        idStrings.remove(x);
                    } else {
                        x++;
                    }
                }

                // The set drops duplicate ids before fetching.
                Set<String> idSet = new HashSet<>(idStrings);
                ModelUtil.fetchIndex(idSet, Album.class);

                return null;
            }
        }.executeOnExecutor(DownloadUtilExecutor.getExecutor());
    }

    public void downloadFriends(final List<String> idStrings) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Uses the same in-place pruning, matching stored friends by OtherId.
                for (int x = 0; x < idStrings.size(); ) {
                    boolean exists = new Select()
                            .from(Friend.class)
                            .where("OtherId = ?", idStrings.get(x))
                            .exists();
                    if (exists) {
                        idStrings.remove(x);
                    } else {
                        x++;
                    }
                }

                Set<String> idSet = new HashSet<>(idStrings);
                ModelUtil.fetchIndex(idSet, Friend.class);

                return null;
            }
        }.executeOnExecutor(DownloadUtilExecutor.getExecutor());
    }

    public void downloadTrips(final List<String> idStrings) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Uses the same pruning for trips already stored by TripId.
                for (int x = 0; x < idStrings.size(); ) {
                    boolean exists = new Select()
                            .from(Trip.class)
                            .where("TripId = ?", idStrings.get(x))
                            .exists();
                    if (exists) {
                        idStrings.remove(x);
                    } else {
                        x++;
                    }
                }

                Set<String> idSet = new HashSet<>(idStrings);
                Map<String, Trip> tripIndex = ModelUtil.fetchIndex(idSet, Trip.class);

                // Each fetched trip's photo id list is copied separately for the photo task and
                // the video task, because downloadAssets prunes the list it receives in place.
                for (Trip trip : tripIndex.values()) {
                    downloadAssets(new ArrayList<String>(trip.getPhotoIds()), Photo.class);
                    downloadAssets(new ArrayList<String>(trip.getPhotoIds()), Video.class);
                }

                return null;
            }
        }.executeOnExecutor(DownloadUtilExecutor.getExecutor());
    }

    /**
     * Faces skip the local existence check and go straight to downloadData.
     */
    public void downloadFaces(Set<String> idSet) {
        downloadData(idSet, Face.class);
    }

    /**
     * Comments reuse downloadLike with PhotoComment.class, so photoCommentId is matched against
     * the PhotoCommentId column and fetched from the photo or video comments path.
     */
    public void downloadComment(final String photoCommentId, final boolean isPhoto, final String assetId) {
        downloadLike(photoCommentId, isPhoto, PhotoComment.class, assetId);
    }

    public <T extends Model> void downloadAssets(final List<String> photoIdList, final Class<T> model) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Photo ids are checked against PhotoId and Video ids against VideoId. For any
                // other model, exists stays false, nothing is removed, and the fetch below is
                // skipped.
                for (int x = 0; x < photoIdList.size(); ) {
                    boolean exists = false;
                    if (model.equals(Photo.class)) {
                        exists = new Select()
                                .from(Photo.class)
                                .where("PhotoId = ?", photoIdList.get(x))
                                .exists();
                    } else if (model.equals(Video.class))
                        exists = new Select()
                                .from(Video.class)
                                .where("VideoId = ?", photoIdList.get(x))
                                .exists();
                    if (exists) {
                        photoIdList.remove(x);
                    } else {
                        x++;
                    }
                }

                Set<String> idSet = new HashSet<>(photoIdList);

                if (model.equals(Photo.class)) {
                    ModelUtil.fetchIndex(idSet, model);
                } else if (model.equals(Video.class)) {
                    ModelUtil.fetchIndex(idSet, model);
                }

                return null;
            }
        }.executeOnExecutor(DownloadUtilExecutor.getExecutor());
    }

    public <T extends Model> void downloadLike(final String likeId, final boolean isPhoto, final Class<T> model, final String assetId) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    boolean exists = false;
                    // serializedId names the public field read back from the saved model, and uri
                    // stays empty unless model is Like or PhotoComment.
                    String serializedId = "likeId";
                    String uri = "";

                    if (model.equals(Like.class)) {
                        exists = new Select()
                                .from(Like.class)
                                .where("LikeId = ?", likeId)
                                .exists();

                        // isPhoto picks the photo or video endpoint; for example, likeId "42" with
                        // isPhoto false gives "video_likes/42".
                        uri = "photo_likes/" + likeId;
                        if (!isPhoto) {
                            uri = "video_likes/" + likeId;
                        }

                    } else if (model.equals(PhotoComment.class)) {
                        serializedId = "photoCommentId";
                        exists = new Select()
                                .from(PhotoComment.class)
                                .where("PhotoCommentId = ?", likeId)
                                .exists();

                        uri = "photo_comments/" + likeId;
                        if (!isPhoto) {
                            uri = "video_comments/" + likeId;
                        }

                    }

                    // An item that is already stored causes no request and no event.
                    if (!exists) {
                        // Reflection requires model to declare a public updateOrCreate(Map), which
                        // must be static because it is invoked with a null target, and a public
                        // field named by serializedId. getMethod or getField throws when either is
                        // missing, and the outer catch reports it.
                        Method method = model.getMethod("updateOrCreate", Map.class);
                        Field field = model.getField(serializedId);

                        // The device token and user id go in the query string of every request.
                        String query = "?" + "token=" + Constants.device_token() + "&user_id=" + Constants.user_id();

                        String url = SyncAPI.getAbsoluteUrl(uri + query);
                        Request request = new Request(url);
                        SyncAPI syncAPI = SyncAPI.getInstance();
                        String string = syncAPI.get(request);
                        // This local reuses the likeId name and from here on holds the id read
                        // from the stored model. It stays null unless the request succeeded and
                        // the body parsed as a JSON object.
                        String likeId = null;
                        if (syncAPI.getSuccess()) {
                            try {
                                JSONObject jsonObject = JsonUtil.safeJsonObject(string);
                                if (jsonObject != null) {
                                    // updateOrCreate receives the JSON converted by
                                    // JsonUtil.convertJson, and its result is cast to Model so the
                                    // id field can be read back.
                                    Model likeModel = (Model) method.invoke(null, JsonUtil.convertJson(jsonObject));
                                    likeId = (String) field.get(likeModel);
                                }
                            } catch (Exception e) {
                                ExceptionHandler.sendException(e);
                            }
                        }
                        // Events fire only for a non-null id, and they carry assetId rather than
                        // the like or comment id.
                        if (likeId != null) {
                            if (model.equals(Like.class)) {
                                EventBus.getDefault().post(new LikeDownloadEvent(assetId));
                            } else if (model.equals(PhotoComment.class)) {
                                EventBus.getDefault().post(new CommentDownloadEvent(assetId));
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

                return null;
            }
        }.executeOnExecutor(DownloadUtilExecutor.getExecutor());
    }
}
