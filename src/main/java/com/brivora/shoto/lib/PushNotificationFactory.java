/*
 * Intercepts each OneSignal push before it is shown. It reads flags from the payload's additional
 * data, may mark a shared album deleted, finds the matching Notification by its code with a short
 * retry, and builds the shown notification. onNotificationProcessing copies its flags into final
 * locals so the anonymous extender can read them when displayNotification builds the notification.
 * getDeleteIntent makes the intent sent to ForceNotificationService when a non-persistent
 * notification is dismissed. An exception during processing is reported and the method still
 * returns true.
 */
package com.brivora.shoto.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.activeandroid.query.Select;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.notifications.ShotoNotificationOpenedHandler;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.receivers.ForceNotificationService;
import com.brivora.shoto.threads.workers.UserImporterWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PushNotificationFactory extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        // Before onboarding passes its initial stage nothing is processed; returning true tells
        // the extender service not to show the push itself.
        if (PreferencesUtil.getOnboardingState() <= States.onboardingStage.initial.value()) {
            return true;
        }

        try {

            // With no additional data these defaults hold: not persistent, not silent and no
            // heads-up, so the notification gets PRIORITY_HIGH.
            boolean persistent = false;
            boolean resetHidden = false;
            boolean silent = false;
            boolean headsUp = false;

            String token = "";

            final JSONObject data = receivedResult.payload.additionalData;
            final String alert = receivedResult.payload.body;

            Notification notification = null;

            if (data != null) {
                persistent = JsonUtil.safeJsonBool(data, "persistent", false);

                silent = JsonUtil.safeJsonBool(data, "silent", false);

                // Either flag name marks the push silent.
                if (!silent) {
                    silent = JsonUtil.safeJsonBool(data, "silent_notification", false);
                }

                if (silent) {
                    String action, targetType, targetId;

                    action = JsonUtil.safeJsonString(data, "action");
                    targetType = JsonUtil.safeJsonString(data, "target_type");
                    targetId = JsonUtil.safeJsonString(data, "target_id");

                    // A silent destroy for an album marks deleted the album's photos and videos
                    // owned by other users, and the album itself unless the current user owns it;
                    // the current user's own assets stay. The push is still shown below, without
                    // sound.
                    if (action.equals("destroy") && targetType.equalsIgnoreCase("album")
                            && !TextUtils.isEmpty(targetId)) {

                        List<Photo> photos = new Select().from(Photo.class).where("AlbumId = ? AND UserId != ?", targetId, Constants.user_id()).execute();
                        List<Video> videos = new Select().from(Video.class).where("AlbumId = ? AND UserId != ?", targetId, Constants.user_id()).execute();

                        List<AssetInterface> list = new ArrayList<>();

                        list.addAll(photos);
                        list.addAll(videos);

                        for (AssetInterface asset : list) {
                            if (asset != null) {
                                asset.setStatus(States.status.deleted);
                            }
                        }

                        Album album = new Select().from(Album.class).where("AlbumId = ?", targetId).executeSingle();
                        if (album != null && !Constants.user_id().equals(album.userId)) {
                            album.setStatus(States.status.deleted);
                        }

                    }
                }

                // heads_up defaults to true and is checked before silent, so {silent: true} alone
                // still ends as PRIORITY_MAX; low priority needs heads_up false as well.
                headsUp = JsonUtil.safeJsonBool(data, "heads_up", true);
                resetHidden = JsonUtil.safeJsonBool(data, "reset_hidden", false);
                token = JsonUtil.safeJsonString(data, "token");
                // The co value is a code that is looked up by searchByCode, then by getByCode when
                // that finds nothing.
                if (data.has("co")) {

                    String code = data.getString("co");

                    int counter = 0;

                    // retry the lookup up to 5 times, one second apart
                    while (true) {

                        if (notification == null) {
                            notification = Notification.searchByCode(code);
                            if (notification == null) {
                                notification = Notification.getByCode(code);
                            }
                        }

                        if (notification != null) {
                            // Once the notification is found, content is prepared by kind: photos
                            // are fetched for the album and trip sharing kinds, UserImporterWorker
                            // is run directly for friendJoined, and a generic card's image is
                            // saved to disk. A bad generic card is reported without stopping the
                            // push.
                            if (notification.kind(States.notificationType.albumInvite) ||
                                    notification.kind(States.notificationType.photosAdded) ||
                                    notification.kind(States.notificationType.startSharing) ||
                                    notification.kind(States.notificationType.tripInvite) ||
                                    notification.kind(States.notificationType.tripPhotosAdded)) {
                                notification.fetchPhotos();
                            } else if (notification.kind(States.notificationType.friendJoined)) {
                                new UserImporterWorker().run();
                            } else if (notification.kind(States.notificationType.genericCard)) {
                                try {
                                    JSONObject json = new JSONObject(notification.message);
                                    json = JsonUtil.safeJsonObject(json, "generic_card_data");
                                    String image_url = JsonUtil.safeJsonString(json, "image_url");
                                    if (!TextUtils.isEmpty(image_url)) {
                                        SupportUtil.saveToDisk(CustomApplication.getContext(), image_url, true, true);
                                    }
                                } catch (Exception ex) {
                                    ExceptionHandler.sendException(ex);
                                }
                            }
                            break;
                        }
                        // Every failed lookup sleeps a second, the fifth one too, so a code that
                        // never resolves holds this thread about five seconds and then continues
                        // with notification null.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // With the interrupt flag restored, each later sleep throws at once,
                            // so the remaining retries run without waiting.
                            Thread.currentThread().interrupt();
                            ExceptionHandler.sendException(ex);
                        }
                        counter++;
                        if (counter == 5) {
                            break;
                        }

                    }

                    // Only a found notification is tracked, with its kind as the card type, and
                    // passed to validateNotification.
                    if (notification != null) {

                        if (!TextUtils.isEmpty(notification.kind)) {
                            AnalyticsLib.track("Notification received", new EventProperties("card type", notification.kind));
                        }

                        NotificationUtil.validateNotification(notification);
                    }
                }
            }

            // A reset_hidden push is never displayed: this block returns whether or not the token
            // decoded or matched.
            if (resetHidden) {

                try {
                    byte[] data1 = Base64.decode(token, Base64.DEFAULT);
                    String text = new String(data1);

                    // The token must decode to exactly 32 characters whose first 24 equal the
                    // current user id. Only then are hidden items reset and the stored protection
                    // type, pin and pattern cleared.
                    if (text.length() == 32 && text.substring(0, 24).equals(Constants.user_id())) {

                        HideUtil.resetAll(CustomApplication.getContext(), null, null, false);

                        PreferencesUtil.setHiddenProtectedType(0);
                        PreferencesUtil.setHidePhotosEncryptedPin("");
                        PreferencesUtil.setHidePhotosEncryptedPattern("");
                    }

                } catch (Exception ex) {
                    ExceptionHandler.sendException(ex);
                }

                return true;
            }

            // Uses the found notification's id when there is one, otherwise the push's own id, for
            // the delete intent.
            final String cardId = notification != null ? notification.notificationId : receivedResult.payload.notificationID;

            // Final copies let the anonymous extender below read the flags.
            final boolean headsup = headsUp;
            final boolean silentFlag = silent;
            final boolean persistentFlag = persistent;

            OverrideSettings overrideSettings = new OverrideSettings();
            overrideSettings.extender = new NotificationCompat.Extender() {
                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {

                    // Heads-up wins over silent; a push with neither gets PRIORITY_HIGH.
                    if (headsup) {
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    } else if (silentFlag) {
                        builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    } else {
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    }

                    // A persistent notification is ongoing and not auto-cancelled, so tapping it
                    // leaves it in place.
                    builder.setOngoing(persistentFlag);
                    builder.setAutoCancel(!persistentFlag);

                    // Silent pushes get no sound; others get the vibrate pattern.
                    if (!silentFlag) {
                        builder.setVibrate(new long[]{1000});
                    } else {
                        builder.setSound(null);
                    }

                    builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);

                    builder.setSmallIcon(R.drawable.launcher);// default for < 5
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//that's why there is a setSmallIcon before
                        builder.setSmallIcon(R.drawable.notification_icon); //for >=5
                        builder.setColor(Util.getColor(R.color.app_blue));
                    }

                    // Tapping opens an intent built from the push text and raw additional data,
                    // not from the looked-up Notification.
                    Intent intent = ShotoNotificationOpenedHandler.getIntent(alert, data);

                    builder.setContentIntent(PendingIntent.getActivity(CustomApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                    // Ongoing notifications cannot be swiped away, so only non-persistent ones get
                    // a delete intent.
                    if (!persistentFlag) {
                        builder.setDeleteIntent(getDeleteIntent(CustomApplication.getContext(), cardId, alert, persistentFlag, headsup, silentFlag));
                    }

                    return builder;
                }
            };
            // displayNotification runs the extender above to build and post the notification.
            displayNotification(overrideSettings);
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        return true;
    }

    /**
     * Builds the service intent that runs when the notification is dismissed. It carries the card
     * id, the text and the display flags, with shown_count fixed at 1.
     */
    private PendingIntent getDeleteIntent(Context context, String cardId, String message, boolean persistent,
                                          boolean heads_up, boolean silent) {

        Intent intent = new Intent(context, ForceNotificationService.class);

        intent.putExtra("shown_count", 1);

        intent.putExtra("notification_id", cardId);

        intent.putExtra("alert", message);

        intent.putExtra("persistent", persistent);
        intent.putExtra("heads_up", heads_up);
        intent.putExtra("silent", silent);
        intent.setAction("" + Math.random()); // unique action so each intent keeps its own extras

        LogUtil.controlledLog("ZEUS", "got notification id : " + cardId);

        return PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
