/*
 * Keeps an in-memory index of the device's photos and videos from MediaStore, keyed by media id,
 * and adds to it as new files appear under DCIM. onCreate creates the maps, starts a full
 * background scan and then a recursive file observer. When the observer sees a file created, the
 * file goes to the media scanner, and the scanner's callback queries just that path. Every scan
 * runs on DialogLoaderExecutor, holds isLoading while it walks the cursors, and then posts a
 * LocalPhotosProcessedEvent with the combined photo and video count. parsedFiles is shared by all
 * scans, so each id is examined at most once. Other code reads the maps through the static
 * instance and the getters.
 */
package com.brivora.shoto.receivers;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.RecursiveFileObserver;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.LocalPhotosProcessedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundLocalDiscoveryService extends Service {

   /**
    * Set by the constructor and cleared in onDestroy, so it is null whenever no service object is
    * alive.
    */
   static BackgroundLocalDiscoveryService instance;
   
   /**
    * Values are JSON objects holding "sa" (ISO date taken), "n" (file path) and "i" (media id);
    * the "other" maps take rows that Photo.isOther or Video.isOther accepts, and they are not
    * counted in posted events.
    */
   HashMap<Integer, JSONObject> photosOnPhone;
   HashMap<Integer, JSONObject> videosOnPhone;
   HashMap<Integer, JSONObject> otherPhotosOnPhone;
   HashMap<Integer, JSONObject> otherVideosOnPhone;
   /**
    * Ids already looked at, including rows later skipped for size, date or name, so a skipped row
    * is never reconsidered by a later scan.
    */
   Set<Integer> parsedFiles;
   
   /**
    * True only while a seed method is walking cursors; onStartCommand reads it to avoid posting a
    * count mid-scan.
    */
   AtomicBoolean isLoading = new AtomicBoolean(false);
   
   public BackgroundLocalDiscoveryService(){
      instance = this;
   }

   public static BackgroundLocalDiscoveryService getInstance(){
      return instance;
   }
   
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   RecursiveFileObserver observer;
   
   public void onCreate(){
      super.onCreate();
      
      photosOnPhone = new HashMap<>();
      videosOnPhone = new HashMap<>();
      otherPhotosOnPhone = new HashMap<>();
      otherVideosOnPhone = new HashMap<>();
      parsedFiles = new HashSet<>();
      setupDiscovery();
   }

   public int onStartCommand(Intent intent, int flags, int startId){
      // When idle, re-posts the current count so whoever starts the service still gets an event;
      // during a scan, the scan posts its own event when it ends.
      if(!isLoading()) {
         int size = 0;
         size += photosOnPhone != null ? photosOnPhone.size() : 0;
         size += videosOnPhone != null ? videosOnPhone.size() : 0;
         EventBus.getDefault().post(new LocalPhotosProcessedEvent(size));
      }
      return Service.START_STICKY;
   }

   public void onDestroy(){
      super.onDestroy();
      // Only clears the static reference if a newer instance has not already replaced it.
      if(instance == this) {
         instance = null;
      }
      if(observer != null) {
         observer.stopWatching();
      }
   }
   
   public boolean isLoading(){
      return isLoading.get();
   }
   
   private void setupDiscovery(){
      // The full scan is queued before the observer starts, so files created meanwhile are still
      // handled; parsedFiles stops them being recorded twice.
      loadAllLocalPhotos();
      String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
      observer = new RecursiveFileObserver(path) {
         public void onEvent(int event, final String file) {
            // Masking with ALL_EVENTS drops flag bits outside the event set, so only a plain
            // CREATE passes; files whose path contains ".thumbnail", and any file while the
            // background importer is disabled, are ignored.
            if((event & FileObserver.ALL_EVENTS) == FileObserver.CREATE) {
               if(!file.contains(".thumbnail") && !CustomApplication.getInstance().getDisableBackgroundImporter()){
                  createImage(file);
               }
            }
         }
      };
      observer.startWatching();
   }

   public void loadAllLocalPhotos(){

      // Runs seedAll off the main thread; onPostExecute adds nothing beyond the superclass.
      new VoidTask() {
         @Override
         protected Void doInBackground(Void... params) {
            seedAll();
            return null;
         }

         @Override
         protected void onPostExecute(Void result) {
            super.onPostExecute(result);
         }
      }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
   }
   
   public void loadNewLocalPhotos(final String path){
      
      // Scans only the row whose DATA column equals path.
      new VoidTask() {
         @Override
         protected Void doInBackground(Void... params) {
            seedNew(path);
            return null;
         }
         
         @Override
         protected void onPostExecute(Void result) {
            super.onPostExecute(result);
         }
      }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
   }

   public void loadDateRange(final String startDate, String endDate){

      new VoidTask() {
         @Override
         protected Void doInBackground(Void... params) {
            seedDateRange(startDate,endDate);
            return null;
         }

         @Override
         protected void onPostExecute(Void result) {
            super.onPostExecute(result);
         }
      }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
   }
   
   public void loadNewLocalPhotosFromUri(Uri uri){
      // Resolved on the calling thread before the task starts; if the lookup fails, path is null.
      final String path = getPathFromUri(uri);
      
      new VoidTask() {
         @Override
         protected Void doInBackground(Void... params) {
            seedNew(path);
            return null;
         }
         
         @Override
         protected void onPostExecute(Void result) {
            super.onPostExecute(result);
         }
      }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
   }
   
   private String getPathFromUri(Uri uri){
      Cursor cursor = null;
      String url = null;
      try {
         String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID};
         // Reads the DATA column of the first row; any failure, such as a null cursor or an empty
         // result, is reported and leaves url null.
         cursor = CustomApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
         cursor.moveToFirst();
         url = cursor.getString(column_index);
         
      } catch (Exception e) {
         ExceptionHandler.sendException(e);
      } finally {
         if(cursor != null)cursor.close();
      }

      return url;
   }
   
   private void createImage(final String path){
      try{
         // Scanning first gives the file a MediaStore row; only then can the path query in seedNew
         // find it.
         MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
               loadNewLocalPhotos(path);
            }
         });

      } catch(Exception e){
         ExceptionHandler.sendException(e);
      }
   }
   
   protected Cursor createPhotoCursor(String where, String[] whereArgs){
      Cursor cursor = null;
      String[] selectFields = {MediaStore.Images.Media._ID,
                          MediaStore.Images.Media.DATE_TAKEN,
                          MediaStore.Images.Media.DATA,
                          MediaStore.Images.Media.SIZE};
      
      Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

      // Returns null without querying when storage permissions are missing; the iterate methods
      // treat null as nothing to do.
      if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
         // Rows come oldest-first by DATE_TAKEN; seedAll passes an empty selection to take every
         // row.
         cursor = CustomApplication.getContext().getContentResolver().query(uri, selectFields, where, whereArgs, MediaStore.Images.Media.DATE_TAKEN+" ASC");
      }
      
      return cursor;
   }
   
   protected Cursor createVideoCursor(String where, String[] whereArgs){
      Cursor cursor = null;
      String[] selectFields = {MediaStore.Video.Media._ID,
              MediaStore.Video.Media.DATE_TAKEN,
              MediaStore.Video.Media.DATA,
              MediaStore.Video.Media.SIZE};

      Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

      if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsStorage())) {
         cursor = CustomApplication.getContext().getContentResolver().query(uri, selectFields, where, whereArgs, MediaStore.Video.Media.DATE_TAKEN+" ASC");
      }
      return cursor;
   }

   protected void iteratePhotoCursor(Cursor cursor){

      // Every non-null cursor is closed, whether it is empty, iterated fully, or left by an
      // exception.
      if(cursor != null && cursor.getCount() > 0){
         try {
            if(cursor.moveToFirst()) {
               int idIdx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
               int dateIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
               int urlIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
               int sizeIdx = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

               do {
                  try {
                     int id = cursor.getInt(idIdx);
                     // add returns false for an id already seen, so rows found by earlier scans
                     // are skipped before any other work.
                     if(parsedFiles.add(id)) {
                        JSONObject attributes = new JSONObject();
                        String url = cursor.getString(urlIdx);
                        // Integer division makes the real cutoff 11 KiB: 11263 bytes gives 10 and
                        // is skipped, 11264 gives 11 and is kept.
                        long size = cursor.getLong(sizeIdx);

                        // Skip photos of 10 KB or less
                        if (size / 1024 > 10) {
                           long time = cursor.getLong(dateIdx);

                           // A zero DATE_TAKEN falls back to the date read from the file; if that
                           // also yields 0 or throws, the row is dropped.
                           if (time == 0) {
                              try {
                                 time = FileUtil.getDateTaken(url);
                              } catch (IOException e) {
                                 ExceptionHandler.sendException(e);
                              }
                           }

                           if (time != 0) {
                              attributes.put("sa", TimeUtil.getISODate(time));
                              attributes.put("n", url);
                              attributes.put("i", id);

                              // Names rejected by Photo.validName go into neither map.
                              if (Photo.validName(url)) {
                                 if (Photo.isOther(url))
                                    otherPhotosOnPhone.put(id, attributes);
                                 else
                                    photosOnPhone.put(id, attributes);
                              }
                           }
                        }
                     }
                  } catch(JSONException e){
                     // A JSON failure drops only the current row and the loop goes on.
                     ExceptionHandler.sendException(e);
                  }
               } while (cursor.moveToNext());
            }
         } finally {
            cursor.close();
         }
      } else if(cursor != null){
         cursor.close();
      }
   }

   protected void iterateVideoCursor(Cursor cursor){

      if(cursor != null && cursor.getCount() > 0){
         try {
            // Same flow as iteratePhotoCursor, but with video maps, Video name checks and a higher
            // size cutoff.
            if(cursor.moveToFirst()) {
               int idIdx = cursor.getColumnIndex(MediaStore.Video.Media._ID);
               int dateIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
               int urlIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
               int sizeIdx = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

               do {
                  try {
                     int id = cursor.getInt(idIdx);
                     if(parsedFiles.add(id)) {
                        JSONObject attributes = new JSONObject();
                        String url = cursor.getString(urlIdx);
                        // Cutoff by integer division: 103423 bytes gives 100 and is skipped,
                        // 103424 gives 101 and is kept.
                        long size = cursor.getLong(sizeIdx);

                        // Skip videos of 100 KB or less
                        if (size / 1024 > 100) {
                           long time = cursor.getLong(dateIdx);

                           if (time == 0) {
                              try {
                                 time = FileUtil.getDateTaken(url);
                              } catch (IOException e) {
                                 ExceptionHandler.sendException(e);
                              }
                           }

                           if (time != 0) {
                              attributes.put("sa", TimeUtil.getISODate(time));
                              attributes.put("n", url);
                              attributes.put("i", id);

                              if (Video.validName(url)) {
                                 if (Video.isOther(url))
                                    otherVideosOnPhone.put(id, attributes);
                                 else
                                    videosOnPhone.put(id, attributes);
                              }
                           }
                        }
                     }
                  } catch(JSONException e){
                     ExceptionHandler.sendException(e);
                  }
               } while (cursor.moveToNext());
            }
         } finally {
            cursor.close();
         }
      } else if(cursor != null){
         cursor.close();
      }
   }
   
   public void seedAll(){

      try {
         // Photos are scanned, then videos, and the flag is cleared before posting.
         isLoading.set(true);

         iteratePhotoCursor(createPhotoCursor("", null));
         iterateVideoCursor(createVideoCursor("", null));

         isLoading.set(false);

         int size = 0;
         size += photosOnPhone != null ? photosOnPhone.size() : 0;
         size += videosOnPhone != null ? videosOnPhone.size() : 0;
         // The count is the total held in the regular maps, not just rows added by this scan; on
         // an exception the flag is cleared, the error reported and no event posted.
         EventBus.getDefault().post(new LocalPhotosProcessedEvent(size));

      } catch (Exception e){
         isLoading.set(false);
         ExceptionHandler.sendException(e);
      }
   }
   
   
   public void seedNew(String path) {

      try {
         isLoading.set(true);
         // Exact path match, so at most the rows for that one file are considered.
         iteratePhotoCursor(createPhotoCursor(MediaStore.Images.Media.DATA + " = ?", new String[]{path}));
         iterateVideoCursor(createVideoCursor(MediaStore.Images.Media.DATA + " = ?", new String[]{path}));
         isLoading.set(false);

         int size = 0;
         size += photosOnPhone != null ? photosOnPhone.size() : 0;
         size += videosOnPhone != null ? videosOnPhone.size() : 0;
         EventBus.getDefault().post(new LocalPhotosProcessedEvent(size));

      } catch (Exception e){
         isLoading.set(false);
         ExceptionHandler.sendException(e);
      }
   }

   
   public void seedDateRange(String startDate, String endDate){
      try {
         // With an empty startDate nothing is scanned and no event is posted.
         if(!TextUtils.isEmpty(startDate)){
            isLoading.set(true);
            // Both ISO dates become longs and bound DATE_TAKEN inclusively; they are passed as
            // string selection args.
            long startTime = TimeUtil.longFromISODate(startDate);
            long endTime = TimeUtil.longFromISODate(endDate);
            iteratePhotoCursor(createPhotoCursor(MediaStore.Images.Media.DATE_TAKEN+" >= ? AND "+MediaStore.Images.Media.DATE_TAKEN+" <= ?", new String[]{""+startTime+"",""+endTime+""}));
            iterateVideoCursor(createVideoCursor(MediaStore.Images.Media.DATE_TAKEN+" >= ? AND "+MediaStore.Images.Media.DATE_TAKEN+" <= ?", new String[]{""+startTime+"",""+endTime+""}));
            isLoading.set(false);

            int size = 0;
            size += photosOnPhone != null ? photosOnPhone.size() : 0;
            size += videosOnPhone != null ? videosOnPhone.size() : 0;
            EventBus.getDefault().post(new LocalPhotosProcessedEvent(size));
         }
      } catch (Exception e){
         isLoading.set(false);
         ExceptionHandler.sendException(e);
      }
   }

   
   /**
    * Returns the live map rather than a copy, and scans on the executor thread add to it.
    */
   public Map<Integer, JSONObject> getPhotosOnPhone() {
      return photosOnPhone;
   }

   public Map<Integer, JSONObject> getVideosOnPhone() {
      return videosOnPhone;
   }

   public Map<Integer, JSONObject> getOtherPhotosOnPhone() {
      return otherPhotosOnPhone;
   }

   public Map<Integer, JSONObject> getOtherVideosOnPhone() {
      return otherVideosOnPhone;
   }
}
