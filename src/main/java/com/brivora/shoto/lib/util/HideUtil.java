/*
 * Hides the user's photos and videos by moving them into a private folder, and later restores or
 * deletes them, while keeping local models, server status, the system gallery and open screens in
 * step. Each public entry point runs a VoidTask on DialogLoaderExecutor: the background step does
 * the database lookups and file work, and onPostExecute, on the UI thread, dismisses any progress
 * dialog, posts EventBus events and calls the callback. Hiding reaches encryptFile, which writes
 * the user id as a header followed by the file's bytes into the hidden folder, deletes the
 * original and marks the asset hidden. Friends and faces cascade into each other, and each pulls
 * in the photos tied to it. Unhide and delete find hidden files through an asset-id-to-path map
 * built by getHiddenAssets from the hidden folder's listing, and every folder path depends on
 * Constants.user_id().
 */
package com.brivora.shoto.lib.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ProfileHideCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.FacesDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.HiddenAssetDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.HiddenAssetsDeletedEvent;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ImageResizeWorker;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.tutorials.HiddenPhotosDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Holds only static methods and one constant, so all state lives in the anonymous VoidTask
 * instances, each built fresh per call.
 */
public class HideUtil {
    /**
     * Used both as the copy chunk size and as the mark limit when reading a header back, so the
     * user-id header must stay shorter than this for reset() to return reliably to byte 0.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * The signature written at the start of each encrypted file: the user's id, read at each use
     * (it is null until sign-up).
     */
    private static String encryptionString() {
        // Because the id is read at each call, a file is recognised as headed only while the same
        // user who wrote it is signed in; a header written by another id stays in the returned
        // bytes.
        return Constants.user_id();
    }

    /**
     * Hides one asset. encryptFile catches and reports its own failures, so the events, callback
     * and tutorial below still run when copying failed. A null asset makes encryptFile return at
     * once, and the events are then posted carrying null.
     */
    public static void hideFile(final Context context, final AssetInterface asset, final FileHandlingCallback callback, final boolean showFeedback) {
        new VoidTask() {
            // Filled on the worker thread in doInBackground and read in onPostExecute, which runs
            // only after the background step has finished.
            Set<String> albumIds = new HashSet<>();
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog exists only with feedback on, which is why every later use checks
                // showFeedback or null first.
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.hiding_files));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                encryptFile(context, asset);
                if (asset != null) {
                    albumIds.add(asset.getAlbumId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Both the single-asset event and the set event are posted, so a listener of
                    // either kind refreshes; the set is built here so it holds exactly this one
                    // asset.
                    EventBus.getDefault().post(new AssetHideEvent(asset));
                    Set<AssetInterface> assets = new HashSet<>();
                    assets.add(asset);
                    EventBus.getDefault().post(new AssetsHideEvent(assets));
                    // One AlbumPhotosChangedEvent per distinct album; the set removes duplicates,
                    // so an album appears once however many assets came from it.
                    for (String id : albumIds) {
                        EventBus.getDefault().post(new AlbumPhotosChangedEvent(id));
                    }
                    // The callback runs after the events, so screens have been told of the change
                    // before the caller continues.
                    if (callback != null) {
                        callback.onFilesHide();
                    }
                    showHideTutorial(context);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Hides a set of assets one by one on the worker thread, updating a counter that the progress
     * dialog shows. The asset id is recorded for every asset, including those whose copy failed,
     * because encryptFile reports its errors instead of throwing.
     */
    public static void hideFiles(final Context context, final Set<AssetInterface> assets, final FileHandlingCallback callback, final boolean showFeedback) {
        new VoidTask() {
            int count = 0;
            Set<String> albumIds = new HashSet<>();
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.hiding_files));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<String> ids = new ArrayList();
                for (AssetInterface asset : assets) {
                    ids.add(asset.getAssetId());
                    encryptFile(context, asset);
                    // Incremented before publishProgress, so after the third of ten assets the
                    // dialog reads "(3/10)".
                    count++;
                    albumIds.add(asset.getAlbumId());
                    // Progress is published only with feedback on, because onProgressUpdate writes
                    // to progressDialog, which is null otherwise.
                    if (showFeedback) {
                        publishProgress();
                    }
                }
                // If the stored avatar id is among the hidden ids, the avatar is flagged hidden;
                // this is checked once after the loop instead of per asset.
                if (ids.contains(PreferencesUtil.getAvatarId())) {
                    PreferencesUtil.setUserAvatarHidden(true);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (showFeedback) {
                    // The count is appended without a space, as in hiding_files + "(3/10)".
                    progressDialog.setMessage(Util.getString(R.string.hiding_files) + "(" + count + "/" + assets.size() + ")");
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new AssetsHideEvent(assets));
                    for (String id : albumIds) {
                        EventBus.getDefault().post(new AlbumPhotosChangedEvent(id));
                    }
                    if (callback != null) {
                        callback.onFilesHide();
                    }
                    showHideTutorial(context);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Hides friends and then the faces linked to them. Unlike the other entry points it has no
     * showFeedback flag, so the progress dialog is always shown.
     */
    public static void hideFriends(final Context context, final Set<Model> models, final ProfileHideCallback callback) {
        new VoidTask() {

            ProgressDialog progressDialog;
            Set<Face> faces;
            boolean hiddenFaces = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.hiding));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                faces = new HashSet<>();
                // hideFriends_i changes each Friend's status, hides that friend's photos and
                // returns their other ids; Contact models add no ids.
                Set<String> ids = hideFriends_i(context, models);
                // The same id set is matched against both OtherId and ContactId, since hideFaces
                // links a face to a person through either column. Only faces with Status 'active'
                // are taken.
                List<Face> faceResults1 = ModelUtil.searchIn(Face.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(ids));
                List<Face> faceResults2 = ModelUtil.searchIn(Face.class, "ContactId", "Status = 'active'", new ModelUtil.ParamsList(ids));
                faces.addAll(faceResults1);
                faces.addAll(faceResults2);
                hideFaces_i(context, faces);
                // FacesHiddenEvent is posted below only when at least one face was found.
                hiddenFaces = faces.size() > 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new FriendsHiddenEvent(models));
                    if (hiddenFaces) {
                        EventBus.getDefault().post(new FacesHiddenEvent(faces));
                    }
                    if (callback != null) {
                        callback.onFriendsHide();
                    }
                    showHideTutorial(context);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Hides faces, then the friends and contacts those faces point to, and through them those
     * people's photos. Faces and friends each end up hidden even when the caller passed only the
     * other kind.
     */
    public static void hideFaces(final Context context, final Set<Face> faces, final ProfileHideCallback callback, final boolean showFeedback) {
        new VoidTask() {

            ProgressDialog progressDialog;
            Set<Model> models;
            boolean firstHiddenFace = false;
            boolean hiddenFriends = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.hiding));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                models = new HashSet<>();
                // Checked before hideFaces_i marks any face hidden; after that call the query
                // would always find the faces just hidden. It is true whenever no face was hidden
                // before this call.
                firstHiddenFace = !new Select().from(Face.class).where("ViewStatus = ?", States.status.hidden.value()).exists();
                hideFaces_i(context, faces);
                Set<String> ids = new HashSet<>();
                // A face contributes its otherId when set, else its contactId; a face with both
                // empty adds nothing.
                for (Face face : faces) {
                    if (!face.isOtherIdEmpty()) {
                        ids.add(face.otherId);
                    } else if (!face.isContactIdEmpty()) {
                        ids.add(face.contactId);
                    }
                }
                // Friends are matched whether their status is 'active' or 'system', while contacts
                // are matched by ContactId with no status filter.
                List<Friend> friendResults = ModelUtil.searchIn(Friend.class, "OtherId", "(Status = 'active' OR Status = 'system')", new ModelUtil.ParamsList(ids));
                List<Contact> contactResults = ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(ids));
                models.addAll(friendResults);
                models.addAll(contactResults);
                // Runs after the faces are hidden and also encrypts the matched friends' photos.
                hideFriends_i(context, models);
                hiddenFriends = models.size() > 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new FacesHiddenEvent(faces));
                    if (hiddenFriends) {
                        EventBus.getDefault().post(new FriendsHiddenEvent(models));
                    }
                    if (callback != null) {
                        callback.onFacesHide();
                    }
                    showHideTutorial(context);
                    // The one-time message appears whenever this call hid the first face, that is,
                    // when no face was hidden before it.
                    if (firstHiddenFace) {
                        ToastUtil.makeLongToast(Util.getString(R.string.hide_photos_faces_one_time_message));
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Only reads the preference; this method does not set it, so the dialog shows on every hide
     * until something else records that it was shown.
     */
    private static void showHideTutorial(Context context) {
        if (!PreferencesUtil.getShownHideDialog()) {
            new HiddenPhotosDialog(context).slideUp();
        }
    }


    /**
     * For each Friend, records its other id, sets the status to hidden and queues the same status
     * for the server with ModelUpdaterTask. Contact models fall through the empty branch, so they
     * change nothing and add no ids. Returns the collected ids so the caller can find linked
     * faces. It runs database queries and file work, so it must be called off the UI thread.
     */
    private static Set<String> hideFriends_i(Context context, Set<Model> models) {
        Set<String> friendUserIds = new HashSet<>();
        for (Model model : models) {
            if (model instanceof Friend) {
                Friend friend = (Friend) model;
                friendUserIds.add(friend.otherId);
                friend.setStatus(States.status.hidden);
                RequestParams params = new RequestParams();
                params.put("status", States.status.hidden.value());
                new ModelUpdaterTask(model, params).executeBackground();
            } else if (model instanceof Contact) {

            }
        }
        // The photos are hidden after every friend's status is set, using the full set of ids in
        // one pass.
        hideFriendsPhotos(context, friendUserIds);
        return friendUserIds;
    }

    /**
     * Collects and hides assets from three sources for the given users: active photos and videos
     * they own; assets listed in the current user's active shares to them; and the current user's
     * own active assets in albums recommended to them but not yet shared. The set removes
     * duplicates when one asset comes from more than one source.
     */
    private static void hideFriendsPhotos(Context context, Set<String> userId) {
        Set<AssetInterface> assets = new HashSet<>();
        List<Photo> photoResults = ModelUtil.searchIn(Photo.class, "UserId", "Status = 'active'", new ModelUtil.ParamsList(userId));
        List<Video> videoResults = ModelUtil.searchIn(Video.class, "UserId", "Status = 'active'", new ModelUtil.ParamsList(userId));
        assets.addAll(photoResults);
        assets.addAll(videoResults);
        // The PhotoIds and VideoIds columns of a Share hold JSON arrays of ids; the query returns
        // one such string per matching share row.
        List<String> joinedPhotoIds = ModelUtil.getColumnIn(Share.class, "PhotoIds", "OtherId", new ModelUtil.ParamsList(userId), "Status = 'active' AND UserId = '" + Constants.user_id() + "'");
        List<String> joinedVideoIds = ModelUtil.getColumnIn(Share.class, "VideoIds", "OtherId", new ModelUtil.ParamsList(userId), "Status = 'active' AND UserId = '" + Constants.user_id() + "'");

        Set<String> photoIds = new HashSet<>();
        Set<String> videoIds = new HashSet<>();
        // A row holding '["p1","p2"]' adds p1 and p2; a row that is not a JSON array, such as
        // null, throws and is skipped without affecting the rest.
        for (String ids : joinedPhotoIds) {
            try {
                photoIds.addAll(JsonUtil.toSet(new JSONArray(ids)));
            } catch (Exception e) {
            }
        }
        for (String ids : joinedVideoIds) {
            try {
                videoIds.addAll(JsonUtil.toSet(new JSONArray(ids)));
            } catch (Exception e) {
            }
        }
        List<Photo> photoResults2 = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(photoIds));
        List<Video> videoResults2 = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(videoIds));
        assets.addAll(photoResults2);
        assets.addAll(videoResults2);

        Set<String> recommendedSharedAlbumIds = new HashSet<>();
        List<Share> shares = ModelUtil.searchIn(Share.class, "OtherId", "CreatedStatus = 'recommended'", new ModelUtil.ParamsList(userId));
        for (Share share : shares) {
            // A recommended share with 0 photos and 2 videos has a count of 2 and, if it is
            // neither requested nor active, its album is taken; a share already requested or
            // active, or with a count of 0, is skipped.
            int count = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
            boolean isCreated = share.requested() || share.active();
            if (!isCreated && count > 0) {
                recommendedSharedAlbumIds.add(share.albumId);
            }
        }
        // Only the current user's own active assets in those albums are taken, so another user's
        // copies are left alone.
        List<Photo> photoResults3 = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = 'active' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(recommendedSharedAlbumIds));
        List<Video> videoResults3 = ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'active' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(recommendedSharedAlbumIds));
        assets.addAll(photoResults3);
        assets.addAll(videoResults3);

        // encryptFile reports its own errors, so a failure on one asset does not stop the rest.
        for (AssetInterface asset : assets) {
            encryptFile(context, asset);
        }
    }

    /**
     * Marks the given faces hidden, widens the set to every active face in the same groups, and
     * encrypts the active photos that contain any of those faces. Only photos are searched here,
     * never videos.
     */
    private static void hideFaces_i(Context context, Set<Face> faces) {
        Set<AssetInterface> assets = new HashSet<>();
        Set<String> photoIds = new HashSet<>();
        Set<String> groupIds = new HashSet<>();

        for (Face face : faces) {
            photoIds.add(face.photoId);
            groupIds.add(face.groupId);
            face.setViewStatus(States.status.hidden);
        }

        // The group search makes hiding one face of a person hide all of that person's faces that
        // share its group id, along with their photos.
        List<Face> faceResults = ModelUtil.searchIn(Face.class, "GroupId", "Status = 'active'", new ModelUtil.ParamsList(groupIds));
        for (Face face : faceResults) {
            photoIds.add(face.photoId);
            face.setViewStatus(States.status.hidden);
        }

        // Photo ids come from both the given faces and the group-wide faces; the set collapses a
        // photo that holds several of them.
        List<Photo> photoResults = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(photoIds));
        assets.addAll(photoResults);
        for (AssetInterface asset : assets) {
            encryptFile(context, asset);
        }
    }

    /*
    *  Writes an encrypted copy of the asset into the hidden folder, removes the original
    *  and marks the asset as hidden
    */
    private static void encryptFile(Context context, AssetInterface asset) {
        // Works in a fixed order: thumbnail for videos, then the main file, then status. Any
        // exception in the file steps jumps to the catch, which skips both hide() and the server
        // update.
        try {
            if (asset == null) {
                return;
            }
            // An asset with no local file name skips the file work but is still marked hidden and
            // reported below.
            if (!TextUtils.isEmpty(asset.getName())) {
                // The suffix is what getHiddenAssets later uses to tell videos from photos, and it
                // takes the text before the first dot as the asset id, so the id must not contain
                // a dot to be read back whole. For example, video v42 goes to Encrypted/<user
                // id>/v42.bin2.
                String targetFileName = asset.getAssetId() + (asset instanceof Video ? ".bin2" : ".bin");
                String target = getEncryptedPath(targetFileName);
                String source = asset.getName();
                if (asset instanceof Video) {
                    // The thumbnail comes first from the asset's thumbnail URL at 300x300; failing
                    // that, a frame is taken from the video file itself and scaled to exactly
                    // 300x300 without keeping its aspect ratio.
                    Bitmap thumb = ImageResizeWorker.getBitmap(CustomApplication.getContext(), asset.getUrl(BaseImageView.size.thumbnail), 300, 300);
                    if (thumb == null && !TextUtils.isEmpty(asset.getName())) {
                        thumb = ThumbnailUtils.createVideoThumbnail(asset.getName(), MediaStore.Images.Thumbnails.MINI_KIND);
                        if (thumb != null && !thumb.isRecycled()) {
                            thumb = Bitmap.createScaledBitmap(thumb, 300, 300, false);
                        }
                    }
                    if (thumb != null && !thumb.isRecycled()) {
                        // The plain JPEG is written as <id>.bin2Thumb and then copied with the
                        // header to <id>.bin2, both in the user-id subfolder. The plain copy is
                        // deleted by encryptFile_i, and deleteSource false keeps it from being
                        // purged from the media store. getHiddenAssets lists only plain files in
                        // the parent folder, so this subfolder keeps thumbnails out of it.
                        String targetFileThumbNameEncrypted = asset.getAssetId() + ".bin2Thumb";
                        String targetFileThumbName = asset.getAssetId() + ".bin2";
                        String targetThumb = getEncryptedThumbPath(targetFileThumbNameEncrypted);
                        String targetUnencryptedThumb = getEncryptedThumbPath(targetFileThumbName);
                        File f = new File(targetThumb);
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                        OutputStream fOut = new FileOutputStream(targetThumb);
                        thumb.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.close();
                        // The bitmap is recycled once compressed; it is not used again.
                        thumb.recycle();
                        // If this copy throws, the catch below is reached before the main file is
                        // copied, so the video stays where it was and is not marked hidden.
                        encryptFile_i(context, targetThumb, targetUnencryptedThumb, false);
                    }
                }
                // deleteSource true removes the original from the media store as well as from
                // disk, so it drops out of the system gallery.
                encryptFile_i(context, source, target, true);
            }
            asset.hide();
            AnalyticsLib.removedPhoto(asset.getAssetId());
            // Only the user's own assets send the hidden status to the server; for others, hide()
            // is the only change.
            if (asset.isUsers()) {
                RequestParams params = new RequestParams();
                params.put("status", States.status.hidden.value());
                new ModelUpdaterTask((Model) asset, params).executeBackground();
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Writes the user-id header and then the source bytes unchanged to the target, closes both
     * streams, deletes the source and, when deleteSource is set, purges the source from the media
     * store. An empty source path returns before any target is created. The catch turns a failure
     * into a RuntimeException only while the source still exists, which is how encryptFile learns
     * not to mark the asset hidden.
     */
    private static void encryptFile_i(Context context, String source, String target, boolean deleteSource) {
        try {
            if (TextUtils.isEmpty(source)) {
                return;
            }
            File targetFile = new File(target);
            // Missing folders are created first, because FileOutputStream fails when the parent
            // folder does not exist.
            targetFile.getParentFile().mkdirs();
            targetFile.createNewFile();
            OutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile));
            File sourceFile = new File(source);
            FileInputStream fis = null;
            try {
                // The id is encoded with the platform default charset, while readers size the
                // header by the id's char count and decode it as UTF-8, so the two match only
                // while each char of the id is one byte.
                output.write(encryptionString().getBytes());
                fis = new FileInputStream(sourceFile);
                BufferedInputStream input = new BufferedInputStream(fis);
                byte data[] = new byte[BUFFER_SIZE];
                while (input.available() != 0) {
                    int read = input.read(data);
                    output.write(data, 0, read);
                }
            } finally {
                try {
                    output.close();
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
            Uri.fromFile(sourceFile);
            // The source is deleted only after both streams are closed and the copy has finished
            // without throwing.
            sourceFile.delete();
            if (deleteSource) {
                deleteFromMediaStore(CustomApplication.getContext(), source);
            }
        } catch (Exception e) {
            // Only an original still in place stays unprotected: its partial copy is removed and
            // the asset is not hidden. A source that is not on this device is no reason to stop.
            if (new File(source).exists()) {
                new File(target).delete();
                throw new RuntimeException(e);
            }
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * The scan is started from the UI thread through ThreadUtil. When it completes, rows whose
     * _data equals the scanned path are deleted from both the image and video tables; one table
     * simply has no match, so the caller need not say which kind the file is.
     */
    private static void deleteFromMediaStore(Context context, String filepath) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(context, new String[]{filepath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                                context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                                refreshGallery(context, new File(path));
                            }
                        });
            }
        });
    }

    /**
     * Asks the system to rescan media so the Gallery reflects the changed file
     *
     * @param context - android context
     * @param file    - image or video file added or updated
     */
    private static void refreshGallery(Context context, File file) {
        // From API 26 up and from 19 through 25, both branches send ACTION_MEDIA_SCANNER_SCAN_FILE
        // with the file's Uri, built in two ways. Below 19 the whole external storage is announced
        // as mounted, which rescans all of it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            context.sendBroadcast(scanFileIntent);
        } else if (Build.VERSION.SDK_INT >= 19) { // KITKAT
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /*
    *  Decrypts the assets back to their original or decrypted folder paths
    *  and sets their status to "active"; runs on a background thread
    */
    public static void unhideFiles(final Context context, final Set<AssetInterface> assets, final FileHandlingCallback callback,
                                   final Map<String, AssetInterface> assetIdToPath, final boolean showFeedback) {
        // Decrypts each given asset on the worker thread and shows "(n/total)" progress;
        // afterwards it posts a bare AssetsUnhideEvent and queues a PhotoCreatorWorker.
        new VoidTask() {
            int count = 0;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.unhiding_files));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The map's values are placeholder models whose getName() is the file's path in
                // the hidden folder, as built by getHiddenAssets.
                for (AssetInterface asset : assets) {
                    String path = null;
                    // An asset with no entry gets a null path, so decryptFile only restores its
                    // status and copies nothing.
                    if (assetIdToPath.containsKey(asset.getAssetId())) {
                        path = assetIdToPath.get(asset.getAssetId()).getName();
                    }
                    decryptFile(context, asset, path);
                    count++;
                    if (showFeedback) {
                        publishProgress();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (showFeedback && assets != null) {
                    progressDialog.setMessage(Util.getString(R.string.unhiding_files) + "(" + count + "/" + assets.size() + ")");
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // AssetsUnhideEvent names no assets, so listeners must reload what they show
                    // instead of removing particular items.
                    EventBus.getDefault().post(new AssetsUnhideEvent());
                    PhotoCreatorWorker worker = new PhotoCreatorWorker();
                    HighPriorityQueue.getInstance().enqueueTask(worker);
                    if (callback != null) {
                        callback.onFilesUnhide();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Mirrors hideFriends: restores the friends and their photos, then the faces linked to them.
     * Faces are chosen by ViewStatus 'hidden' instead of Status 'active'. AssetsUnhideEvent is
     * posted every time, even when nothing was restored.
     */
    public static void unhideFriends(final Context context, final Set<Model> models, final ProfileHideCallback callback, final Map<String, AssetInterface> assetIdToPath, final boolean showFeedback) {
        new VoidTask() {

            ProgressDialog progressDialog;
            Set<Face> faces;
            boolean unhiddenFaces = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.unhiding));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                faces = new HashSet<>();
                // Only files present in assetIdToPath are decrypted, so the map must be built by
                // getHiddenAssets before this call.
                Set<String> ids = unhideFriends_i(context, models, assetIdToPath);
                List<Face> faceResults1 = ModelUtil.searchIn(Face.class, "OtherId", "ViewStatus = 'hidden'", new ModelUtil.ParamsList(ids));
                List<Face> faceResults2 = ModelUtil.searchIn(Face.class, "ContactId", "ViewStatus = 'hidden'", new ModelUtil.ParamsList(ids));
                faces.addAll(faceResults1);
                faces.addAll(faceResults2);
                unhideFaces_i(context, faces, assetIdToPath);
                unhiddenFaces = faces.size() > 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new FriendsUnhiddenEvent(models));
                    if (unhiddenFaces) {
                        EventBus.getDefault().post(new FacesUnhiddenEvent(faces));
                    }
                    EventBus.getDefault().post(new AssetsUnhideEvent());
                    if (callback != null) {
                        callback.onFriendsUnhide();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Mirrors hideFaces: restores the faces and their photos, then the friends and contacts they
     * point to. Friends are matched only when their Status is 'hidden', and contacts by ContactId
     * with no status filter.
     */
    public static void unhideFaces(final Context context, final Set<Face> faces, final ProfileHideCallback callback, final Map<String, AssetInterface> assetIdToPath, final boolean showFeedback) {
        new VoidTask() {

            ProgressDialog progressDialog;
            Set<Model> models;
            boolean unhiddenFriends = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.unhiding));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                models = new HashSet<>();
                unhideFaces_i(context, faces, assetIdToPath);
                Set<String> ids = new HashSet<>();
                // The ids are taken as in hideFaces: otherId first, contactId only when otherId is
                // empty.
                for (Face face : faces) {
                    if (!face.isOtherIdEmpty()) {
                        ids.add(face.otherId);
                    } else if (!face.isContactIdEmpty()) {
                        ids.add(face.contactId);
                    }
                }
                List<Friend> friendResults = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'hidden'", new ModelUtil.ParamsList(ids));
                List<Contact> contactResults = ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(ids));
                models.addAll(friendResults);
                models.addAll(contactResults);
                unhideFriends_i(context, models, assetIdToPath);
                unhiddenFriends = models.size() > 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new FacesUnhiddenEvent(faces));
                    if (unhiddenFriends) {
                        EventBus.getDefault().post(new FriendsUnhiddenEvent(models));
                    }
                    EventBus.getDefault().post(new AssetsUnhideEvent());
                    if (callback != null) {
                        callback.onFacesUnhide();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Sets each Friend back to active locally and on the server, then restores the photos of those
     * friends. As with hiding, Contact models change nothing and add no ids.
     */
    private static Set<String> unhideFriends_i(Context context, Set<Model> models, Map<String, AssetInterface> assetIdToPath) {
        Set<String> friendUserIds = new HashSet<>();
        for (Model model : models) {
            if (model instanceof Friend) {
                Friend friend = (Friend) model;
                friendUserIds.add(friend.otherId);
                friend.setStatus(States.status.active);
                RequestParams params = new RequestParams();
                params.put("status", States.status.active.value());
                new ModelUpdaterTask(model, params).executeBackground();
            } else if (model instanceof Contact) {

            }
        }
        unhideFriendsPhotos(context, friendUserIds, assetIdToPath);
        return friendUserIds;
    }

    /**
     * Sets the given faces active, widens the set to hidden faces in the same groups, and decrypts
     * the hidden photos that contain them. Only photos with an entry in assetIdToPath are passed
     * to decryptFile, so a photo absent from the map keeps its hidden status while its faces
     * become active.
     */
    private static void unhideFaces_i(Context context, Set<Face> faces, Map<String, AssetInterface> assetIdToPath) {
        Set<AssetInterface> assets = new HashSet<>();
        Set<String> photoIds = new HashSet<>();
        Set<String> groupIds = new HashSet<>();

        for (Face face : faces) {
            photoIds.add(face.photoId);
            groupIds.add(face.groupId);
            face.setViewStatus(States.status.active);
        }

        // Faces are matched by ViewStatus 'hidden' here because the widened set must be the faces
        // that hiding marked.
        List<Face> faceResults = ModelUtil.searchIn(Face.class, "GroupId", "ViewStatus = 'hidden'", new ModelUtil.ParamsList(groupIds));
        for (Face face : faceResults) {
            photoIds.add(face.photoId);
            face.setViewStatus(States.status.active);
        }

        List<Photo> photoResults = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
        assets.addAll(photoResults);
        for (AssetInterface asset : assets) {
            if (asset != null && assetIdToPath.containsKey(asset.getAssetId())) {
                String path = null;
                if (assetIdToPath.containsKey(asset.getAssetId())) {
                    path = assetIdToPath.get(asset.getAssetId()).getName();
                }
                decryptFile(context, asset, path);
            }
        }

    }

    /**
     * Restores assets from the same three sources that hideFriendsPhotos hid, each matched by the
     * 'hidden' status this time. A null or empty id set returns before any query.
     */
    private static void unhideFriendsPhotos(Context context, Set<String> userId, Map<String, AssetInterface> assetIdToPath) {
        if (userId == null || userId.size() == 0) {
            return;
        }
        Set<AssetInterface> assets = new HashSet<>();
        List<Photo> photoResults = ModelUtil.searchIn(Photo.class, "UserId", "Status = 'hidden'", new ModelUtil.ParamsList(userId));
        List<Video> videoResults = ModelUtil.searchIn(Video.class, "UserId", "Status = 'hidden'", new ModelUtil.ParamsList(userId));
        assets.addAll(photoResults);
        assets.addAll(videoResults);
        // Shares are filtered by Status 'hidden' here, while hiding read shares with Status
        // 'active'.
        List<String> joinedPhotoIds = ModelUtil.getColumnIn(Share.class, "PhotoIds", "OtherId", new ModelUtil.ParamsList(userId), "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'");
        List<String> joinedVideoIds = ModelUtil.getColumnIn(Share.class, "VideoIds", "OtherId", new ModelUtil.ParamsList(userId), "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'");

        Set<String> photoIds = new HashSet<>();
        Set<String> videoIds = new HashSet<>();
        for (String ids : joinedPhotoIds) {
            try {
                photoIds.addAll(JsonUtil.toSet(new JSONArray(ids)));
            } catch (Exception e) {
            }
        }
        for (String ids : joinedVideoIds) {
            try {
                videoIds.addAll(JsonUtil.toSet(new JSONArray(ids)));
            } catch (Exception e) {
            }
        }
        List<Photo> photoResults2 = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
        List<Video> videoResults2 = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'hidden'", new ModelUtil.ParamsList(videoIds));
        assets.addAll(photoResults2);
        assets.addAll(videoResults2);

        Set<String> recommendedSharedAlbumIds = new HashSet<>();
        List<Share> shares = ModelUtil.searchIn(Share.class, "OtherId", "CreatedStatus = 'recommended'", new ModelUtil.ParamsList(userId));
        for (Share share : shares) {
            // Uses the same rule as hiding: a recommended share counts only when it is neither
            // requested nor active and lists at least one photo or video.
            int count = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
            boolean isCreated = share.requested() || share.active();
            if (!isCreated && count > 0) {
                recommendedSharedAlbumIds.add(share.albumId);
            }
        }
        List<Photo> photoResults3 = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(recommendedSharedAlbumIds));
        List<Video> videoResults3 = ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(recommendedSharedAlbumIds));
        assets.addAll(photoResults3);
        assets.addAll(videoResults3);

        // As in unhideFaces_i, only assets with a hidden file recorded in the map are decrypted.
        for (AssetInterface asset : assets) {
            if (asset != null && assetIdToPath.containsKey(asset.getAssetId())) {
                String path = null;
                if (assetIdToPath.containsKey(asset.getAssetId())) {
                    path = assetIdToPath.get(asset.getAssetId()).getName();
                }
                decryptFile(context, asset, path);
            }
        }
    }

    /**
     * Opens a hidden file for reading and skips the user-id header when one is present; a file
     * without that header is returned from byte 0, so plain files pass through whole. Returns null
     * when the file cannot be opened, since that exception is caught and reported. The caller owns
     * the returned stream and must close it.
     */
    public static InputStream getDecryptedFileStream(Context context, String source) {
        InputStream inputStream = null;
        try {
            File sourceFile = new File(source);
            InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
            // The mark lets reset() rewind to byte 0 once the header-sized bytes have been read
            // and found not to match.
            fis.mark(BUFFER_SIZE);
            try {
                // check for encrypted file
                byte buff[] = new byte[encryptionString().length()];
                // A file shorter than the header yields a partial read, which fails the comparison
                // and is rewound.
                fis.read(buff);
                String fileSignature = new String(buff, "UTF-8");
                if (!encryptionString().equals(fileSignature)) {
                    // reset index to 0 as it was not an encrypted file
                    fis.reset();
                }
            } catch (IOException e) {
                ExceptionHandler.sendException(e);
            }
            // On a match the stream is left just after the header, so the caller reads only the
            // original bytes.
            inputStream = new BufferedInputStream(fis, BUFFER_SIZE);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return inputStream;
    }

    /**
     * Restores an asset's status, then copies a hidden file back to a visible path without its
     * header. The status change does not depend on the file: an asset with a user id or social
     * user id is set active, and sent to the server if it is the user's own, even when the source
     * is missing. The encrypted source is deleted only after the copy has finished.
     */
    private static void decryptFile(final Context context, AssetInterface asset, String source) {

        try {
            if (asset != null && (!TextUtils.isEmpty(asset.getUserId()) || !TextUtils.isEmpty(asset.getSocialUserId()))) {
                asset.unHide();
                if (asset.isUsers()) {
                    RequestParams params = new RequestParams();
                    params.put("status", States.status.active.value());
                    new ModelUpdaterTask((Model) asset, params).executeBackground();
                }
            }
            // A null or empty source, or a path that is not an existing file, stops here after the
            // status change.
            if (TextUtils.isEmpty(source)) {
                return;
            }
            File sourceFile = new File(source);
            if (!sourceFile.exists() || !sourceFile.isFile()) {
                return;
            }
            InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
            OutputStream output = null;
            try {
                fis.mark(BUFFER_SIZE);
                try {
                    // check for encrypted file
                    byte buff[] = new byte[encryptionString().length()];
                    fis.read(buff);
                    String fileSignature = new String(buff, "UTF-8");
                    if (!encryptionString().equals(fileSignature)) {
                        // reset index to 0 as it was not an encrypted file
                        fis.reset();
                    }
                } catch (IOException e) {
                    ExceptionHandler.sendException(e);
                }
                byte data[] = new byte[BUFFER_SIZE];
                String target;
                // The original path is reused when it is known and differs from the hidden file.
                // Placeholders from getHiddenAssets carry the hidden path as their name, so for a
                // placeholder v42 with source v42.bin2 the target becomes DCIM/Decrypted/v42.mp4,
                // and any other source gets .jpg.
                if (asset != null && !TextUtils.isEmpty(asset.getName()) && !asset.getName().equals(source)) {
                    target = asset.getName();
                } else {
                    String ext = source.endsWith(".bin2") ? ".mp4" : ".jpg";
                    target = getDecryptedPath(asset.getAssetId() + ext);
                    File file = new File(target);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                output = new FileOutputStream(target);
                output.write(data, 0, fis.read(data));
                while (fis.available() != 0) {
                    int read = fis.read(data);
                    output.write(data, 0, read);
                }
                // Closed before the scan broadcast so the scanner reads the complete file; the
                // second close in the finally block has no further effect on a FileOutputStream.
                output.close();
                Uri uri = Uri.fromFile(new File(target));
                // The broadcast is sent from the UI thread through ThreadUtil, while the copy
                // itself stays on the worker thread.
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                });
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } finally {
                    fis.close();
                }
            }
            // Reached only when the copy did not throw; a failure goes to the catch and leaves the
            // encrypted file in place.
            sourceFile.delete();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Gathers every hidden asset, friend and face, then starts the three unhide tasks with one
     * shared assetIdToPath. This task shows no dialog itself, but each started task shows its own
     * when showFeedback is set.
     */
    public static void resetAll(final Context context, final FileHandlingCallback callback, final ProfileHideCallback pcallback, final boolean showFeedback) {
        new VoidTask() {
            Set<AssetInterface> assets;
            Set<Model> friends;
            Set<Face> faces;
            boolean error = false;
            int count = 0;
            Map<String, AssetInterface> assetIdToPath = new HashMap<>();


            @Override
            protected Void doInBackground(Void... voids) {
                error = false;
                count = 0;
                assetIdToPath = new HashMap<>();
                assets = new HashSet<>();
                friends = new HashSet<>();
                faces = new HashSet<>();

                // Fills assetIdToPath from the hidden folder and returns both hidden rows and
                // files that have no row.
                List<AssetInterface> hiddenAssets = getHiddenAssets(assetIdToPath, true);
                assets.addAll(hiddenAssets);

                List<Friend> friendResults = new Select().from(Friend.class).where("Status = ?", States.status.hidden.value()).execute();
                List<Face> faceResults = new Select().from(Face.class).where("ViewStatus = ?", States.status.hidden.value()).execute();

                Set<String> faceOtherIds = new HashSet<>();
                for (Face face : faceResults) {
                    if (!face.isOtherIdEmpty()) {
                        faceOtherIds.add(face.otherId);
                    }
                }

                // Hidden friends that also have a hidden face are dropped from the friend set.
                // unhideFaces restores them through its own cascade, which looks for friends still
                // marked hidden by OtherId.
                Set<Friend> hiddenAndFaceFriends = new HashSet<>();
                for (Friend friend : friendResults) {
                    if (faceOtherIds.contains(friend.otherId)) {
                        hiddenAndFaceFriends.add(friend);
                    }
                }
                friendResults.removeAll(hiddenAndFaceFriends);
                friends.addAll(friendResults);
                faces.addAll(faceResults);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The three tasks are started from the UI thread after the scan; each posts its
                // own events and callback when it finishes.
                super.onPostExecute(aVoid);
                try {
                    unhideFiles(context, assets, callback, assetIdToPath, showFeedback);
                    unhideFriends(context, friends, pcallback, assetIdToPath, showFeedback);
                    unhideFaces(context, faces, pcallback, assetIdToPath, showFeedback);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Marks friends deleted and removes their hidden photos and hidden faces. The Friend models
     * are copied out first so the event can name them. deleteFiles_i starts its own task and
     * returns, so FriendsDeletedEvent may be posted before those files are gone.
     */
    public static void deleteFriends(final Context context, final Set<Model> models, final ProfileHideCallback callback, final Map<String, AssetInterface> assetIdToPath, final boolean showFeedback) {
        new VoidTask() {
            ProgressDialog progressDialog;
            List<Friend> deletedFriends;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.deleting));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                deletedFriends = new ArrayList<>();
                for (Model model : models) {
                    if (model instanceof Friend) {
                        deletedFriends.add((Friend) model);
                    }
                }
                deleteFriends_i(context, models, assetIdToPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new FriendsDeletedEvent(deletedFriends));
                    if (callback != null) {
                        callback.onFriendsDelete();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Deletes the given faces and their photos, and then every hidden asset of the people they
     * point to. The ids are taken from the faces before deleteFaces_i deletes them. As with
     * friends, the file deletions run in later tasks started by deleteFiles_i.
     */
    public static void deleteFaces(final Context context, final Set<Face> faces, final ProfileHideCallback callback, final Map<String, AssetInterface> assetIdToPath, final boolean showFeedback) {
        new VoidTask() {
            ProgressDialog progressDialog;
            List<Face> deletedFaces;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.deleting));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                deletedFaces = new ArrayList<>();
                deletedFaces.addAll(faces);
                Set<String> ids = new HashSet<>();
                for (Face face : faces) {
                    if (!face.isOtherIdEmpty()) {
                        ids.add(face.otherId);
                    } else if (!face.isContactIdEmpty()) {
                        ids.add(face.contactId);
                    }
                }
                deleteFaces_i(context, faces, assetIdToPath);
                deleteFriendsPhotos(context, ids, assetIdToPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    EventBus.getDefault().post(new FacesDeletedEvent(deletedFaces));
                    if (callback != null) {
                        callback.onFacesDelete();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /*
    *  Asks for confirmation, then deletes the given assets' files from disk
    *  and their data on a background thread
    */
    public static void deleteFiles(final Context context, final Set<AssetInterface> assets, final Map<String, AssetInterface> assetIdToPath,
                                   final FileHandlingCallback callback, final boolean showFeedback) {
        // The dialog cannot be dismissed without a choice; only "yes" starts the deletion, and
        // "cancel" leaves everything as it was.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.shoto);
        builder.setMessage(R.string.delete_files_alert_message).setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteFiles_i(context, assets, assetIdToPath, callback, showFeedback);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes each asset's hidden file, and for videos also its thumbnail, then removes its
     * media-store entry, evicts its cached images, deletes its model and posts a per-asset event.
     * A failure on one asset sets error and moves on to the next. The set event is posted only
     * when no asset failed, while the callback runs either way.
     */
    private static void deleteFiles_i(final Context context, final Set<AssetInterface> assets, final Map<String, AssetInterface> assetIdToPath,
                                      final FileHandlingCallback refCallback, final boolean showFeedback) {
        new VoidTask() {
            boolean error = false;
            int count = 0;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.deleting_files));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                error = false;
                count = 0;
                ImagePipeline imagePipeline = Fresco.getImagePipeline();

                for (AssetInterface asset : assets) {
                    String path = null;
                    try {
                        count++;
                        // The hidden file path is known only for assets in the map; others still
                        // get the media-store, cache and model steps below.
                        if (!TextUtils.isEmpty(asset.getAssetId()) && assetIdToPath.containsKey(asset.getAssetId())) {
                            if (assetIdToPath.containsKey(asset.getAssetId())) {
                                path = assetIdToPath.get(asset.getAssetId()).getName();
                            }
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists() && file.isFile()) {
                                    if (path.endsWith(".bin2")) {
                                        // The thumbnail's path is rebuilt as <id>.bin2 in the
                                        // user-id subfolder, matching the name encryptFile gave
                                        // the headed thumbnail.
                                        File thumbFile = new File(getEncryptedThumbPath(asset.getAssetId() + ".bin2"));
                                        if (thumbFile.exists()) {
                                            thumbFile.delete();
                                        }
                                    }
                                    file.delete();
                                }
                            }
                        }
                        // Removes any media-store row for the original path as well, so a copy
                        // still listed in the gallery is dropped.
                        SupportUtil.deleteFromMediaDB(context, asset.getName(), asset instanceof Video);
                        if (imagePipeline != null) {
                            // Both the thumbnail and medium URLs are evicted from Fresco's cache,
                            // so views do not keep showing the deleted image.
                            String thumbUri = BaseImageView.getAssetUrl(asset, BaseImageView.size.thumbnail);
                            String mediumUri = BaseImageView.getAssetUrl(asset, BaseImageView.size.medium);
                            imagePipeline.evictFromCache(Uri.parse(thumbUri));
                            imagePipeline.evictFromCache(Uri.parse(mediumUri));
                        }

                        asset.cleanDelete();
                        EventBus.getDefault().post(new HiddenAssetDeletedEvent(asset));
                        // With feedback on, each asset adds a 100 ms pause, so 50 assets take at
                        // least 5 seconds.
                        if (showFeedback) {
                            publishProgress();
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        error = true;
                        ExceptionHandler.sendException(e);
                        ExceptionHandler.sendException(e);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (showFeedback) {
                    progressDialog.setMessage(Util.getString(R.string.deleting_files) + "(" + count + "/" + assets.size() + ")");
                }
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (refCallback != null) {
                        refCallback.onFilesDeleted();
                    }
                    if (error) {
                        SupportUtil.showAlertDialog(context, Util.getString(R.string.delete_files_error_message), false);
                    } else {
                        EventBus.getDefault().post(new HiddenAssetsDeletedEvent(assets));
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Sets each Friend to deleted locally and on the server, then deletes those friends' hidden
     * assets and their hidden faces. Contacts add no ids.
     */
    private static void deleteFriends_i(Context context, Set<Model> models, Map<String, AssetInterface> assetIdToPath) {
        Set<Face> faces = new HashSet<>();
        Set<String> friendUserIds = new HashSet<>();
        for (Model model : models) {
            if (model instanceof Friend) {
                Friend friend = (Friend) model;
                friendUserIds.add(friend.otherId);
                friend.setStatus(States.status.deleted);
                RequestParams params = new RequestParams();
                params.put("status", States.status.deleted.value());
                new ModelUpdaterTask(model, params).executeBackground();

            } else if (model instanceof Contact) {

            }
        }
        deleteFriendsPhotos(context, friendUserIds, assetIdToPath);
        // Faces are matched by ViewStatus 'hidden', so faces that are not hidden stay in place.
        List<Face> faceResults1 = ModelUtil.searchIn(Face.class, "OtherId", "ViewStatus = 'hidden'", new ModelUtil.ParamsList(friendUserIds));
        List<Face> faceResults2 = ModelUtil.searchIn(Face.class, "ContactId", "ViewStatus = 'hidden'", new ModelUtil.ParamsList(friendUserIds));

        faces.addAll(faceResults1);
        faces.addAll(faceResults2);
        deleteFaces_i(context, faces, assetIdToPath);
    }

    /**
     * Deletes the given faces and every hidden face in the same groups, then deletes the hidden
     * photos that contain any of them. File removal goes through deleteFiles_i with no callback
     * and no feedback.
     */
    private static void deleteFaces_i(Context context, Set<Face> faces, Map<String, AssetInterface> assetIdToPath) {
        Set<AssetInterface> assets = new HashSet<>();
        Set<String> photoIds = new HashSet<>();
        Set<String> groupIds = new HashSet<>();

        for (Face face : faces) {
            photoIds.add(face.photoId);
            groupIds.add(face.groupId);
            face.cleanDelete();
        }

        List<Face> faceResults = ModelUtil.searchIn(Face.class, "GroupId", "ViewStatus = 'hidden'", new ModelUtil.ParamsList(groupIds));
        for (Face face : faceResults) {
            photoIds.add(face.photoId);
            face.cleanDelete();
        }

        List<Photo> photoResults = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
        assets.addAll(photoResults);
        deleteFiles_i(context, assets, assetIdToPath, null, false);
    }

    /**
     * Deletes hidden assets from the same three sources that hideFriendsPhotos uses: those the
     * users own, those in the current user's hidden shares to them, and the current user's hidden
     * assets in recommended albums. Unlike the unhide version, an empty id set still runs the
     * queries.
     */
    private static void deleteFriendsPhotos(Context context, Set<String> userId, Map<String, AssetInterface> assetIdToPath) {
        Set<AssetInterface> assets = new HashSet<>();
        List<Photo> photoResults = ModelUtil.searchIn(Photo.class, "UserId", "Status = 'hidden'", new ModelUtil.ParamsList(userId));
        List<Video> videoResults = ModelUtil.searchIn(Video.class, "UserId", "Status = 'hidden'", new ModelUtil.ParamsList(userId));
        assets.addAll(photoResults);
        assets.addAll(videoResults);
        List<String> joinedPhotoIds = ModelUtil.getColumnIn(Share.class, "PhotoIds", "OtherId", new ModelUtil.ParamsList(userId), "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'");
        List<String> joinedVideoIds = ModelUtil.getColumnIn(Share.class, "VideoIds", "OtherId", new ModelUtil.ParamsList(userId), "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'");

        Set<String> photoIds = new HashSet<>();
        Set<String> videoIds = new HashSet<>();
        for (String ids : joinedPhotoIds) {
            try {
                photoIds.addAll(JsonUtil.toSet(new JSONArray(ids)));
            } catch (Exception e) {
            }
        }
        for (String ids : joinedVideoIds) {
            try {
                videoIds.addAll(JsonUtil.toSet(new JSONArray(ids)));
            } catch (Exception e) {
            }
        }
        List<Photo> photoResults2 = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
        List<Video> videoResults2 = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'hidden'", new ModelUtil.ParamsList(videoIds));
        assets.addAll(photoResults2);
        assets.addAll(videoResults2);

        Set<String> recommendedSharedAlbumIds = new HashSet<>();
        List<Share> shares = ModelUtil.searchIn(Share.class, "OtherId", "CreatedStatus = 'recommended'", new ModelUtil.ParamsList(userId));
        for (Share share : shares) {
            int count = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
            boolean isCreated = share.requested() || share.active();
            if (!isCreated && count > 0) {
                recommendedSharedAlbumIds.add(share.albumId);
            }
        }
        List<Photo> photoResults3 = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(recommendedSharedAlbumIds));
        List<Video> videoResults3 = ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'hidden' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(recommendedSharedAlbumIds));
        assets.addAll(photoResults3);
        assets.addAll(videoResults3);
        deleteFiles_i(context, assets, assetIdToPath, null, false);
    }

    /**
     * Deletes every hidden asset found by getHiddenAssets, both database rows and files without a
     * row, in the same steps as deleteFiles_i. The error alert and HiddenAssetsDeletedEvent appear
     * only with showFeedback on, while the callback always runs.
     */
    public static void deleteAllFiles(final Context context, final FileHandlingCallback callback, final boolean showFeedback) {
        new VoidTask() {
            boolean error = false;
            Set<AssetInterface> assets;
            int count = 0;
            ProgressDialog progressDialog;
            Map<String, AssetInterface> assetIdToPath = new HashMap<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showFeedback) {
                    progressDialog = SupportUtil.createProgressDialog(context, Util.getString(R.string.deleting_files));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                error = false;
                count = 0;
                assetIdToPath = new HashMap<>();
                assets = new HashSet<>();

                // The map is filled here, so paths for files with no matching row are known too.
                List<AssetInterface> hiddenAssets = getHiddenAssets(assetIdToPath, true);
                assets.addAll(hiddenAssets);

                ImagePipeline imagePipeline = Fresco.getImagePipeline();

                for (AssetInterface asset : assets) {
                    String path = null;
                    try {
                        count++;
                        if (!TextUtils.isEmpty(asset.getAssetId()) && assetIdToPath.containsKey(asset.getAssetId())) {
                            if (assetIdToPath.containsKey(asset.getAssetId())) {
                                path = assetIdToPath.get(asset.getAssetId()).getName();
                            }
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists() && file.isFile()) {
                                    if (path.endsWith(".bin2")) {
                                        File thumbFile = new File(getEncryptedThumbPath(asset.getAssetId() + ".bin2"));
                                        if (thumbFile.exists()) {
                                            thumbFile.delete();
                                        }
                                    }
                                    file.delete();
                                }
                            }
                        }
                        SupportUtil.deleteFromMediaDB(context, asset.getName(), asset instanceof Video);
                        if (imagePipeline != null) {
                            String thumbUri = BaseImageView.getAssetUrl(asset, BaseImageView.size.thumbnail);
                            String mediumUri = BaseImageView.getAssetUrl(asset, BaseImageView.size.medium);
                            imagePipeline.evictFromCache(Uri.parse(thumbUri));
                            imagePipeline.evictFromCache(Uri.parse(mediumUri));
                        }

                        asset.cleanDelete();
                        EventBus.getDefault().post(new HiddenAssetDeletedEvent(asset));
                        if (showFeedback) {
                            publishProgress();
                            Thread.sleep(100);
                        }

                        FileUtil.deleteRecursively(new File(getHiddenPhotosFolderPath()));
                    } catch (Exception e) {
                        error = true;
                        ExceptionHandler.sendException(e);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                // The extra emptiness check keeps the message from showing "(n/0)".
                if (showFeedback && assets != null && !assets.isEmpty()) {
                    progressDialog.setMessage(Util.getString(R.string.deleting_files) + "(" + count + "/" + assets.size() + ")");
                }
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (showFeedback && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onFilesDeleted();
                    }
                    if (showFeedback) {
                        if (error) {
                            SupportUtil.showAlertDialog(context, Util.getString(R.string.delete_files_error_message), false);
                        } else {
                            EventBus.getDefault().post(new HiddenAssetsDeletedEvent(assets));
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * The folder path already ends with "/", so the name is appended directly.
     */
    public static String getEncryptedPath(String name) {
        return getHiddenPhotosFolderPath() + name;
    }

    /**
     * Adds the user id once more as a subfolder, so thumbnails sit one level below the files that
     * getHiddenAssets lists.
     */
    public static String getEncryptedThumbPath(String name) {
        return getHiddenPhotosFolderPath() + Constants.user_id() + "/" + name;
    }

    /**
     * Lives under the public Pictures folder, with one subfolder per user id, so each user sees
     * only their own hidden files.
     */
    public static String getHiddenPhotosFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Shoto/Encrypted/" + Constants.user_id() + "/";
    }

    public static String getDecryptedPath(String name) {
        return getDecryptedFolderPath() + name;
    }

    /**
     * Unlike the hidden folder, this folder is shared by all users and sits under DCIM.
     */
    public static String getDecryptedFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Decrypted/";
    }

    /**
     * Always fills assetIdToPath from the hidden folder's non-empty files, one placeholder Photo
     * or Video per file, with its id taken from the text before the first dot, its time from the
     * file's last-modified time and its name set to the absolute path. With collectAssets true it
     * returns all hidden Photo and Video rows plus a placeholder for each file that has no such
     * row, newest first. With it false the list is empty but the map is still filled. On any
     * exception it returns an empty list, and the map may then be partly filled.
     */
    public static List<AssetInterface> getHiddenAssets(Map<String, AssetInterface> assetIdToPath, boolean collectAssets) {
        try {
            String path = getHiddenPhotosFolderPath();
            File dir = new File(path);
            Set<String> fileAssetIds = new HashSet<>();
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.isFile() && file.length() > 0) {
                            String name = file.getName();
                            // The .bin2 suffix marks a video; any other name, such as a1.bin,
                            // becomes a photo with id a1.
                            boolean video = name.endsWith(".bin2");
                            String assetId = name.substring(0, name.indexOf("."));
                            fileAssetIds.add(assetId);
                            if (video) {
                                Video v = new Video();
                                v.videoId = assetId;
                                v.startedAt = TimeUtil.getISODate(file.lastModified());
                                v.name = file.getAbsolutePath();
                                assetIdToPath.put(assetId, v);
                            } else {
                                Photo p = new Photo();
                                p.photoId = assetId;
                                p.startedAt = TimeUtil.getISODate(file.lastModified());
                                p.name = file.getAbsolutePath();
                                assetIdToPath.put(assetId, p);
                            }
                        }
                    }
                }
            }

            List<AssetInterface> assetList = new ArrayList<>();
            List<Photo> photoResults = new Select().from(Photo.class).where("Status = 'hidden'").execute();
            List<Video> videoResults = new Select().from(Video.class).where("Status = 'hidden'").execute();
            for (Photo photo : photoResults) {
                if (collectAssets) {
                    assetList.add(photo);
                    // A row whose id matches a file is taken off the file-only set, so that file
                    // is not listed twice.
                    if (fileAssetIds.contains(photo.getAssetId())) {
                        fileAssetIds.remove(photo.getAssetId());
                    }
                }
            }
            for (Video video : videoResults) {
                if (collectAssets) {
                    assetList.add(video);
                    if (fileAssetIds.contains(video.getAssetId())) {
                        fileAssetIds.remove(video.getAssetId());
                    }
                }
            }
            if (collectAssets) {
                // For files a1.bin and v2.bin2 with only a hidden Photo row for a1, the list holds
                // the a1 row and the v2 placeholder.
                for (String assetId : fileAssetIds) {
                    assetList.add(assetIdToPath.get(assetId));
                }
            }
            Collections.unmodifiableMap(assetIdToPath);
            if (collectAssets) {
                Collections.sort(assetList, new Comparator<AssetInterface>() {
                    @Override
                    public int compare(AssetInterface lhs, AssetInterface rhs) {
                        // An asset with no timestamp sorts after one that has it. ISO timestamps
                        // order correctly as strings, so comparing rhs to lhs puts the newer one
                        // first.
                        String lhsTimestamp = lhs != null ? lhs.getStartedAt() : null;
                        if (TextUtils.isEmpty(lhsTimestamp)) {
                            return 1;
                        }

                        String rhsTimestamp = rhs != null ? rhs.getStartedAt() : null;
                        if (TextUtils.isEmpty(rhsTimestamp)) {
                            return -1;
                        }

                        return rhsTimestamp.compareTo(lhsTimestamp);
                    }
                });
            }
            return assetList;
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            return new ArrayList<>();
        }
    }
}
