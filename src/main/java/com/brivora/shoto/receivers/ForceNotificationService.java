/*
 * Shows a local notification for a Notification model and shows it again once after it is swiped
 * away. onStartCommand reads the extras and, while shown_count is below 2, either builds the
 * notification now when show_notification is set or sets an RTC alarm ten minutes ahead that
 * restarts this service with show_notification true. Each built notification carries a delete
 * intent that restarts the service with shown_count + 1 and no show_notification flag. So
 * dismissing a notification shown with count 0 schedules one delayed repeat, and dismissing that
 * repeat (count 2) ends the cycle. Notifications whose model has photos show up to two asset
 * images side by side in a big-picture style. The service stays registered with EventBus from
 * onCreate to onDestroy.
 */
package com.brivora.shoto.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.ImageSize;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.notifications.ShotoNotificationOpenedHandler;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.workers.ImageResizeWorker;
import com.brivora.shoto.views.images.BaseImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ForceNotificationService extends Service {

   public IBinder onBind(Intent intent){
      return null;
   }

   public void onCreate(){
      super.onCreate();
      EventBus.getDefault().register(this);
   }

   public int onStartCommand(Intent intent, int flags, int startId){

      // Registration happens once per service instance, in onCreate.

      if(intent != null && intent.getExtras() != null){
         // Missing extras default to heads_up true, shown_count 1 and show_notification false.
         Bundle bundle = intent.getExtras();
         boolean persistent = bundle.getBoolean("persistent", false);
         boolean silent = bundle.getBoolean("silent", false);
         boolean heads_up = bundle.getBoolean("heads_up", true);
         int shown_count = bundle.getInt("shown_count", 1);
         String notification_id = bundle.getString("notification_id", "");
         String alert = bundle.getString("alert", "");
         boolean show_notification = bundle.getBoolean("show_notification", false);

         LogUtil.controlledLog("ZEUS", "got notification id : "+notification_id);

         // Counts of 2 or more are ignored, which ends the repeat cycle.
         if(shown_count < 2){
            if(show_notification){
               onNotificationProcessing(notification_id, alert, shown_count, persistent, heads_up, silent);

            } else {
               AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
               Calendar calendar = Calendar.getInstance();
               // 600000 ms is ten minutes; RTC does not wake a sleeping device, so the alarm may
               // fire later.
               calendar.add(Calendar.MILLISECOND, 600000);
               long startTime = calendar.getTimeInMillis();
               Intent alarmIntent = new Intent(CustomApplication.getContext(), ForceNotificationService.class);

               alarmIntent.putExtra("shown_count", shown_count);
               alarmIntent.putExtra("notification_id", notification_id);
               alarmIntent.putExtra("alert", alert);
               alarmIntent.putExtra("persistent", persistent);
               alarmIntent.putExtra("heads_up", heads_up);
               alarmIntent.putExtra("silent", silent);
               alarmIntent.putExtra("show_notification", true);
               alarmIntent.setAction("" + Math.random()); // unique action so each swipe gets its own alarm and extras

               // Request code 1 with flags 0; the random action set above keeps each PendingIntent
               // distinct.
               PendingIntent alarmPendingIntent = PendingIntent.getService(this, 1, alarmIntent, 0);
               alarmManager.set(AlarmManager.RTC, startTime, alarmPendingIntent);
            }
         }
      }


      return Service.START_STICKY;
   }

   public void onDestroy(){
      // Balances the register call in onCreate.
      EventBus.getDefault().unregister(this);
      super.onDestroy();
   }

   // TODO move to separate class?
   protected boolean onNotificationProcessing(String notification_id, String alert, int shown_count, boolean persistent, boolean heads_up, boolean silent){

      // Nothing is shown until onboarding is past its initial stage; the method returns true on
      // every path.
      if (PreferencesUtil.getOnboardingState() <= States.onboardingStage.initial.value()) {
         return true;
      }

      try {
         // The "co" payload exists only when the model is found; otherwise the open intent gets
         // null data.
         Notification notification = Notification.searchById(notification_id);
         // the notification's code lets the tap open its target
         JSONObject data = notification != null ? new JSONObject().put("co", notification.code) : null;
         android.app.Notification notif;
         boolean ends_service = true;

         if(notification != null){
            // A photo notification is posted inside this branch, and ends_service is cleared so
            // the shared post below does not run as well.
            NotificationUtil.validateNotification(notification);

            if(notification.hasPhotos()){
               notif = createPhotoNotification(notification, alert, shown_count, persistent, heads_up, silent);

               if (notif != null) {

                  Intent intent = ShotoNotificationOpenedHandler.getIntent(alert, data);
                  notif.contentIntent = PendingIntent.getActivity(CustomApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                  NotificationManager notificationManager = (NotificationManager) CustomApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                  // Every notification uses id 0, so a new one replaces whatever this service
                  // showed before.
                  notificationManager.notify(0, notif);
               }

               ends_service = false;
            } else {
               //create the notification
               notif = createNotification(notification.notificationId, alert, shown_count, persistent, heads_up, silent);
            }

         } else {
            //create the notification
            notif = createNotification(notification_id, alert, shown_count, persistent, heads_up, silent);
         }

         // Handles the text-only cases: a model without photos, or no model for the id.
         if(ends_service){
            if(notif != null){

               Intent intent = ShotoNotificationOpenedHandler.getIntent(alert, data);
               notif.contentIntent = PendingIntent.getActivity(CustomApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
               NotificationManager notificationManager = (NotificationManager) CustomApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
               notificationManager.notify(0, notif);
            }
         }
      } catch (Exception e){
         ExceptionHandler.sendException(e);
      }

      return true;
   }

   private android.app.Notification createPhotoNotification(final Notification model, String alert, int shown_count, boolean persistent, boolean heads_up, boolean silent){
      final Context context = CustomApplication.getContext();
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

      // heads_up takes precedence over silent when choosing the priority.
      if (heads_up)
         builder.setPriority(NotificationCompat.PRIORITY_MAX);
      else if (silent)
         builder.setPriority(NotificationCompat.PRIORITY_LOW);
      else
         builder.setPriority(NotificationCompat.PRIORITY_HIGH);

      // A persistent notification is ongoing and not auto-cancelled; a normal one goes away when
      // tapped.
      builder.setOngoing(persistent);
      builder.setAutoCancel(persistent == false);

      if (!silent)
         builder.setVibrate(new long[]{1000});
      else
         builder.setSound(null);

      builder.setContentTitle(Util.getAppName());
      builder.setContentText(alert);
      builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
      builder.setSmallIcon(R.drawable.launcher);

      // From Lollipop on, the launcher icon set above is replaced by the notification icon plus an
      // accent colour.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         builder.setSmallIcon(R.drawable.notification_icon);
         builder.setColor(Util.getColor(R.color.app_blue));
      }

      // Dismissing this notification restarts the service with the next shown_count.
      builder.setDeleteIntent(getDeleteIntent(context, model.notificationId, shown_count, alert, persistent, heads_up, silent));

      List<AssetInterface> assets = model.getAssets();

      if (assets != null && !assets.isEmpty()) {

         List<Bitmap> bitmaps = new ArrayList<Bitmap>();
         // Assets are sorted in place by start time, so the earliest ones become the pictures.
         Collections.sort(assets, new Comparator<AssetInterface>() {
            public int compare(AssetInterface a, AssetInterface b) {
               return a.getStartedAt().compareTo(b.getStartedAt());
            }
         });

         // At most two images are used; one asset gives one full-width image.
         final int num_photos = Math.min(2, assets.size());
         final int spacing = Util.dpToPx(5);
         // Example: a 1080 px screen with two photos and 10 px spacing gives 530 x 540 per image.
         Point dimens = getImageDimension(num_photos, spacing);
         ImageSize image_size = new ImageSize(dimens.x, dimens.y);

         for (int i = 0; i < num_photos; i++) {
            AssetInterface asset = assets.get(i);
            // The user's own assets use the medium image, others the thumbnail; videos always use
            // the thumbnail.
            com.brivora.shoto.views.images.BaseImageView.size size = asset.isUsers() ? BaseImageView.size.medium : BaseImageView.size.thumbnail;
            if(asset instanceof Video){
               // Always thumbnail for Videos
               size = BaseImageView.size.thumbnail;
            }

            String url = asset.getUrl(size);
            Bitmap bmp = ImageResizeWorker.getBitmap(CustomApplication.getContext(), url, image_size.getWidth(), image_size.getHeight());
            // Images that fail to load or are recycled are left out, so bitmaps can hold fewer
            // than num_photos.
            if (bmp != null && !bmp.isRecycled()) {
               bitmaps.add(FileUtil.createScaledBitmap(bmp, dimens.x, dimens.y, FileUtil.ScalingLogic.CROP));
            }
         }

         NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
         style.setSummaryText(alert);

         if (bitmaps.size() == 1) {
            style.bigPicture(bitmaps.get(0));

         } else if (bitmaps.size() > 1) {
            // Place the images side by side in one bitmap
            Bitmap composite = Bitmap.createBitmap(dimens.x * num_photos + (num_photos - 1) * spacing, dimens.y, Bitmap.Config.ARGB_8888);
            // Canvas width is num_photos widths plus the gaps, e.g. 530*2 + 10 = 1070 px.
            Canvas canvas = new Canvas(composite);
            Paint config = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Reached only with more than one bitmap, which with at most two means exactly
            // num_photos; x is 0 for the first image and 530 + 10 = 540 for the second.
            for (int i = 0; i < num_photos; i++) {
               Bitmap bmp = bitmaps.get(i);
               int x = dimens.x * i;
               if (i != 0) {
                  x += spacing;
               }
               canvas.drawBitmap(bmp, x, 0, config);
            }

            style.bigPicture(composite);
         }

         // With no loaded images the notification stays text-only.
         if (!bitmaps.isEmpty())
            builder.setStyle(style);
      }

      return builder.build();
   }

   /**
    * Same settings as createPhotoNotification without the picture style; it takes the raw id, so
    * it works when no model was found.
    */
   private android.app.Notification createNotification(String notification_id, String alert, int shown_count, boolean persistent, boolean heads_up, boolean silent){
      final Context context = CustomApplication.getContext();
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

      if (heads_up)
         builder.setPriority(NotificationCompat.PRIORITY_MAX);
      else if (silent)
         builder.setPriority(NotificationCompat.PRIORITY_LOW);
      else
         builder.setPriority(NotificationCompat.PRIORITY_HIGH);

      builder.setOngoing(persistent);
      builder.setAutoCancel(persistent == false);

      if(silent == false){
         builder.setVibrate(new long[]{1000});

      } else {
         builder.setSound(null);
      }

      builder.setContentTitle(Util.getAppName());
      builder.setContentText(alert);
      builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
      builder.setSmallIcon(R.drawable.launcher);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
         builder.setSmallIcon(R.drawable.notification_icon);
         builder.setColor(Util.getColor(R.color.app_blue));
      }

      builder.setDeleteIntent(getDeleteIntent(context, notification_id, shown_count, alert, persistent, heads_up, silent));

      return builder.build();
   }

   private Point getImageDimension(int num_photos, int spacing){
      // Each width is the screen share minus all the gaps and the height is half the screen width,
      // using integer math; one photo gives the full screen width.
      int screenWidth = Util.deviceDimensions().x;
      int totalSpacing = (num_photos - 1) * spacing;
      int imageWidth = screenWidth / num_photos - totalSpacing;

      return new Point(imageWidth, screenWidth/2);
   }

   private PendingIntent getDeleteIntent(Context context, String notification_id, int shown_count, String alert, boolean persistent, boolean heads_up, boolean silent){
      // No show_notification extra is added, so when this intent arrives the service schedules the
      // delayed alarm instead of showing at once.
      Intent theIntent = new Intent(context, ForceNotificationService.class);

      theIntent.putExtra("shown_count", shown_count+1);
      theIntent.putExtra("notification_id", notification_id);
      theIntent.putExtra("alert", alert);
      theIntent.putExtra("persistent", persistent);
      theIntent.putExtra("heads_up", heads_up);
      theIntent.putExtra("silent", silent);
      // Request code 0 with FLAG_UPDATE_CURRENT; the unique action stops separate intents from
      // sharing and overwriting each other's extras.
      theIntent.setAction("" + Math.random()); // unique action so each intent keeps its own extras

      return PendingIntent.getService(context, 0, theIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   }
}
