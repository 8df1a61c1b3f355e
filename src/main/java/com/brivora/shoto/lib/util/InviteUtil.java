/*
 * Builds and starts Android share intents that send invite text, links and photo or video files to
 * other apps, and turns incoming invite codes into stored models and a screen to open. Both
 * getInviteCode overloads log analytics and POST to the user invites endpoint on a VoidTask's
 * background thread, take the first invite's code, fill a DynamicLabel.Context, and queue the
 * selected assets for envelope upload. Their onPostExecute then renders the label text on the UI
 * thread and hands it to a postText overload, which picks one of the static intent builders.
 * getInviteDetails, processEventInvite and getPublicAlbumInviteDetails fetch invite content,
 * upsert models and open a trip, album, event or timeline activity.
 */
package com.brivora.shoto.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.AppShareType;
import com.brivora.shoto.feature.upload.dataHolders.EnvelopeDataHolder;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.TaskCallbacks;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton whose instance methods share backupPath. A second package
 * getInviteCode call made before the first one's onPostExecute runs replaces the path that the
 * first call's postText will pass on.
 */
public class InviteUtil {

    private static InviteUtil instance;
    /**
     * Written by the package-targeted getInviteCode before its task starts. Read by
     * postText(String, ...) when it falls through to shareToAnyApp. Starts as an empty string.
     */
    String backupPath = "";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InviteUtil getInstance() {
        if (instance == null) {
            instance = new InviteUtil();
        }
        return instance;
    }

    /**
     * Receives one call from addMembersInEvent's onPostExecute, after the toast, carrying the
     * combined result of the friend and contact requests.
     */
    public interface InviteUtilCallback {
        void onActionCompleted(boolean success);
    }

    /**
     * Each constant carries the lowercase string that the ShareExternalTypes overload of
     * getInviteCode sends as the network parameter. Its onPostExecute compares those strings to
     * choose between the facebook dialog, email, clipboard link and postText routing.
     */
    public enum ShareExternalTypes {
        whatsapp("whatsapp"),
        facebook("facebook"),
        twitter("twitter"),
        messenger("messenger"),
        others("others"),
        email("email"),
        link("link");

        private String value;

        ShareExternalTypes(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Case-insensitive match against the two names. shareDeeplinkAndFacePhoto uses it to send
     * these apps text only, without the saved image stream. A null name returns false because the
     * literal is the receiver of equalsIgnoreCase.
     */
    private static boolean isAnyFacebookApp(String appName) {
        return ("facebook".equalsIgnoreCase(appName) || "messenger".equalsIgnoreCase(appName));
    }

    /**
     * Names for which the package getInviteCode picks album messages by asset count and by
     * shareFacePhotoWithLink. Like isAnyFacebookApp, a null name returns false.
     */
    private static boolean isRestrictedSharingApp(String appName) {
        return ("whatsapp".equalsIgnoreCase(appName) || "gmail".equalsIgnoreCase(appName));
    }

    /**
     * Builds one share intent aimed at package pkg. With no assets it is a text/plain send
     * carrying only the subject. With one asset it attaches a single content URI, and with more
     * than one it switches to ACTION_SEND_MULTIPLE with a list of URIs. Files come from
     * SupportUtil.saveToDisk at medium size, unless the single-asset case is given a backupPath.
     * When Util.getAnyContext returns null the method does nothing at all.
     */
    public static void shareMultipleRawPhotos(String pkg, List<AssetInterface> assets, String appName, String backupPath) {
        Context context = Util.getAnyContext();
        Intent shareIntent = new Intent();
        if (context != null) {
            // FileProvider authority built from this package's name. getUriForFile throws when no
            // provider with this authority covers the path, and that lands in the catch with the
            // third-party error toast.
            String providerName = context.getPackageName() + ".fileprovider";
            try {
                shareIntent.setAction(Intent.ACTION_SEND);

                // An empty list attaches no stream. The receiving app gets only the subject extra,
                // the package target and the text/plain type.
                if (assets.size() == 0) {
                    shareIntent.setType("text/plain");
                }

                if (assets.size() == 1) {
                    AssetInterface asset = assets.get(0);

                    Uri logoUri = null;

                    if (!TextUtils.isEmpty(backupPath)) {
                        if (backupPath.startsWith("content://")) {
                            logoUri = Uri.parse(backupPath);
                        } else {
                            logoUri = FileProvider.getUriForFile(context, providerName,
                                    new File(backupPath.replace("file:///", "")));
                        }
                    } else {
                        // Saves the medium rendition. The boolean tells saveToDisk whether the
                        // asset is a Photo. An empty result leaves logoUri null, and the intent
                        // then carries no stream.
                        String filePath = SupportUtil.saveToDisk(context, asset.getUrl(BaseImageView.size.medium), (asset instanceof Photo), false);
                        if (!TextUtils.isEmpty(filePath)) {
                            if (filePath.startsWith("content://")) {
                                logoUri = Uri.parse(filePath);
                            } else {
                                logoUri = FileProvider.getUriForFile(context, providerName,
                                        new File(filePath.replace("file:///", "")));
                            }
                        }
                    }

                    // The URI goes both into the intent data and into EXTRA_STREAM. It is set only
                    // when a file or content URI was actually produced.
                    if (logoUri != null) {
                        shareIntent.setData(logoUri);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, logoUri);
                    }


                    // The MIME type is chosen from the asset class. A single asset that is neither
                    // Photo nor Video leaves the intent without any type.
                    if (asset instanceof Photo)
                        shareIntent.setType("image/*");
                    else if (asset instanceof Video)
                        shareIntent.setType("video/*");
                } else if (assets.size() > 1) {
                    // Replaces the ACTION_SEND set above. The catch block reads this action back
                    // to decide whether to show the multiple-sharing toast.
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    ArrayList<Uri> arrayUris = new ArrayList<Uri>();

                    for (AssetInterface asset : assets) {
                        // An asset with a null name ends the whole method at once, so no intent is
                        // started for any of the assets, including ones already saved.
                        if (asset.getName() == null)
                                return;

                        // Each asset is saved and converted on its own, and its URI is appended in
                        // the list's order.
                        String filePath = SupportUtil.saveToDisk(context, asset.getUrl(BaseImageView.size.medium), (asset instanceof Photo), false);

                        Uri backImgUri = null;
                        if (filePath.startsWith("content://")) {
                            backImgUri = Uri.parse(filePath);
                        } else {
                            backImgUri = FileProvider.getUriForFile(context, providerName,
                                    new File(filePath.replace("file:///", "")));
                        }

                        arrayUris.add(backImgUri);
                    }

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUris);

                    shareIntent.setType("image/*");
                }

                // Subject, target package and NEW_TASK are applied in every branch. NEW_TASK lets
                // startActivity succeed when the context is not an Activity.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, Util.getString(R.string.checkout_my_photos_on_shoto));
                shareIntent.setPackage(pkg);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(shareIntent);

            } catch (Exception exe) {
                // Every failure is reported first. The toast then depends on whether an
                // ACTION_SEND_MULTIPLE intent found no activity to handle it; all other failures
                // show the third-party error naming appName.
                ExceptionHandler.sendException(exe);

                if (exe instanceof ActivityNotFoundException && shareIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                    ToastUtil.makeShortToast(Util.getString(R.string.multiple_raw_sharing_error));
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.invite_app_share_third_party_error, appName));
                }
            }
        }
    }


    /**
     * Starts a text/plain ACTION_SEND to package pkg with the fixed subject, adding inviteMessage
     * as EXTRA_TEXT only when it is non-empty. postText calls it for preview-capable apps when ten
     * or fewer assets are shared and no face photo is requested.
     */
    public static void shareToAnyApp(String pkg, List<AssetInterface> assets, String shareAppName,
                                     String inviteMessage, String backupPath) {
        // A null context makes startActivity throw inside the try. That ends in the catch and the
        // third-party error toast, not in a crash.
        Context context = Util.getAnyContext();
        Intent shareIntent = new Intent();
        try {
            {
                shareIntent.setAction(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                if(!TextUtils.isEmpty(inviteMessage))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, Util.getString(R.string.checkout_my_photos_on_shoto));
                shareIntent.setPackage(pkg);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(shareIntent);
            }
        }
        catch (Exception exe) {
            // Failures are reported before any toast or fallback runs.
            ExceptionHandler.sendException(exe);

            if (exe instanceof ActivityNotFoundException && shareIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                shareDeeplinkAndRichPreview(pkg, inviteMessage, shareAppName);
            } else {
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_share_third_party_error, shareAppName));
            }
        }
    }


    /**
     * Sends inviteMessage and the fixed subject as text/plain to pkg. postText calls it for every
     * app name that previewAbleApp rejects. When the target app is absent or the start fails, the
     * not-installed toast names shareAppName.
     */
    public static void shareDeeplinkAndRichPreview(String pkg, String inviteMessage, String shareAppName) {
        if (Util.getAnyContext() != null) {
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                } else {
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                }

                share.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                share.putExtra(Intent.EXTRA_SUBJECT, Util.getString(R.string.checkout_my_photos_on_shoto));
                share.setType("text/plain");
                share.setPackage(pkg);
                // setFlags replaces the CLEAR_WHEN_TASK_RESET flag added just above, leaving
                // NEW_TASK as the only flag on the intent.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Util.getAnyContext().startActivity(share);

            } catch (Exception exe) {
                ExceptionHandler.sendException(exe);
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, shareAppName));
            }
        }
    }



    /**
     * Saves the image at faceImagePath locally, then shares it with the invite text to pkg. For
     * names that isAnyFacebookApp accepts, the intent stays text-only. Otherwise the file URI goes
     * into the intent data and EXTRA_STREAM, typed image or video by isPhoto. If saveToDisk
     * returns an empty path, nothing is sent and no toast appears.
     */
    public static void shareDeeplinkAndFacePhoto(String faceImagePath, boolean isPhoto, String pkg, String inviteMessage, String shareAppName) {
        Context context = Util.getAnyContext();

        if (context != null) {
            String providerName = context.getPackageName()+".fileprovider";
            try {
                // The save runs before the app check, so the text-only branch also waits for the
                // file to be written.
                String filePath = SupportUtil.saveToDisk(context, faceImagePath, isPhoto, false);
                if (!TextUtils.isEmpty(filePath)) {
                    Uri logoUri = null;
                    if (filePath.startsWith("content://")) {
                        logoUri = Uri.parse(filePath);
                    } else {
                        logoUri = FileProvider.getUriForFile(context, providerName,
                                new File(filePath.replace("file:///","")));
                    }

                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);

                    if(isAnyFacebookApp(shareAppName)) {
                        share.setType("text/plain");
                    } else {
                        share.setData(logoUri);
                        share.putExtra(Intent.EXTRA_STREAM, logoUri);

                        if(isPhoto)
                            share.setType("image/*");
                        else
                            share.setType("video/*");

                    }
                    // For media shares the text travels alongside the stream; an empty message
                    // adds no EXTRA_TEXT.
                    if(!TextUtils.isEmpty(inviteMessage))
                        share.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                    share.putExtra(Intent.EXTRA_SUBJECT, Util.getString(R.string.checkout_my_photos_on_shoto));
                    share.setPackage(pkg);
                    // setFlags leaves NEW_TASK as the only flag. It is needed because the context
                    // from Util.getAnyContext is started from, not an Activity reference held
                    // here.
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(share);
                }
            } catch (Exception exe) {
                ExceptionHandler.sendException(exe);
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, shareAppName));
            }
        }
    }


    /**
     * Invites the selected friends and contacts to the envelope's event off the UI thread, then
     * shows a toast and reports success. Friends are posted to the envelope's invite_friends
     * endpoint by envelope code. Contacts go to the user invites endpoint keyed by envelope id.
     * Members of any other type are skipped, and when neither kind is present no request is made
     * and success stays true.
     */
    public static void addMembersInEvent(final Envelope envelope,
                                         final List<Object> selectedMembers,
                                         final InviteUtilCallback inviteUtilCallback) {

        new VoidTask() {
            // Starts true so that a list holding only contacts, or nothing, is not judged by a
            // friend request that never ran.
            boolean success = true;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    SyncAPI api = SyncAPI.getInstance();
                    JSONArray friendIds = new JSONArray();
                    JSONArray contactsArray = new JSONArray();
                    JSONObject contacts = new JSONObject();

                    for(Object member: selectedMembers){
                        if(member instanceof Friend){
                            friendIds.put(((Friend) member).friendId);
                        }
                        else if(member instanceof Contact){
                            // Every contact id maps to the same empty contactsArray. A repeated
                            // contact id replaces its earlier key in the JSONObject, so duplicates
                            // are sent once.
                            contacts.put(((Contact) member).contactId, contactsArray);
                        }
                    }

                    if(friendIds.length() > 0){
                        RequestParams mParams = new RequestParams();
                        mParams.put("friend_ids", friendIds);
                        mParams.put("user_id", Constants.user_id());

                        String urlKey = SyncAPI.getUrlV2("e/invite_friends" + "/" + envelope.code);
                        String response = api.post(new Request(urlKey), mParams);

                        // Replaces the initial true with the friend request's result.
                        // Notifications in the response are stored only when this is true.
                        success = api.getSuccess();

                        if (success) {
                            // The response is read as a JSON array of notifications. Each one is
                            // upserted and then passed to validateNotification.
                            JSONArray jarray = JsonUtil.safeJsonArray(response);
                            for (int i = 0; i < jarray.length(); i++) {
                                Notification notification = Notification.updateOrCreate(
                                        JsonUtil.convertJson(jarray.getJSONObject(i)));
                                NotificationUtil.validateNotification(notification);
                            }
                        }

                    }

                    // The contacts request runs even if the friend request failed; its result only
                    // ever lowers success.
                    if(contacts.length() > 0){

                        RequestParams params = new RequestParams();
                        params.put("envelope_id", envelope.envelopeId);
                        params.put("contacts", contacts);
                        params.put("user_id", Constants.user_id());

                        String urlKey = SyncAPI.getUserUrlV2("/invites");

                        api.post(new Request(urlKey), params);

                        // AND-ed with the friend result, so either request failing reports
                        // failure. For example, friends true and contacts false gives false.
                        success = success && api.getSuccess();
                    }


                } catch (JSONException e) {
                    // A JSONException skips whatever requests remain. success keeps the value it
                    // held at that point.
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the UI thread: the toast is shown first, then the callback receives the
                // same flag.
                if (success) {
                    ToastUtil.makeShortToast(Util.getString(R.string.invite_sent));
                } else {
                    ToastUtil.makeShortToast(Util.getString(R.string.unable_to_invite_sent));
                }

                if (inviteUtilCallback != null) {
                    inviteUtilCallback.onActionCompleted(success);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }


    /**
     * Creates a generic invite on the server for a chosen network and delivers its text. facebook
     * opens the app invite dialog, email composes a mail, link copies to the clipboard, and the
     * other constants go through postText(ShareExternalTypes, String). callbacks get onStarting on
     * the UI thread, onStarted from the background thread, and onStopped after delivery whether or
     * not the request succeeded.
     */
    public void getInviteCode(final Context context,
                              final ShareExternalTypes network,
                              final int dialogType,
                              final AlbumInterface album,
                              final Set<AssetInterface> selectedAssets,
                              final TaskCallbacks callbacks) {

        new VoidTask() {
            // Id of the DynamicLabel template. It stays empty when there is no album and the
            // selection is not exactly one asset.
            String dynamicId = "";
            String code = "";
            boolean success;
            // Holds the placeholders count, name, url, code and link. They are filled in
            // doInBackground and read by the DynamicLabel built in onPostExecute.
            DynamicLabel.Context dcontext = null;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (callbacks != null) {
                    callbacks.onStarting();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Reset here because it is set true only after the invites POST reports success.
                success = false;

                dcontext = new DynamicLabel.Context();

                if (callbacks != null) {
                    // onStarted is called from the executor's background thread, not the UI
                    // thread.
                    callbacks.onStarted();
                }

                EventProperties properties = null;
                boolean should_track = false, share_back = false;

                // With no album, properties is empty and nothing is tracked. With an album, a
                // non-empty contributors list counts as sharing back. Otherwise the first-share
                // preference decides between the first-time and the regular event.
                if(album == null){
                    should_track = false;
                    properties = new EventProperties();
                } else {
                    share_back = !album.contributors().isEmpty();
                    should_track = true;
                    if(album instanceof Album){
                        properties = new EventProperties("album_id", ((Album) album).albumId);
                    }
                    else if(album instanceof TripGroupDecorator){
                        properties = new EventProperties("trip_id",
                                ((TripGroupDecorator) album).getTripId());
                    }
                }

                if (should_track) {
                    if(share_back){
                        AnalyticsLib.track("Shared Back", properties);
                    }
                    else if(!PreferencesUtil.getFirstExternalShareState()){
                        // The flag is written before tracking, so only the first share seen while
                        // the preference is unset reports the first-time event.
                        PreferencesUtil.setFirstExternalShareState(true);
                        AnalyticsLib.track("Started Sharing (First time)", properties);
                    }
                    else {
                        AnalyticsLib.track("Started Sharing", properties);
                    }
                }

                RequestParams params = new RequestParams();
                params.put("generic", true);
                params.put("network", network.value());

                // dialogType values 1 and 3 also send a requested_at timestamp in ISO form.
                if (dialogType == 1 || dialogType == 3) {
                    params.put("requested_at", TimeUtil.getISODate());
                }

                // dynamicId is chosen here and chosen again by the same rules after the response,
                // so the later block sets the value actually used.
                if (album != null) {
                    if (album instanceof TripGroupDecorator) {
                        TripGroupDecorator tripGroupDecorator = (TripGroupDecorator) album;
                        dynamicId = "string:share:trip";
                        params.put("trip_id", tripGroupDecorator.getTrip().tripId);
                    } else if (album instanceof Album) {
                        dynamicId = "string:share:album";
                        params.put("album_id", ((Album) album).albumId);
                    }
                } else if(selectedAssets != null){
                    if(selectedAssets.size() == 1) {
                        dynamicId = "string:share:single:asset";
                    }
                }

                // Any asset that is not a Photo is listed under video_ids. Both arrays are sent
                // only when the selection is non-empty.
                if (selectedAssets != null && !selectedAssets.isEmpty()) {
                    JSONArray photoIds = new JSONArray();
                    JSONArray videoIds = new JSONArray();
                    for(AssetInterface asset: selectedAssets){
                        if(asset instanceof Photo){
                            photoIds.put(asset.getAssetId());
                        }
                        else{
                            videoIds.put(asset.getAssetId());
                        }
                    }
                    params.put("photo_ids", photoIds);
                    params.put("video_ids", videoIds);
                }

                String urlKey = SyncAPI.getUserUrlV2("/invites");
                SyncAPI api = SyncAPI.getInstance();
                String response = api.post(new Request(urlKey), params);

                if (api.getSuccess()) {
                    success = true;
                    JSONObject jobj = JsonUtil.safeJsonObject(response);
                    try {
                        // Only the first invite's code is used. A missing invites array leaves
                        // code empty while success stays true, so the text still goes out.
                        JSONArray invites = jobj.getJSONArray("invites");
                        code = JsonUtil.safeJsonString(invites.getJSONObject(0), "code");

                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }

                    if (album != null) {
                        String title = "";

                        // count is the number of selected assets, not the album's size. It is 0
                        // when selectedAssets is null.
                        int size = 0;
                        if (selectedAssets != null) {
                            size = selectedAssets.size();
                        }

                        if (album instanceof TripGroupDecorator) {
                            dynamicId = "string:share:trip";
                            title = ((TripGroupDecorator) album).getTrip().getTitle();
                            dcontext.put("count", Integer.toString(size));
                            dcontext.put("name", title);
                        } else if (album instanceof Album) {
                            dynamicId = "string:share:album";
                            title = ((Album) album).getTitle();

                            dcontext.put("count", Integer.toString(size));
                            dcontext.put("name", title);
                        }
                    } else if(selectedAssets != null){
                        if(selectedAssets.size() == 1) {
                            dynamicId = "string:share:single:asset";
                        }
                    }

                    dcontext.put("url", Constants.getDeepLinkUrlHost());
                    dcontext.put("code", code);

                    // link is the full invite URL for the code. url and code are also supplied
                    // separately for templates that build the link themselves.
                    dcontext.put("link", Util.generateInviteUrl(code));

                    // Selected assets are queued for envelope upload only after the invite
                    // succeeded. The task id is ENVELOPE_UPLOAD_ followed by the current ISO date
                    // string.
                    if(selectedAssets != null && !selectedAssets.isEmpty()){
                        String taskId = "ENVELOPE_UPLOAD" + "_" + TimeUtil.getISODate();

                        ArrayList<AssetInterface> assets = new ArrayList<>(selectedAssets);
                        EnvelopeDataHolder.INSTANCE.startUploading(taskId, assets, null, false);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Nothing is shared on failure, but onStopped below still fires so the caller can
                // close its loading state.
                if (success) {
                    if (network.value().equals(ShareExternalTypes.facebook.value())) {
                        // The facebook path ignores the label and passes only the code.
                        shareToFacebook(code);
                    } else if (network.value().equals(ShareExternalTypes.email.value())) {
                        // The email subject comes from its own label id with the resource string.
                        // The body uses dynamicId with dcontext, like the link and postText
                        // branches.
                        DynamicLabel subjectTitle = new DynamicLabel("string:share:email:title",
                                Util.getString(R.string.share_via_email_subject));
                        String sbjt = subjectTitle.getBody();

                        DynamicLabel bodyDynTexts = new DynamicLabel(dynamicId,
                                Util.getString(R.string.invite_app_sms2), dcontext);
                        String bdy = bodyDynTexts.getBody();

                        SupportUtil.sendEmail(context, bdy, sbjt);
                    } else if (network.value().equals(ShareExternalTypes.link.value())) {
                        DynamicLabel dynamicLabel = new DynamicLabel(dynamicId,
                                Util.getString(R.string.invite_app_sms2), dcontext);
                        String str = dynamicLabel.getBody();

                        SupportUtil.copyToClipboard(context, str);
                    } else {
                        DynamicLabel dynamicLabel = new DynamicLabel(dynamicId,
                                Util.getString(R.string.invite_app_sms2), dcontext);
                        String str = dynamicLabel.getBody();

                        // Only whatsapp, twitter, messenger and others can reach here, and
                        // postText maps each of them to its own intent.
                        postText(network, str);
                    }
                }

                if (callbacks != null) {
                    callbacks.onStopped();
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Package-targeted variant. It returns early with a toast when pkg is not installed. Otherwise
     * it creates an invite carrying source, asset ids and app-share settings, patches album
     * privacy, and on success renders the invite text and passes it with the assets to
     * postText(String, ...). applyAppSettings that Util.isEmpty reports empty is replaced by
     * AppShareSettings.getDefault().
     */
    public void getInviteCode(final Context context,
                              final String pkg,
                              final String shareAppName,
                              final int dialogType,
                              final AlbumInterface album,
                              final Set<AssetInterface> selectedAssets,
                              final HashMap<AppShareSettings, Boolean> applyAppSettings,
                              final TaskCallbacks callbacks,
                              final boolean shareFacePhotoWithLink,
                              String backupPath,
                              final List<AlbumInterface> allSelectedAlbums) {

        if (!Util.appInstalled(pkg)) {
            ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, shareAppName));
            return;
        }

        final HashMap<AppShareSettings, Boolean> new_applyAppSettings = (Util.isEmpty(applyAppSettings) ?
                AppShareSettings.getDefault() : applyAppSettings);

        // A one-element array, so the anonymous task can assign it. It is set first from the
        // tracking block and then again from the params block for trips and albums.
        final String[] albumId = {null};

        // Written to the shared singleton field before the background work starts. postText reads
        // it later in onPostExecute.
        this.backupPath = backupPath;

        new VoidTask() {
            String dynamicId = "";
            String code = "";
            // Default text handed to DynamicLabel. It is chosen together with dynamicId after the
            // response arrives.
            String inviteMessage = "";
            boolean success;
            DynamicLabel.Context dcontext = null;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (callbacks != null) {
                    callbacks.onStarting();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                success = false;

                dcontext = new DynamicLabel.Context();

                if (callbacks != null) {
                    callbacks.onStarted();
                }

                EventProperties properties = null;
                boolean should_track = false, share_back = false;
                if (album == null) {
                    should_track = false;
                    properties = new EventProperties();
                } else {
                    share_back = !album.contributors().isEmpty();
                    should_track = true;
                    if (album instanceof Album) {
                        albumId[0] = ((Album) album).albumId;
                        properties = new EventProperties("album_id", albumId[0]);
                    } else if (album instanceof TripGroupDecorator) {
                        albumId[0] = ((TripGroupDecorator) album).getTripId();
                        properties = new EventProperties("trip_id", albumId[0]);
                    }
                }

                if (should_track) {
                    if (share_back) {
                        AnalyticsLib.track("Shared Back", properties);
                    } else if (!PreferencesUtil.getFirstExternalShareState()) {
                        PreferencesUtil.setFirstExternalShareState(true);
                        AnalyticsLib.track("Started Sharing (First time)", properties);
                    } else {
                        AnalyticsLib.track("Started Sharing", properties);
                    }
                }

                RequestParams params = new RequestParams();
                params.put("generic", true);
                // network carries shareAppName as given, unlike the other overload, which sends an
                // enum value.
                params.put("network", shareAppName);

                if (dialogType == 1 || dialogType == 3) {
                    params.put("requested_at", TimeUtil.getISODate());
                }

                if (album != null) {
                    if (album instanceof TripGroupDecorator) {
                        TripGroupDecorator tripGroupDecorator = (TripGroupDecorator) album;
                        albumId[0] = tripGroupDecorator.getTrip().tripId;
                        params.put("trip_id", albumId[0]);
                    } else if (album instanceof Album) {
                        albumId[0] = ((Album) album).albumId;
                        params.put("album_id", albumId[0]);
                    }
                }

                // size drives the message choice below. It is 0 for null, 1 selects single-photo
                // texts, and above 10 changes both the restricted-app text and the postText path.
                int size = 0;
                if(selectedAssets != null){
                    size = selectedAssets.size();
                }

                JSONArray photoIds = new JSONArray();
                JSONArray videoIds = new JSONArray();

                if(size > 0) {
                    for (AssetInterface asset : selectedAssets) {
                        if (asset instanceof Photo) {
                            photoIds.put(asset.getAssetId());
                        } else {
                            videoIds.put(asset.getAssetId());
                        }
                    }
                    params.put("photo_ids", photoIds);
                    params.put("video_ids", videoIds);
                }

                // source starts as the invite value. The card dialog types override it first, then
                // the album context, then a single selected asset without an album. For example,
                // an album with shareFacePhotoWithLink false reports the photo source.
                String source;

                source = States.inviteSourceType.invite.value();

                // dialog types 8, 6 and 7 are the generic, journal and memory cards
                if(dialogType == PhotosShareDialog.TYPE_GENERIC_CARD){
                    source = "fc_" + States.notificationType.genericCard.value();
                }
                else if(dialogType == PhotosShareDialog.TYPE_JOURNAL){
                    source = "fc_" + States.notificationType.journal.value();
                }
                else if(dialogType == PhotosShareDialog.TYPE_MEMORY_ALBUM){
                    source = "fc_" + States.notificationType.photosMemory.value();
                }
                else if(album != null){
                    if(shareFacePhotoWithLink){
                        if(album instanceof TripGroupDecorator){
                            source = States.inviteSourceType.trip.value();
                        }
                        else if(album instanceof Album){
                            source = States.inviteSourceType.album.value();
                        }
                    } else {
                        source = States.inviteSourceType.photo.value();
                    }
                }
                else{
                    if(size == 1) {
                        source = States.inviteSourceType.photo.value();
                    }
                }

                params.put("source", source);

                try{
                    // Photo ids come first, then video ids. The merged array is used by the
                    // QUALITY setting as quality_photo_ids.
                    JSONArray photo_video_ids = new JSONArray();
                    if(photoIds.length() > 0) {
                        for(int i=0;i<photoIds.length();i++){
                            photo_video_ids.put(photoIds.getString(i));
                        }
                    }
                    if(videoIds.length() > 0) {
                        for(int i=0;i<videoIds.length();i++){
                            photo_video_ids.put(videoIds.getString(i));
                        }
                    }

                    // Pairs from the settings are copied into params; see
                    // getParamsFromAppSettingsForInvites for which keys each setting adds.
                    ArrayList<Pair<String, Object>> extraParams = getParamsFromAppSettingsForInvites(new_applyAppSettings, photo_video_ids);
                    for(Pair<String, Object> param: extraParams){
                        params.put(param.first, param.second);
                    }

                    // Album privacy is patched on the server before the invite POST, so it happens
                    // even when that POST later fails. A JSONException while copying ids skips
                    // both the settings params and this privacy update.
                    changePrivacyOfAlbums(new_applyAppSettings, album, allSelectedAlbums);
                }
                catch (JSONException ex){
                    ExceptionHandler.sendException(ex);
                }

                String urlKey = SyncAPI.getUserUrlV2("/invites");
                SyncAPI api = SyncAPI.getInstance();
                String response = api.post(new Request(urlKey), params);

                JSONObject jobj;
                if (api.getSuccess()) {
                    success = true;
                    jobj = JsonUtil.safeJsonObject(response);
                    try {
                        JSONArray invites = jobj.getJSONArray("invites");
                        code = JsonUtil.safeJsonString(invites.getJSONObject(0), "code");
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }

                    // Defaults come before the case checks: the generic app invite label and text.
                    // The card dialog types take precedence over the album and asset cases.
                    dynamicId = "string:invite:app:text";
                    inviteMessage = Util.getString(R.string.invite_app_sms2);
                    if (dialogType == PhotosShareDialog.TYPE_GENERIC_CARD) {
                        dynamicId = "string:share:generic_card";
                        inviteMessage = Util.getString(R.string.invite_app_generic_card_share_text);
                    } else if (dialogType == PhotosShareDialog.TYPE_JOURNAL) {
                        dynamicId = "string:share:journal_card";
                        inviteMessage = Util.getString(R.string.invite_app_journal_card_share_text);
                    } else if (dialogType == PhotosShareDialog.TYPE_MEMORY_ALBUM) {
                        dynamicId = "string:share:memory_album";
                        inviteMessage = Util.getString(R.string.invite_app_memory_card_share_text);
                    } else if (album != null) {
                        String title = "";
                        boolean albumShareWithGeneratedCode = shareFacePhotoWithLink;
                        if (album instanceof TripGroupDecorator) {
                            title = ((TripGroupDecorator) album).getTrip().getTitle();
                            dynamicId = "string:share:trip:2";
                        } else if (album instanceof Album) {
                            title = ((Album) album).getTitle();
                            dynamicId = "string:share:album:2";
                        }

                        dcontext.put("title", title);
                        dcontext.put("count", Integer.toString(size));

                        // Message choice by size and app. A single asset uses a one-photo text,
                        // picked by whether the title is empty. For a restricted app without face
                        // photo, 5 assets give the album message and 15 give the n-photo message
                        // with count 15. With face photo, any size above 1 gives the n-photo
                        // message. Other apps get the album message for any size above 1.
                        if (size == 1) {
                            if (TextUtils.isEmpty(title)) {
                                inviteMessage = Util.getString(R.string.album_share_one_photo_without_album_message);
                            } else {
                                inviteMessage = Util.getString(R.string.album_share_one_photo_message);
                            }
                        }

                        if (isRestrictedSharingApp(shareAppName)) {
                            if (albumShareWithGeneratedCode) {
                                if (size > 1) {
                                    dcontext.put("count", Integer.toString(Math.max(size, 0)));
                                    inviteMessage = Util.getString(R.string.album_share_n_photo_message);
                                }
                            } else {
                                if (size > 1 && size <= 10) {
                                    inviteMessage = Util.getString(R.string.album_share_message);
                                } else if (size > 10) {
                                    dcontext.put("count", Integer.toString(Math.max(size, 0)));
                                    inviteMessage = Util.getString(R.string.album_share_n_photo_message);
                                }
                            }
                        } else if (size > 1) {
                            inviteMessage = Util.getString(R.string.album_share_message);
                        }
                    } else {
                        // Without an album, only a single asset changes the label and the text;
                        // several assets keep the generic invite.
                        if (size == 1) {
                            dynamicId = "string:share:single:asset:without_album";
                            inviteMessage = Util.getString(R.string.album_share_one_photo_without_album_message);
                        }
                    }

                    dcontext.put("url", Constants.getDeepLinkUrlHost());
                    dcontext.put("code", code);
                    dcontext.put("link", Util.generateInviteUrl(code));

                    // Upload of the selected assets is queued only once the invite succeeded,
                    // using the same id scheme as the other overload.
                    if (size > 0) {
                        String taskIds = "ENVELOPE_UPLOAD" + "_" + TimeUtil.getISODate();
                        ArrayList<AssetInterface> assets = new ArrayList<>(selectedAssets);
                        EnvelopeDataHolder.INSTANCE.startUploading(taskIds, assets, null, false);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (success) {
                    // The label is rendered on the UI thread from dynamicId, inviteMessage and
                    // dcontext. postText then dispatches it, using the backupPath held on this
                    // instance at that moment.
                    DynamicLabel dynamicLabel = new DynamicLabel(dynamicId, inviteMessage, dcontext);
                    String str = dynamicLabel.getBody();
                    postText(pkg, str, selectedAssets, shareAppName, shareFacePhotoWithLink);
                }

                if (callbacks != null) {
                    callbacks.onStopped();
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

     /**
      * Turns each settings entry into request pairs. A PUBLIC entry adds public and a privacy
      * value: friendsOf when enabled, friends otherwise. TIMED and QUALITY entries add pairs only
      * when enabled. The pairs come out in the map's iteration order.
      */
     private ArrayList<Pair<String,Object>> getParamsFromAppSettingsForInvites(HashMap<AppShareSettings, Boolean> applyAppSettings, JSONArray photo_video_ids) {

        boolean enabled;
        ArrayList<Pair<String,Object>> extraParams = new ArrayList<>();
        for (Map.Entry<AppShareSettings, Boolean> entry : applyAppSettings.entrySet()) {
            enabled = entry.getValue();
            switch (entry.getKey().getType()) {
                case PUBLIC:
                    extraParams.add(new Pair<>("public", enabled));
                    extraParams.add(new Pair<>("privacy", enabled
                            ? States.privacy.friendsOf.value()
                            : States.privacy.friends.value()));
                    break;
                case TIMED:
                    if(enabled) {
                        // getValue is read as milliseconds. For example, 7200000 gives duration
                        // 7200 seconds, and share_ended_at is two hours after the current time.
                        long durationInMills = entry.getKey().getValue();
                        // falls back to one day when no duration is set
                        long durationInSeconds = (durationInMills > 0 ? durationInMills / 1000 : 86400L);
                        // The end time is rebuilt from whole seconds, so sub-second parts are
                        // dropped: 1500 ms becomes a duration of 1 and an end one second ahead.
                        String endTime = TimeUtil.getISODate(TimeUtil.getCurrentTimeInMills() + durationInSeconds * 1000);
                        extraParams.add(new Pair<>("duration", durationInSeconds));
                        extraParams.add(new Pair<>("disappearing", true));
                        extraParams.add(new Pair<>("share_ended_at", endTime));
                    }
                    break;
                case QUALITY:
                    if(enabled)
                        extraParams.add(new Pair<>("quality_photo_ids", photo_video_ids));
                    break;
            }
        }

        return extraParams;
    }

    /**
     * PATCHes privacy to every selected album and to the album passed in, deduplicated by a
     * HashSet. A trip wrapper patches each album id of its trip and then the trip itself, storing
     * the returned trip locally on success. It runs synchronously on the caller's background
     * thread.
     */
    private void changePrivacyOfAlbums(HashMap<AppShareSettings, Boolean> applyAppSettings,
                                       final AlbumInterface album,
                                       final List<AlbumInterface> allSelectedAlbums) {
        boolean enabled;

        // allSelectedAlbums must not be null, since the HashSet constructor reads it. A null album
        // is added too, but it matches neither instanceof check, so it sends nothing.
        HashSet<AlbumInterface> albumsSet = new HashSet<>(allSelectedAlbums);
        albumsSet.add(album);

        RequestParams params = new RequestParams();
        // Only the first PUBLIC entry sets privacy. Without one, the PATCH requests go out with no
        // privacy key.
        for (Map.Entry<AppShareSettings, Boolean> entry : applyAppSettings.entrySet()) {
            enabled = entry.getValue();
            if (entry.getKey().getType() == AppShareType.PUBLIC) {
                params.put("privacy", enabled
                        ? States.privacy.friendsOf.value()
                        : States.privacy.friends.value());
                break;
            }
        }

        SyncAPI api = SyncAPI.getInstance();
        // Each album and each trip album is its own request; their results are not checked.
        for (AlbumInterface albumInterface : albumsSet) {
            if(albumInterface instanceof Album){
                String albumId = ((Album) albumInterface).getAlbumId();
                String urlKey = SyncAPI.getUserUrlV2("/albums/" + albumId);
                api.patch(new Request(urlKey), params);
            }
            else if(albumInterface instanceof TripGroupDecorator){
                TripGroupDecorator tripGroupDecorator = (TripGroupDecorator) albumInterface;
                for(String id: tripGroupDecorator.getTrip().getAlbumIds()){
                    String urlKey = SyncAPI.getUserUrlV2("/albums/" + id);
                    api.patch(new Request(urlKey), params);
                }

                String trip_id = tripGroupDecorator.getTrip().tripId;
                SyncAPI api2 = SyncAPI.getInstance();
                // The trip response is used only when this instance's success flag is set, and is
                // then upserted through Trip.updateOrCreate.
                String tripUrl = api2.patch(new Request(SyncAPI.getUserUrlV2("/trips/" + trip_id)), params);
                if (api2.getSuccess()) {
                    JSONObject jobj = JsonUtil.safeJsonObject(tripUrl);
                    Trip.updateOrCreate(JsonUtil.convertJson(jobj));
                }
            }
        }
    }

    /**
     * Opens the SDK app-invite dialog on the current activity. The app link is the invite URL with
     * .html appended, and the preview image is taken from the code. When canShow is false or no
     * activity is held, nothing is shown. Exceptions produce the not-installed toast.
     */
    private void shareToFacebook(String code) {
        if (Util.getActivityRef() != null && Util.getActivityRef().get() != null) {
            try {
                boolean canShow = AppInviteDialog.canShow();
                if (canShow) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(Util.generateInviteUrl(code) + ".html")
                            .setPreviewImageUrl(Util.generateInvitePreviewUrl(code))
                            .build();

                    AppInviteDialog.show(Util.getActivityRef().get(), content);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, Util.getString(R.string.invite_app_button_facebook)));
            }
        }
    }

    /**
     * Routes the four intent-based networks. For facebook, email and link this method does
     * nothing, since getInviteCode handles those itself.
     */
    protected void postText(ShareExternalTypes selection, String text) {

        if (selection == ShareExternalTypes.whatsapp) {
            shareToWhatsapp(text);
        } else if (selection == ShareExternalTypes.twitter) {
            shareToTwitter(text);
        } else if (selection == ShareExternalTypes.messenger) {
            shareToMessenger(text);
        } else if (selection == ShareExternalTypes.others) {
            shareToOthers(text);
        }
    }

    /**
     * Only these four names get the rich paths in postText; every other name gets the plain text
     * share.
     */
    private boolean previewAbleApp(String appName) {
        return ("facebook".equalsIgnoreCase(appName) || "whatsapp".equalsIgnoreCase(appName) || "messenger".equalsIgnoreCase(appName)
                || "gmail".equalsIgnoreCase(appName));
    }

    /**
     * Picks the share path for the package variant. Apps outside previewAbleApp get plain text.
     * For preview apps, one image plus the text is sent when more than 10 assets are shared or
     * shareFacePhotoWithLink is set; otherwise shareToAnyApp gets the assets and the stored
     * backupPath.
     */
    protected void postText(String pkg, String text, Set<AssetInterface> assets,
                            String shareAppName, boolean shareFacePhotoWithLink) {

        if (!previewAbleApp(shareAppName)) {
            shareDeeplinkAndRichPreview(pkg, text, shareAppName);
        } else {
            // For example, 11 assets send one chosen image, while 10 assets go to shareToAnyApp.
            if ((assets != null && assets.size() > 10) || shareFacePhotoWithLink) {

                // prefer a photo with faces, otherwise the first asset
                AssetInterface assetHuman = null;
                // First is judged by the Set's iteration order. A Photo with a positive face count
                // ends the scan at once.
                for(AssetInterface asset: assets){
                    if((asset instanceof Photo) && ((Photo)asset).getFaceCountSafe() > 0){
                        assetHuman = asset;
                        break;
                    } else {
                        if (assetHuman == null) {
                            assetHuman = asset;
                        }
                    }
                }

                // An empty set leaves assetHuman null, and nothing is shared.
                if(assetHuman != null){
                    shareDeeplinkAndFacePhoto(assetHuman.getUrl(BaseImageView.size.medium), (assetHuman instanceof Photo), pkg, text, shareAppName);
                }
            } else {
                // A null set is turned into an empty list, so shareToAnyApp always receives a
                // list.
                shareToAnyApp(pkg, assets == null ? new ArrayList<>() : new ArrayList<>(assets), shareAppName, text,
                                backupPath);
            }
        }
    }

    /**
     * The three direct senders differ only in the package resource and the toast label. Each one
     * needs a context and otherwise does nothing.
     */
    private void shareToWhatsapp(String text) {
        if (Util.getAnyContext() != null) {
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.setType("text/plain");
                share.setPackage(Util.getString(R.string.invite_app_whatsapp_pkgname));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Util.getAnyContext().startActivity(share);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, Util.getString(R.string.invite_app_button_whatsapp)));
            }
        }
    }

    private void shareToTwitter(String text) {
        if (Util.getAnyContext() != null) {
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.setType("text/plain");
                share.setPackage(Util.getString(R.string.invite_app_twitter_pkgname));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Util.getAnyContext().startActivity(share);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, Util.getString(R.string.invite_app_button_twitter)));
            }
        }
    }

    private void shareToMessenger(String text) {
        if (Util.getAnyContext() != null) {
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.setType("text/plain");
                share.setPackage(Util.getString(R.string.invite_app_fb_messenger_pkgname));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Util.getAnyContext().startActivity(share);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed, Util.getString(R.string.invite_app_button_fb_messenger)));
            }
        }
    }

    /**
     * Shows a chooser over the current activity so the user picks the target. Failures are
     * reported without any toast.
     */
    public void shareToOthers(String text) {
        if (Util.getActivityRef() != null && Util.getActivityRef().get() != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Util.getActivityRef().get().startActivity(Intent.createChooser(intent, Util.getString(R.string.invite_app_button_others)));
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    /**
     * Resolves an incoming invite code. It fetches the content, upserts albums, trip, photos,
     * videos and friends, then opens the trip, else the first album, else the timeline. When
     * exactly one photo or video is included, its id is passed so that screen can start at it.
     */
    public void getInviteDetails(final String inviteCode, final Context context) {

        new VoidTask() {
            Trip firstTrip = null;
            boolean openSingleImage = false;
            Album firstAlbum = null;
            String assetId = "";

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    SyncAPI api = SyncAPI.getInstance();
                    // An empty code skips the request, so every field stays at its default and the
                    // timeline opens.
                    if (!TextUtils.isEmpty(inviteCode)) {
                        RequestParams params = new RequestParams();
                        params.put("code", inviteCode);
                        String urlKey = SyncAPI.getUserUrlV2("/invites/content");
                        String response = api.get(new Request(urlKey), params);
                        if (api.getSuccess() && !TextUtils.isEmpty(response)) {
                            // The acceptance event is tracked only for a successful, non-empty
                            // response.
                            AnalyticsLib.track("Accepted an Invite", new EventProperties("code", inviteCode));


                            JSONObject jobj = JsonUtil.safeJsonObject(response);

                            JSONArray albums = JsonUtil.safeJsonArray(jobj, "albums");
                            JSONObject tripJson = JsonUtil.safeJsonObject(jobj, "trip");
                            JSONArray photos = JsonUtil.safeJsonArray(jobj, "photos");
                            JSONArray videos = JsonUtil.safeJsonArray(jobj, "videos");
                            JSONArray friendsArray = JsonUtil.safeJsonArray(jobj, "friends");

                            for (int i = 0; i < albums.length(); i++) {
                                Album album = Album.updateOrCreate(JsonUtil.toHashGeneric(albums.getJSONObject(i)));
                                if (firstAlbum == null) {
                                    firstAlbum = album;
                                }
                            }

                            // Only a non-null, non-empty trip object counts. The trip is preferred
                            // over albums when routing.
                            if (tripJson != null && tripJson.length() > 0) {
                                Trip trip = Trip.updateOrCreate(JsonUtil.toHashGeneric(tripJson));
                                if (firstTrip == null) {
                                    firstTrip = trip;
                                }
                            }

                            // For example, one photo and no videos set openSingleImage and store
                            // that photo's id. One photo plus one video leaves assetId empty.
                            if (photos.length() + videos.length() == 1) {
                                openSingleImage = true;
                            }
                            for (int i = 0; i < photos.length(); i++) {
                                Photo photo = Photo.updateOrCreate(JsonUtil.toHashGeneric(photos.getJSONObject(i)));
                                if (openSingleImage) {
                                    assetId = photo.photoId;
                                }
                            }
                            for (int i = 0; i < videos.length(); i++) {
                                Video video = Video.updateOrCreate(JsonUtil.toHashGeneric(videos.getJSONObject(i)));
                                // A photo id fills assetId first; a video id is used only when no
                                // photo set it.
                                if (openSingleImage && TextUtils.isEmpty(assetId)) {
                                    assetId = video.videoId;
                                }
                            }
                            for (int i = 0; i < friendsArray.length(); i++) {
                                Friend.updateOrCreate(JsonUtil.toHashGeneric(friendsArray.getJSONObject(i)));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure partway through keeps whatever was stored so far, and routing
                    // still runs with the values collected.
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Both content screens get the push and fromRouting extras; the timeline gets push
                // only.
                if (firstTrip != null) {
                    Intent intent = new Intent(context, TripViewActivityNew.class);
                    intent.putExtra(States.extras.tripId.value(), firstTrip.tripId);
                    intent.putExtra(States.extras.push.value(), true);
                    intent.putExtra(States.extras.fromRouting.value(), true);
                    if (!TextUtils.isEmpty(assetId)) {
                        intent.putExtra(States.extras.currentPhotoId.value(), assetId);
                    }
                    context.startActivity(intent);
                } else if (firstAlbum != null) {
                    Intent intent = new Intent(context, AlbumViewActivityNew.class);
                    intent.putExtra(States.extras.albumId.value(), firstAlbum.albumId);
                    intent.putExtra(States.extras.push.value(), true);
                    intent.putExtra(States.extras.fromRouting.value(), true);

                    if (!TextUtils.isEmpty(assetId)) {
                        intent.putExtra(States.extras.currentPhotoId.value(), assetId);
                    }
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, TimelineActivity.class);
                    intent.putExtra(States.extras.push.value(), true);
                    context.startActivity(intent);
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }


    /**
     * Exchanges an envelope code for envelopes and upserts each one. It then opens the event
     * screen for the stored envelope with onboarding and CLEAR_TOP, or the timeline with
     * onboarding when none was stored.
     */
    public void processEventInvite(final String envelopCode, final Context context) {

        new VoidTask() {
            Envelope envelope;
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    SyncAPI api = SyncAPI.getInstance();
                    RequestParams params = new RequestParams();
                    params.put("code", envelopCode);
                    String urlKey = SyncAPI.getUserUrlV2("/invites/process_envelope");
                    String response = api.get(new Request(urlKey), params);
                    if(api.getSuccess()){
                        JSONArray jarray = JsonUtil.safeJsonArray(JsonUtil.safeJsonObject(response), "envelopes");
                        for (int i = 0; i < jarray.length(); i++) {
                            // Each iteration replaces envelope, so the last entry in the array is
                            // the one opened.
                            envelope = Envelope.updateOrCreate(JsonUtil.convertJson(jarray.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(envelope != null){
                    Intent i = new Intent(context, EventViewActivityNew.class);
                    i.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(States.extras.onboarding.value(), true);
                    context.startActivity(i);
                } else {
                    Intent intent = new Intent(context, TimelineActivity.class);
                    intent.putExtra(States.extras.push.value(), true);
                    intent.putExtra(States.extras.onboarding.value(), true);
                    context.startActivity(intent);
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }


    /**
     * Same flow as getInviteDetails, but against the public album endpoint. It reads a single
     * friend object, does no single-asset routing, and adds no fromRouting extra. Any non-null
     * trip object counts here, even an empty one.
     */
    public void getPublicAlbumInviteDetails(final String inviteCode, final Context context) {

        new VoidTask() {
            Trip firstTrip = null;

            Album firstAlbum = null;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    SyncAPI api = SyncAPI.getInstance();
                    if (!TextUtils.isEmpty(inviteCode)) {
                        RequestParams params = new RequestParams();
                        params.put("code", inviteCode);
                        String urlKey = SyncAPI.getUserUrlV2("/invites/process_public_album_trips");
                        String response = api.get(new Request(urlKey), params);
                        if (api.getSuccess() && !TextUtils.isEmpty(response)) {
                            AnalyticsLib.track("Accepted an Invite", new EventProperties("code", inviteCode));


                            JSONObject jobj = JsonUtil.safeJsonObject(response);

                            JSONArray albums = JsonUtil.safeJsonArray(jobj, "albums");
                            JSONObject tripJson = JsonUtil.safeJsonObject(jobj, "trip");
                            JSONArray photos = JsonUtil.safeJsonArray(jobj, "photos");
                            JSONArray videos = JsonUtil.safeJsonArray(jobj, "videos");
                            JSONObject friendJSON = JsonUtil.safeJsonObject(jobj, "friend");

                            for (int i = 0; i < albums.length(); i++) {
                                Album album = Album.updateOrCreate(JsonUtil.toHashGeneric(albums.getJSONObject(i)));
                                if (firstAlbum == null) {
                                    firstAlbum = album;
                                }
                            }

                            if (tripJson != null) {
                                Trip trip = Trip.updateOrCreate(JsonUtil.toHashGeneric(tripJson));
                                if (firstTrip == null) {
                                    firstTrip = trip;
                                }
                            }

                            for (int i = 0; i < photos.length(); i++) {
                                Photo.updateOrCreate(JsonUtil.toHashGeneric(photos.getJSONObject(i)));
                            }
                            for (int i = 0; i < videos.length(); i++) {
                                Video.updateOrCreate(JsonUtil.toHashGeneric(videos.getJSONObject(i)));
                            }

                            // A single friend object is expected here, unlike the friends array of
                            // getInviteDetails.
                            if(friendJSON != null)
                                Friend.updateOrCreate(JsonUtil.toHashGeneric(friendJSON));
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (firstTrip != null) {
                    Intent intent = new Intent(context, TripViewActivityNew.class);
                    intent.putExtra(States.extras.tripId.value(), firstTrip.tripId);
                    intent.putExtra(States.extras.push.value(), true);
                    context.startActivity(intent);
                } else if (firstAlbum != null) {
                    Intent intent = new Intent(context, AlbumViewActivityNew.class);
                    intent.putExtra(States.extras.albumId.value(), firstAlbum.albumId);
                    intent.putExtra(States.extras.push.value(), true);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, TimelineActivity.class);
                    intent.putExtra(States.extras.push.value(), true);
                    context.startActivity(intent);
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }
}
