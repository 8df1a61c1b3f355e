/*
 * Detects faces in the current user's local photos that have no face count yet, working in
 * batches. Each face crop is saved as a JPEG in the photo's resized folder, the face boxes go to
 * the server, and the returned Face records are stored. run() calls seed(), which takes up to
 * BATCH_SIZE photos from getQuery(), loads each bitmap, detects faces, rescales the boxes to the
 * medium rendition and hands them to dumpFaces(). Every photo leaves seed() with a face count,
 * zero when none was recorded, and that count is also sent to the server. When both face
 * preference flags are on, run() then either schedules another pass while matching photos remain,
 * or cancels the pending alarm and posts completion events.
 */
package com.brivora.shoto.threads.workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.data.FaceBitmapData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FacesAlbumFoundEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoProcessingCompleteEvent;
import com.brivora.shoto.lib.eventbus.events.StopAlbumMatchLoaderEvent;
import com.brivora.shoto.lib.facedetection.FaceDetectorWrapper;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ExifUtil;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.providers.SharedPreferenceAPI.SharedPreferenceAPIClient;
import com.brivora.shoto.receivers.PhotoOperationsService;
import com.brivora.shoto.receivers.PhotoOperationsServiceAlarmReceiver;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceDetectorWorker extends BatchWorker {
    /**
     * Reads the two preference flags that processFaces() requires to be on.
     */
    private SharedPreferenceAPIClient apiClient;

    /**
     * Caps how many photos one seed() pass takes from getQuery().
     */
    private static int BATCH_SIZE = 100;
    /**
     * Passed as is to Util.startPhotoService when photos still need processing after a pass.
     */
    private static int DELAY = 10000;

    FaceDetectorWrapper faceDetector = null;
    /**
     * JPEG quality used when compressing each face crop in dumpFaces().
     */
    int quality = 90;

    List<Photo> photos = new ArrayList<>(); // keep track of processed photos
    /**
     * Face crops written to disk, keyed by asset id. The map is cleared at the start of seed() and
     * after a successful server reply. If a post fails, its faces stay here and are sent again
     * with the next photo's batch in the same pass.
     */
    HashArrayList<String, FaceBitmapData> savedFaces = new HashArrayList<>(); // keep track of faces saved to disk

    public FaceDetectorWorker() {
        apiClient = new SharedPreferenceAPIClient(CustomApplication.getContext(), "com.brivora.shoto");
    }

    // size of the ~1 megapixel medium rendition, as (width, height)
    public static Pair<Integer, Integer> getMediumSize(String filePath) {
        // Returns (width, height) with an area of about one million pixels and the same aspect
        // ratio and orientation as the file. For 4000x3000, r = 0.75 and side = 1154.7, so a =
        // 1155 and b = 867. Because the image is landscape the values swap, and (1155, 867) is
        // returned. A square image gives (1000, 1000).
        Point d = Util.getPhotoDimensions(filePath);
        float r = (float) d.y/d.x; //aspect ratio
        if (r > (float) d.x/d.y) r = (float) d.x/d.y;
        double side = Math.sqrt(1000000.0/r);
        int a = (int) Math.ceil(side);
        int b = (int) Math.ceil(side*r);
        if (d.x >= d.y) {
            int x = a;
            a = b;
            b = x;
        }
        return new Pair<Integer, Integer>(b, a);
    }

    private Context getContext() {
        Context context = CustomApplication.getContext();
        // Falls back to the service instance when the application context is not available.
        if (context == null) context = PhotoOperationsService.getInstance();
        return context;
    }

    private boolean processFaces() {
        // Both settings default to false, so face processing stays off until both are set to true.
        return apiClient.getBoolean("GroupFacesSetting", false) && apiClient.getBoolean("SuggestNamesSetting", false);
    }

    @Override
    public void seed() {
        // Clears the previous pass's state and builds a fresh detector, because run() releases the
        // old one after every pass.
        photos.clear();
        savedFaces.clear();
        faceDetector = new FaceDetectorWrapper(getContext());

        LogUtil.controlledLog("FaceDetectorWorker", "========= Started =========");

        if (faceDetector != null && faceDetector.isOperational()) {
            // Takes the newest matching photos first, because getQuery() orders by StartedAt
            // descending.
            photos = getQuery().limit(BATCH_SIZE).execute();

            LogUtil.controlledLog("FaceDetectorWorker", "photos to process : " + photos.size());

            // Collects the album ids of photos where faces were found. Only the first photo in
            // each album raises faceSuggestionRequired.
            SetNotifier<String> setNotifier = new SetNotifier<>(); // album id set to be notified of new faces
            boolean faceSuggestionRequired = false;

            for(Photo photo : photos) {
                try {
                    // ignore collages, we should never set collages to -1, have a count of 0 instead
                    if (photo.mediaType(States.mediaType.collage)) {
                        photo.setFaceCount(0);
                        sendFaceCount(0, photo.photoId);
                        continue;
                    }

                    // check if face grouping and suggestion are turned on
                    if (!this.processFaces()) {
                        LogUtil.controlledLog("FaceDetectorWorker", "Not Allowed");
                        break;
                    }

                    // Because attempts starts at 1, --attempts reaches 0 on the first failed load.
                    // Each photo is therefore loaded at most once, and the initial value would
                    // have to be raised to allow retries.
                    boolean attemptExists = true;
                    int attempts = 1;

                    while (attemptExists) {
                        Bitmap bitmap = loadFullScreenBitmap(photo);
                        if (bitmap != null && !bitmap.isRecycled()) {

                            LogUtil.controlledLog("FaceDetectorWorker", "Processing photo id : " + photo.photoId + ", face count : " + photo.faceCount);

                            // detect faces
                            List<FaceBitmapData> faceBitmapList = this.faceDetector.getFaceBitmaps(bitmap, "" + photo.getLocalId());

                            int faceCount = faceBitmapList.size();

                            LogUtil.controlledLog("FaceDetectorWorker", "Detected faces : " + faceCount);

                            // Detection ran on the rotated, full-size bitmap, so
                            // interpolateCoordinates() rescales the boxes to the medium
                            // rendition's size before dumpFaces() saves and posts them.
                            if (faceCount > 0) {

                                if (!setNotifier.contains(photo.albumId)) {
                                    faceSuggestionRequired = true;
                                    setNotifier.add(photo.albumId);
                                }

                                // fix coordinates since faces are detected on full screen images
                                interpolateCoordinates(BaseImageView.getAssetUrl(photo, BaseImageView.size.medium), faceBitmapList, bitmap.getWidth(), bitmap.getHeight());

                                // start saving face image bitmaps
                                dumpFaces(photo, faceBitmapList);

                            }

                            // don't leak memory
                            bitmap.recycle();

                            // This runs only after a usable bitmap was processed. A failed load
                            // leaves the loop through the else branch instead.
                            attemptExists = false;

                        } else {
                            // try again, if attempt exists
                            attemptExists = --attempts > 0;
                        }
                    }

                    // no face count recorded for this photo, mark it as processed with 0 faces
                    if (photo.faceCount == null || photo.faceCount == -1) {
                        // dumpFaces() sets the count only after a successful server reply, so this
                        // fallback covers three cases: no faces found, a failed load, or a failed
                        // post. Any of these writes 0 and removes the photo from getQuery().
                        photo.setFaceCount(0);
                        sendFaceCount(0, photo.photoId);
                    }

                } catch(Exception e) {

                    // don't just swallow this, record it
                    LogUtil.controlledLog("FaceDetectorWorker", "got Exception in FaceDetectorWorker "+ e.getMessage());

                    // fast-forward faceCount
                    if (photo.faceCount == null || photo.faceCount == -1) {
                        // Any exception also writes a count of 0 so the photo is not picked up
                        // again forever, then the loop moves on to the next photo.
                        photo.setFaceCount(0);
                        sendFaceCount(0, photo.photoId);
                    }

                    ExceptionHandler.sendException(e);
                }
            }

            // send new faces found to refresh album overview
            if(faceSuggestionRequired) {
                // Posted at most once per pass, however many albums gained faces.
                EventBus.getDefault().post(new FacesAlbumFoundEvent());
            }

        } else {
            // The upload task below is still queued when the detector is unavailable.
            LogUtil.controlledLog("FaceDetectorWorker", "faceDetector not initialized");
        }

        // dump detected faces to server
        sendDetailsUp();

        LogUtil.controlledLog("FaceDetectorWorker", "========= Ending =========");
    }

    @Override
    public void run(){
        try {
            // Detect faces
            seed();

            // check for query one more and destroy, we can't keep the thing running
            if (faceDetector != null && faceDetector.isOperational()) {
                // Releases the detector only when it is operational, and after seed() has finished
                // using it.
                faceDetector.release();
            }

            // verify if we should create a new task

            if(this.processFaces()) {

                // exists() is true while photos still match getQuery(), so the true branch below
                // schedules another pass.
                boolean isQueueEmpty = getQuery().exists();

                LogUtil.controlledLog("FaceDetectorWorker", "========= START AGAIN ========= " + isQueueEmpty);

                // should we start over again?
                if(isQueueEmpty) {

                    Util.startPhotoService(DELAY, true);

                } else {

                    // FLAG_NO_CREATE makes getBroadcast return null when no matching alarm intent
                    // is pending, so cancel runs only when one exists. The request code must match
                    // the one used when the alarm was set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent intent = new Intent(getContext(), PhotoOperationsServiceAlarmReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 123456789, intent, PendingIntent.FLAG_NO_CREATE);
                        if (pendingIntent != null) {
                            LogUtil.controlledLog("FaceDetector", "Stop the alarm!");
                            ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                        }
                    }

                    // Processing is finished for now, so the completion and stop-loader events are
                    // posted, each with 1.
                    EventBus.getDefault().post(new PhotoProcessingCompleteEvent(1));
                    EventBus.getDefault().post(new StopAlbumMatchLoaderEvent(1));
                }
            }
        } catch (Exception e){
            ExceptionHandler.sendException(e);
        }
    }

    protected void dumpFaces(AssetInterface photo, List<FaceBitmapData> faces) {
        // A null photo is ignored, so nothing is saved or posted.
        if(photo == null) return;
        try {
            // The crops go into a faces subfolder of the photo's resized folder, named by each
            // face's local id. That folder is created here when it does not exist.
            String folderBase = FileUtil.getResizedBasePath(photo) + "/faces/";

            // create faces folder if we need to
            File metaFolder = new File(folderBase);
            if (!metaFolder.exists()) {
                metaFolder.mkdirs();
            }

            // Save faces as photo files
            for (FaceBitmapData face : faces) {
                String faceFileName = folderBase + face.getLocalId();
                Bitmap faceBitmap = face.getBitmap();

                // A face without a bitmap is neither saved nor recorded in savedFaces, so it is
                // never sent to the server.
                if(faceBitmap == null) {
                    continue;
                }

                // Cache the image in the file system
                FileBarrier.checkWriting(faceFileName);
                FileBarrier.setWriting(faceFileName);

                try {
                    FileOutputStream fos = new FileOutputStream(faceFileName);
                    try {
                        faceBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    FileBarrier.finishedWriting(faceFileName);
                }

                // face crops come from an already rotated bitmap, so they are stored upright
                setOrientation(faceFileName, ExifInterface.ORIENTATION_NORMAL + "");

                // mark face bitmap successfully saved to disk
                savedFaces.put(photo.getAssetId(), face);

                // Recycle the bitmap
                faceBitmap.recycle();
            }

            // dump detected faces to server
            RequestParams params = new RequestParams();
            // The batch includes every face in savedFaces, not just this photo's faces, so crops
            // left over from an earlier failed post are sent again.
            JSONArray facesJSON = new JSONArray();

            for(String photoId : savedFaces.keySet()) {

                for(FaceBitmapData face : savedFaces.get(photoId)) {

                    JSONObject objectJSON = new JSONObject();
                    objectJSON.put("photo_id", photoId);
                    // The coordinates are stored as a JSON string, such as "[x,y,w,h]", and are
                    // parsed back into an array here.
                    objectJSON.put("coordinates", new JSONArray(face.getCoord()));
                    objectJSON.put("local_id", face.getLocalId());

                    facesJSON.put(objectJSON);

                }
            }
            params.put("batch", facesJSON);

            SyncAPI syncAPI = SyncAPI.getInstance();
            // The read timeout is set to 0 for this batch post only and reset straight after it.
            SyncAPI.setReadTimeOut(0);
            String response = syncAPI.post(new Request(SyncAPI.getUserUrlV2("/faces/batch"), "v2/faces/batch"), params);
            SyncAPI.resetReadTimeOut();

            List faceModels = new ArrayList<>();
            // Counts only the returned faces that belong to this photo. Faces resent for other
            // photos are still saved, but do not change this count.
            int photoFaceCount = 0;

            // create or update uploaded faces
            if (syncAPI.getSuccess()) {
                // safeJsonArray is used so that a reply that is not a JSON array is handled by
                // that utility rather than by a direct parse here.
                JSONArray facesModelsJSON = JsonUtil.safeJsonArray(response);
                for(int i = 0; i < facesModelsJSON.length(); i++) {
                    JSONObject faceJSON = facesModelsJSON.getJSONObject(i);
                    Map<String, Object> faceHash = JsonUtil.toHashGeneric(faceJSON);

                    String photoId = (String) faceHash.get("photo_id");
                    if (TextUtils.equals(photo.getAssetId(), photoId)) {
                        photoFaceCount++;
                    }

                    // For faces tied to a photo, name points to the local crop file built from the
                    // photo id and the current user. Source marks the face as coming from a photo.
                    if(!TextUtils.isEmpty(photoId)) {
                        String userId = Constants.user_id();
                        String folderBasePath = FileUtil.getResizedBasePath(photoId, userId) + "/faces/";
                        String faceImageId = (String) faceHash.get("local_id");

                        if(!TextUtils.isEmpty(faceImageId)) {
                            faceHash.put("name", folderBasePath + faceImageId);
                        }

                        faceHash.put("source", States.faceSources.photo.value());
                    }
                    // Records are matched by local_id, so resending a face updates its existing
                    // record instead of creating a second one.
                    faceModels.add(Face.updateOrCreateByLocalId(JsonUtil.safeJsonString(faceJSON, "local_id"), faceHash));
                }

                LogUtil.controlledLog("FaceDetectorWorker", "Added faces : " + faceModels.size());

                ((Photo) photo).setFaceCount(photoFaceCount);

                // Cleared only on success, so crops from a failed post stay queued for the next
                // call.
                savedFaces.clear();

                // upload or download faces appropriately
                UploadFacesWorker uploadFacesWorker = new UploadFacesWorker();
                // The stored Face models go to UploadFacesWorker, which handles their upload or
                // download.
                uploadFacesWorker.uploadFaces(faceModels);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * maxX and maxY are the size of the bitmap the faces were found in. Each box's two corners are
     * mapped into the medium size, and the width and height are rebuilt from them. For example,
     * with a 2000-pixel-wide bitmap and a medium width of 1155, x = 400 becomes 231.
     */
    protected void interpolateCoordinates(String photoPath, List<FaceBitmapData> faces, int maxX, int maxY) {
        try {
            Pair<Integer, Integer> largeSize = getMediumSize(photoPath);
            for(FaceBitmapData face : faces) {
                JSONArray coord = new JSONArray(face.getCoord());
                float x = coord.getInt(0);
                float y = coord.getInt(1);
                float w = coord.getInt(2);
                float h = coord.getInt(3);
                float A = convertValue(x, 0, maxX, 0, largeSize.first);
                float B = convertValue(y, 0, maxY, 0, largeSize.second);
                float C = convertValue(x + w, 0, maxX, 0, largeSize.first);
                float D = convertValue(y + h, 0, maxY, 0, largeSize.second);
                JSONArray resizedCoord = new JSONArray();
                resizedCoord.put((int) A); resizedCoord.put((int) B); resizedCoord.put((int) (C - A)); resizedCoord.put((int) (D - B));
                face.setCoord(resizedCoord.toString());
            }
        } catch (Exception e) {
            // An exception stops the loop, so faces already converted keep their new coordinates
            // and the rest keep the old ones.
            ExceptionHandler.sendException(e);
        }
    }

    protected void sendDetailsUp() {
        try {
            // Queues an UploadFacesWorker once per seed() pass, whatever the pass found.
            UploadQueue.getInstance().enqueueTask(new UploadFacesWorker());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    private float convertValue(float value, float min, float max, float newMin, float newMax){
        // Every call here passes min = 0, so the result is value / max * newMax + newMin, which is
        // a linear rescale from [0, max] to the new range.
        return (value - min) / max * newMax + newMin;
    }

    private void setOrientation(String faceFileName, String s) throws Exception {
        // Rewrites the EXIF orientation tag in the saved JPEG file.
        ExifInterface exif = new ExifInterface(faceFileName);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, s);
        exif.saveAttributes();
    }

    protected From getQuery() {
        // Selects the current user's active, non-GIF photos that have a file name and no face
        // count, or a count of -1. A From is returned so callers can add limit() or exists().
        return new Select()
                .from(Photo.class)
                .where("UserId = ? AND MediaType != ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount IS NULL OR FaceCount = -1) AND Status == 'active'",
                        Constants.user_id(),
                        States.mediaType.gif.value())
                .orderBy("StartedAt DESC");
    }

    protected Bitmap loadFullScreenBitmap(AssetInterface photo) {
        Bitmap bitmap = null;
        try {
            // decodeFile is called without sampling options, so the whole file is decoded at full
            // resolution before rotateBitmap applies the EXIF rotation. Any exception is reported,
            // and the bitmap at that point, possibly null, is returned.
            bitmap = BitmapFactory.decodeFile(photo.getName());
            bitmap = ExifUtil.rotateBitmap(photo.getName(), bitmap);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return bitmap;
    }

    public void sendFaceCount(int count, String photoId) {
        try {
            SyncAPI syncAPI = SyncAPI.getInstance();

            RequestParams params = new RequestParams();
            JSONArray modelsParam = new JSONArray();

            // The bulk update takes a data array. Here it holds one entry that targets a single
            // photo with its face count.
            JSONObject modelParam = new JSONObject();

            // add targetType to params
            modelParam.put("targetType", States.targetType.photo.value());

            // add targetId to params
            modelParam.put("targetId", photoId);

            // add face_count to params
            modelParam.put("face_count", count);

            modelsParam.put(modelParam);

            // add data to main params
            params.put("data", modelsParam);

            // Do bulk update
            syncAPI.put(new Request(SyncAPI.getUserUrlV2("/bulk_updates/model_update")), params);

            // reload in-memory version
            Photo.searchById(photoId).setFaceCount(count);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }
}
