/*
 * Renders a large feed card whose image, buttons and click behaviour all come from JSON stored in
 * the notification's message under generic_card_data. When the description is set, the cover loads
 * from the first cover asset or from the image_url link, and each entry of the actions array is
 * bound to the whole card or to the action button according to its target. A click hands the
 * action's type to parseGenericAction. Depending on the type, it opens an activity or deep link,
 * shares photos, images, links or an album, joins an event, opens rewards, dismisses the card, or
 * swaps in the next card's JSON. Database lookups, saving an image to disk and the next-card save
 * run on background executors. Button resets, dialogs and rebinding happen afterwards in
 * onPostExecute or in a runnable posted to the UI thread.
 */
package com.brivora.shoto.views.listElements.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.RoutingActivity;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.feature.smartShare.SharingOptions;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.JoinEnvelopeCallback;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.SharingTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericBigCard extends FeedElementPhoto {
    /**
     * Last value shown on the progress bar: the listener's reported value integer-divided by 100.
     */
    int progress = 0;
    ProgressBar progressBar;
    /**
     * Path of the cover image saved to disk for a shareImage smart share. It is reset to empty at
     * the start of each openSmartShare call, so a path from an earlier share is not handed to a
     * dialog that saved none.
     */
    String backupPath= "";


    protected GenericBigCard(View itemView) {
        super(itemView);
    }

    /**
     * Inflates the card layout without a parent view, so the root gets no layout params at
     * inflation; setupDimensions assigns them from getRootLayoutParams.
     */
    public static GenericBigCard init(Context context) {
        return new GenericBigCard(LayoutInflater.from(context).inflate(R.layout.list_item_feed_generic_big_demo
                , null));
    }

    @Override
    protected void setupElements(View view) {
        // Runs after the inherited setup. The bar is hidden first, then setImageLoadingListener
        // shows it again and hides it when loading reports completion.
        super.setupElements(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        setImageLoadingListener();
    }

    /**
     * Overridden with an empty body, so no avatar is set from the friend on this card.
     */
    @Override
    protected void setAvatar(Friend friend) {
    }

    /**
     * Empty override, so the inherited avatar view setup does not run for this card.
     */
    @Override
    protected void setupAvatarView() {
    }

    /**
     * Only applies the root layout params; the inherited dimension setup is not called.
     */
    @Override
    protected void setupDimensions() {
        RecyclerView.LayoutParams params = getRootLayoutParams();
        rootView.setLayoutParams(params);
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        // After the inherited binding, the data's force-reset flag is cleared on every bind.
        super.setNotificationData(notificationData);
        notificationData.setForceReset(false);
    }

    @Override
    protected void setDescription(SpannableString msg) {

        // title may be absent from the layout, so it is set only when present. message always gets
        // the text and is selected, which a marquee TextView needs in order to scroll.
        if (title != null) {
            title.setText(msg);
        }
        message.setText(msg);
        message.setSelected(true);
        try {
            // Re-parses the card JSON on every bind. If parsing fails, the catch below is reached
            // with the text already set but the cover and actions left unbound.
            JSONObject notificationData = JsonUtil.safeJsonObject(new JSONObject(this.notification.message), "generic_card_data");
            String coverImageLink = JsonUtil.safeJsonString(notificationData, "image_url");

            // A cover asset takes precedence: the first one loads as a thumbnail. image_url is
            // used only when the list is empty, with default cover art as the error image.
            if (!notification.getCoverAssets().isEmpty())
                coverView.getCoverViewImage1().loadAsset(notification.getCoverAssets().get(0), BaseImageView.size.thumbnail);
            else
                coverView.getCoverViewImage1().loadImageFromUriWithErrorImage(coverImageLink, R.drawable.default_cover_art);

            JSONArray btnActions = JsonUtil.safeJsonArray(notificationData, "actions");
            // Only the card and btn1 targets are bound; other targets are skipped. A new listener
            // replaces the earlier one, so if two actions target the card, the later array entry
            // wins.
            for (int i = 0; i < btnActions.length(); i++) {
                JSONObject payload = btnActions.getJSONObject(i);

                // 1. get type, target and text
                // 2. bind the action to its target (card or btn1)
                // 3. on click, call parseGenericAction with the type
                String type = JsonUtil.safeJsonString(payload, "type");
                String target = JsonUtil.safeJsonString(payload, "target");
                String text = JsonUtil.safeJsonString(payload, "text");


                // Each anonymous listener captures this iteration's type, so a click dispatches
                // the type of the action it was bound for.
                if (States.genericCardActionTargetType.card.value().equals(target)) {
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            parseGenericAction(view.getContext(), type, null);
                        }
                    });
                }

                if (States.genericCardActionTargetType.btn1.value().equals(target)) {
                    // The button is only ever made visible here. Its label is the action text
                    // uppercased, e.g. view photo becomes VIEW PHOTO.
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(text.toUpperCase());
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            parseGenericAction(view.getContext(), type, null);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // The exception is reported, not rethrown, so a malformed card still shows its
            // description text.
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Empty override, so the inherited text task does not run for this card.
     */
    @Override
    protected void launchTextTask() {

    }

    /**
     * Replaces this card in place. Off the main thread, it stores message as the notification's
     * new JSON, saves it and recomputes the label. It then posts the rebind to the UI thread,
     * setting the inherited forceReset flag before calling setNotificationData. The message must
     * wrap its data under generic_card_data, the shape setDescription reads.
     */
    protected void loadNextCardView(final String message) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                notification.message = message;
                notification.save();
                // The label is recomputed after the message changes, so the friend and text come
                // from the new card.
                Pair<Friend, SpannableString> label = notification.getLabel();
                notificationData.setFriend(label.first);
                notificationData.setLabel(label.second);
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        forceReset = true;
                        setNotificationData(notificationData);
                    }
                });
                return null;
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Shares the card's cover photos, via their album, with all friends and/or all contacts as the
     * flags select. The card is dismissed in onPostExecute whether or not a share was started.
     */
    protected  void shareAll(final SpinnerButton actionBtn, final boolean addAllFriends, final boolean addAllContacts, final String cardId){
        new VoidTask(){
            @Override
            protected Void doInBackground(Void... voids) {
                // Collects the cover asset IDs so matching Photo rows can be looked up by PhotoId;
                // e.g. two cover assets give a two-element array.
                String[] photoIds= new String[notification.getCoverAssets().size()];
                int count=0;
                for (AssetInterface assetInterface : notification.getCoverAssets()){
                    photoIds[count]=assetInterface.getAssetId();
                    count++;
                }


                List<Photo> assets=ModelUtil.searchIn(Photo.class,
                        "PhotoId", new ModelUtil.ParamsList(photoIds));
                List<AssetInterface>photos =new ArrayList<>();
                photos.addAll(assets);
                // The album comes from the first photo found. When no Photo row matches, album
                // stays null and nothing is shared.
                Album album=null;
                if (!assets.isEmpty())
                    album= assets.get(0).getAlbum();

                if (album!=null){
                    // A HashSet merges friends and contacts and drops entries that compare equal.
                    // With both flags false the target set is empty, but the share is still
                    // started.
                    Set<Model> targets = new HashSet<>();

                    if (addAllFriends){
                        targets.addAll(Friend.getAllForDisplay());
                    }
                    if (addAllContacts){
                        targets.addAll(Contact.getAll());
                    }

                    // The controller carries the selected photos and people and marks this as a
                    // generic-card share that is neither a request nor a single-photo share.
                    // SharingTask is started on its own executor from this background thread.
                    ShareController controller = new ShareController(album);
                    controller.setSelectedAssets(photos);
                    controller.setSelectedPeople(targets);
                    controller.setFromRequest(false);
                    controller.setSinglePhotoSharing(false);
                    controller.setCardName(States.notificationType.genericCard.value());
                   new SharingTask(itemView.getContext(), controller, cardId)
                            .executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // Restores the button and removes the card once the lookup finishes; the sharing
                // task itself may still be running.
                if(actionBtn!=null){
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                dismissAnimated();
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Dispatches a tapped action by type. Branches that finish their own work return early.
     * deeplink, unknown types, and sharePhotos with no cover assets fall through to the activity
     * launch at the end, which opens TimelineActivity unless a branch chose another class.
     */
    private void parseGenericAction(final Context context, String type, final SpinnerButton actionBtn) {
        AnalyticsLib.track("GenericCard_CTA");
        SoundHelper.getInstance().playTap();
        try {
            Bundle data = new Bundle();
            // The card JSON is read at click time, so it reflects any message saved by
            // loadNextCardView.
            JSONObject notificationData = JsonUtil.safeJsonObject(new JSONObject(this.notification.message), "generic_card_data");
            String coverImageLink = JsonUtil.safeJsonString(notificationData, "image_url");
            JSONObject extras = JsonUtil.safeJsonObject(notificationData, "extras");
            Class intentClass = null;

            // sharePhotos needs at least one cover asset; with none, the chain falls through and
            // TimelineActivity opens.
            if (type.equals(States.genericActionTypes.sharePhotos.value()) && !notification.getCoverAssets().isEmpty()) {
                String[] photoIds = new String[notification.getCoverAssets().size()];
                int count = 0;
                for (AssetInterface assetInterface : notification.getCoverAssets()) {
                    photoIds[count] = assetInterface.getAssetId();
                    count++;
                }
                openSmartShare(notificationData, type, context, photoIds, actionBtn);
                return;

            } else if (type.equals(States.genericActionTypes.deeplink.value())) {
                String deeplink = JsonUtil.safeJsonString(extras, "deeplink");
                // The link goes under data and forcedParse is set. The launch below moves data
                // into the intent's URI and passes forcedParse to RoutingActivity as an extra.
                data.putBoolean("forcedParse", true);
                data.putString("data", deeplink);
                intentClass = RoutingActivity.class;
                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
            } else if (type.equals(States.genericActionTypes.shareLink.value())) {
                String url = JsonUtil.safeJsonString(extras, "share_link");
                SupportUtil.shareWithOtherApps(context, url);
                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                return;
            } else if(type.equals(States.genericActionTypes.shareImage.value()) ){
                // With cover assets the image goes through smart share. Without any, the image_url
                // link is shared directly to other apps along with the caption.
                if (!notification.getCoverAssets().isEmpty()) {
                   String[] photoIds = new String[notification.getCoverAssets().size()];
                    int count = 0;
                    for (AssetInterface assetInterface : notification.getCoverAssets()) {
                        photoIds[count] = assetInterface.getAssetId();
                        count++;
                    }
                    openSmartShare(notificationData, type, context, photoIds, actionBtn);
                    String caption=JsonUtil.safeJsonString(notificationData, "caption");
                } else {
                    String caption=JsonUtil.safeJsonString(notificationData, "caption");
                    SupportUtil.shareImage(context, coverImageLink, true, caption, true, "");
                    if (actionBtn != null) {
                        actionBtn.stopLoading();
                        actionBtn.activate();
                    }
                }
                return;
            }else if (type.equals(States.genericActionTypes.nextCard.value())) {
                // Nests extras.generic_card_data under a generic_card_data key again, the shape
                // setDescription parses. E.g. extras {generic_card_data:{image_url:x}} becomes the
                // new message {generic_card_data:{image_url:x}}.
                JSONObject data1 = JsonUtil.safeJsonObject(extras, "generic_card_data");
                JSONObject cardData=new JSONObject();
                cardData.put("generic_card_data",data1);

                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                loadNextCardView(cardData.toString());
                return;

            } else if (type.equals(States.genericActionTypes.viewPhoto.value())){
                // The viewer opens only when the card has both a cover asset and at least one
                // friend; otherwise only the button is reset. Only the first cover asset is shown,
                // passed with every friend ID and face ID on the card.
                if (!notification.getCoverAssets().isEmpty() && !notification.getFriendsList().isEmpty()) {
                    String[] friendIds = new String[notification.getFriendsList().size()];
                    int count = 0;
                    for (Friend assetInterface : notification.getFriendsList()) {
                        friendIds[count] = assetInterface.friendId;
                        count++;
                    }
                    String assetId=notification.getCoverAssets().get(0).getAssetId();
                    String[] photoIds = new String[]{assetId};
                    Intent intent = new Intent(context, SingleImageActivity.class);
                    Bundle sharingData = new Bundle();
                    sharingData.putStringArray(States.extras.photoIds.value(), photoIds);
                    sharingData.putStringArray(States.extras.videoIds.value(), new String[]{});
                    sharingData.putStringArray(States.extras.friendIds.value(), friendIds);
                    sharingData.putStringArray(States.extras.faceIds.value(), notification.getFaceIds().toArray(new String[notification.getFaceIds().size()]));
                    sharingData.putString(States.extras.currentPhotoId.value(), assetId);
                    sharingData.putBoolean(States.extras.disableSingleImageActions.value(),true);
                    sharingData.putBoolean(States.extras.showTagView.value(),true);
                    sharingData.putString(States.extras.notificationId.value(), notification.notificationId);

                    intent.putExtras(sharingData);
                    // With a live activity reference, the viewer is started from that activity for
                    // a result with request code 4321. Otherwise it is started from the given
                    // context.
                    if (Util.getActivityRef() == null || Util.getActivityRef().get() == null) {
                        context.startActivity(intent);
                    } else {
                        Activity activity = Util.getActivityRef().get();
                        activity.startActivityForResult(intent, 4321);
                    }
                }
                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                return;
            } else if(type.equals(States.genericActionTypes.moreCard.value())){
                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                return;
            } else if(type.equals(States.genericActionTypes.dismissCard.value())){
                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                dismissAnimated();
                return;

            }else if (type.equals(States.genericActionTypes.joinEvent.value())) {
//<editor-fold desc="Join Event">
                final String eventCode = JsonUtil.safeJsonString(extras, "event_code");
                // Set the callback before sending the code.
                EnvelopeUtil.setEnvelopeJoinCallback(new JoinEnvelopeCallback() {
                    // On success the card is dismissed and, when an envelope comes back, its event
                    // screen opens with the envelope ID. On error only the button is reset and the
                    // card stays.
                    @Override
                    public void onEventJoined(Envelope envelope, boolean assestImported) {
                        if (actionBtn != null) {
                            actionBtn.stopLoading();
                            actionBtn.activate();
                        }
                        dismissAnimated();
                        if (envelope != null) {
                            Intent launchEvent = new Intent(itemView.getContext(), EventViewActivityNew.class);
                            launchEvent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                            itemView.getContext().startActivity(launchEvent);
                        }
                    }

                    @Override
                    public void onEventJoinError(int errorCode) {
                        if (actionBtn != null) {
                            actionBtn.stopLoading();
                            actionBtn.activate();
                        }
                    }
                });
                EnvelopeUtil.sendCode(eventCode, null, true);
                return;
//</editor-fold>
            }

            else if (type.equals(States.genericActionTypes.shareAll.value())) {
                // gf_card_id is read from the card data itself, not from extras, and is passed
                // through to SharingTask.
                boolean addAllFriends = JsonUtil.safeJsonBool(extras, "share_all_shoto_contacts");
                boolean addAllContacts = JsonUtil.safeJsonBool(extras, "share_all_non_shoto_contacts");
                String cardID=JsonUtil.safeJsonString(notificationData, "gf_card_id");
                shareAll(actionBtn, addAllFriends, addAllContacts, cardID);
                return;
            }

            else if (type.equals(States.genericActionTypes.rewards.value())){
                if (actionBtn != null) {
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                Util.openRewards(itemView.getContext());
                // The analytics event depends on the title text, and 50 is checked first. A title
                // containing both 50 and 10 tracks only Point Feed Card CTA; e.g. "Earn 100
                // points" contains 10 but not 50, so it tracks Sub Task Completed Card CTA.
                if(title!=null){
                    if(title.getText().toString().contains("50")){
                        AnalyticsLib.track("Point Feed Card CTA");
                    }else if(title.getText().toString().contains("10")){
                        AnalyticsLib.track("Sub Task Completed Card CTA");
                    }
                }
                return;
            }

            // Reached only by deeplink, by unknown types and by sharePhotos without cover assets.
            if(intentClass==null) {
                intentClass = TimelineActivity.class;
            }
            Intent intent = new Intent(context, intentClass);
            // The data string is parsed into the intent's URI and removed from the bundle, so it
            // is not also sent as an extra.
            if (data.containsKey("data")) {
                intent.setData(Uri.parse(data.getString("data")));
                data.remove("data");
            }
            intent.putExtras(data);
            // REORDER_TO_FRONT brings an already running instance of the activity forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        // Runs after the fall-through launch and after any caught exception, so a passed button is
        // restored even on failure.
        if (actionBtn != null) {
            actionBtn.stopLoading();
            actionBtn.activate();
        }
    }

    /**
     * The bar is shown before loading begins. The reported progress is integer-divided by 100, so
     * a report of 5000 shows 50, and the bar hides only when the result is exactly 100, i.e. for
     * reports from 10000 to 10099.
     */
    private void setImageLoadingListener() {
        progressBar.setVisibility(View.VISIBLE);
        coverView.getCoverViewImage1().setImageLoadingProgressListener((progress) -> {
           this.progress = progress / 100;
            progressBar.setProgress(this.progress);
            if(this.progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        });
        coverView.getCoverViewImage1().setImageLoaderProgress(true);
    }

    /**
     * Builds sharing options for the action of the given type, then opens the photos share dialog
     * with them. The first action whose type matches supplies sharing_opts, where screen defaults
     * to empty and each flag to false. If no action matches, the options stay as newly
     * constructed.
     */
    private void openSmartShare(final JSONObject notificationData, final String type, final Context context, final String[] photoIds, final SpinnerButton actionBtn){
        final SharingOptions sharingOptions= new SharingOptions();
        backupPath = "";
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JSONArray btnActions = JsonUtil.safeJsonArray(notificationData, "actions");
                    if (btnActions != null) {
                        for (int i = 0; i < btnActions.length(); i++) {
                            JSONObject payload = btnActions.getJSONObject(i);
                            String type1 = payload.optString("type","");
                            if (type1.equals(type)) {
                                JSONObject sharingOpts = payload.optJSONObject("sharing_opts");
                                if (sharingOpts == null) {
                                    sharingOpts = new JSONObject();
                                }
                                String screenType = sharingOpts.optString("screen", "");
                                boolean selectAllRecent = sharingOpts.optBoolean("select_all_recent", false);
                                boolean selectAllFriends = sharingOpts.optBoolean("select_all_friends", false);
                                boolean selectAllContacts = sharingOpts.optBoolean("select_all_contacts", false);
                                if(type.equals(States.genericActionTypes.shareImage.value())){
                                    String caption=JsonUtil.safeJsonString(notificationData, "caption");
                                    String coverImageLink = JsonUtil.safeJsonString(notificationData, "image_url");
                                      // For shareImage, the cover link is saved to disk in the
                                      // background and its path is stored in backupPath for the
                                      // dialog.
                                      backupPath = SupportUtil.saveToDisk(context, coverImageLink, true, true);
                                }
                                // Returns after the first matching action, so later actions of the
                                // same type are ignored.
                                sharingOptions.setAllData(screenType,selectAllRecent, selectAllFriends, selectAllContacts);
                                return null;
                            }
                    }
                    } } catch (JSONException e) {
                    // A JSON error is reported, and the dialog still opens with whatever options
                    // were set before it.
                    ExceptionHandler.sendException(e);
                    }
                return null;
            }
            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if(actionBtn!=null){
                    actionBtn.stopLoading();
                    actionBtn.activate();
                }
                // Runs after the background work, so the dialog receives the filled options and
                // backupPath.
                new PhotosShareDialog(context, null, photoIds, PhotosShareDialog.TYPE_GENERIC_CARD, sharingOptions,backupPath).slideUp();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());

    }

}
