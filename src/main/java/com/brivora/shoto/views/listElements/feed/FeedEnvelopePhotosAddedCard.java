/*
 * Builds the feed card for envelope notifications of five kinds: created, joined, started, ended
 * and photos added. It fills a cover view, a horizontal avatar strip and message texts from the
 * notification, then routes taps by kind. setupElements creates the avatar list and adapter, and
 * setCoverDetails fills them and creates the presenter that the click paths use. For the created
 * and started kinds, doInBackGroundThread gathers cover photos and a total count, and
 * onViewPostExecute applies them to the cover. The inner presenter opens the submit flow, the
 * invite dialog or the event screen, and every tap logs an analytics event chosen by kind.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsAvatarListAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.sharing.EventPhotosUploadDialog;
import com.brivora.shoto.views.dialogs.sharing.EventShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.listElements.SpacesItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class FeedEnvelopePhotosAddedCard extends NearbyEventCard {

    /**
     * Replaced on each setCoverDetails call with one bound to the current notification's envelope,
     * so it is null until cover details have been set once.
     */
    EnvelopePhotosAddedPresenter presenter;

    protected FeedEnvelopePhotosAddedCard(View rootView) {
        super(rootView);
    }

    /**
     * Inflates with a null parent, so the root layout params from the XML are not applied until
     * the view is attached to a list.
     */
    public static FeedEnvelopePhotosAddedCard init(Context context) {
        return new FeedEnvelopePhotosAddedCard(LayoutInflater.from(context).inflate(R.layout.list_item_feed_event_received_photos, null));

    }

    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);

        // Must run here because it assigns avatarListRecyclerView and adapter, which
        // setCoverDetails fills later.
        setupFriendsList();

        tvMessage = rootView.findViewById(R.id.message);
        tvShareText = rootView.findViewById(R.id.tv_share_text);

    }

    @Override
    protected void setCoverDetails() {
        coverView.setTitle(notification.getnCoverTitle());
        coverView.setDescription(notification.getnCoverSubtitle());
        tvMessage.setText(notification.getnCoverSubtitle());
        coverView.setDefaultPhoto(R.drawable.default_nearby_event_cover);

        // The single envelope photo URL is used only while no cover assets are stored on the
        // notification. For created and started kinds, onViewPostExecute later replaces the cover
        // with the gathered assets.
        if (notification.getCoverAssets().size() == 0) {
            coverView.setCoverUrl(notification.getEnvelopePhotoUrl());
        } else {
            coverView.setCoverAssets(notification.getCoverAssets());

        }

        // Shows photos plus videos, for example 12 photos and 3 videos give 15. For created and
        // started kinds, onViewPostExecute overwrites this with the envelope's totalPhotos.
        coverView.setCountText(notification.getPhotoCount() + notification.getVideoCount());
        // Copies the friends list so that appending the envelope avatar entries leaves the
        // notification's list unchanged. The raw List lets both kinds of entry share one list, and
        // the adapter gets getTotalFriends as its total separately.
        List friendsList = new ArrayList<>(notification.getFriendsList());
        friendsList.addAll(notification.getEnvelopeAvatarUrlList());
        adapter.setData(friendsList, notification.getTotalFriends());
        adapter.setNotification(notification);
        title.setText(notification.getnCoverTitle());
        setActionButtonText();
        // Created on every bind so that a reused card acts on the envelope of the notification it
        // now shows.
        presenter = new EnvelopePhotosAddedPresenter(notification.getEnvelope());
    }

    /**
     * A joined notification for a closed envelope gets the "view" label, which matches
     * handleButtonClick treating that case as a card tap. Every other case takes the label from
     * notificationData.
     */
    private void setActionButtonText() {
        if (notification.kind(States.notificationType.envelopeJoined)) {
            if (notification.getEnvelope().isClosed()) {
                actionButton.setText(Util.getString(R.string.view));
            } else {
                actionButton.setText(notificationData.getActionButtonText());
            }
        } else {
            actionButton.setText(notificationData.getActionButtonText());
        }
    }

    /**
     * After the parent's handling, joined notifications also launch the notification's own intent.
     */
    @Override
    protected void onClickMorePhotos() {
        super.onClickMorePhotos();

        if (notification.kind(States.notificationType.envelopeJoined)) {
            notification.startIntent(itemView.getContext());
        }
    }

    /**
     * Puts the share-dialog title into the share text view without calling the parent's version.
     */
    @Override
    protected void setCardDetails(SpannableString dialogTitle) {
        tvShareText.setText(dialogTitle);
    }


    /**
     * Created notifications open the event screen without forcing the activities tab. All other
     * kinds launch the notification's intent, and the card-click analytics event is logged after
     * either path.
     */
    @Override
    public void handleClick() {

        AnalyticsLib.track("EventPhotosAddedCard_View");
        if (notification.kind(States.notificationType.envelopeCreated)) {
            presenter.openEventActivities(false);
        } else {
            notification.startIntent(rootView.getContext());
        }
        sendAnalytics(true);
    }

    /**
     * The event name comes from kind plus source: a card tap gives "_viewed" and a button tap
     * gives "_CTATapped". For example, a started envelope's button logs "EStarted_CTATapped", and
     * kinds outside the five log nothing here.
     */
    private void sendAnalytics(boolean isCardClick) {
        if (notification.kind(States.notificationType.envelopeCreated)) {
            if (isCardClick) {
                AnalyticsLib.track("ECreated_viewed");
            } else {
                AnalyticsLib.track("ECreated_CTATapped");
            }
        } else if (notification.kind(States.notificationType.envelopeJoined)) {
            if (isCardClick) {
                AnalyticsLib.track("EJoined_viewed");
            } else {
                AnalyticsLib.track("EJoined_CTATapped");
            }
        } else if (notification.kind(States.notificationType.envelopeStarted)) {
            if (isCardClick) {
                AnalyticsLib.track("EStarted_viewed");
            } else {
                AnalyticsLib.track("EStarted_CTATapped");
            }
        } else if (notification.kind(States.notificationType.envelopeEnded)) {
            if (isCardClick) {
                AnalyticsLib.track("EEnded_viewed");
            } else {
                AnalyticsLib.track("EEnded_CTATapped");
            }
        } else if (notification.kind(States.notificationType.envelopePhotosAdded)) {
            if (isCardClick) {
                AnalyticsLib.track("EPhotosAdded_viewed");
            } else {
                AnalyticsLib.track("EPhotosAdded_CTATapped");
            }
        }

    }

    @Override
    protected void doInBackGroundThread() {

        if (notification.kind(States.notificationType.envelopeCreated) || notification.kind(States.notificationType.envelopeStarted)) {
            if (notification.getCoverAssets().size() == 0) {
                List<AssetInterface> assets = notification.getEnvelope().getCoverPhotos(3);
                notification.getCoverAssets().addAll(assets);
            }
            notificationData.setTotalAssetsCount(notification.getEnvelope().totalPhotos);
        }
    }

    /**
     * Uses the same kind check as doInBackGroundThread, so it applies exactly what that step
     * prepared. This replaces the cover and the photo-plus-video count set in setCoverDetails.
     */
    @Override
    protected void onViewPostExecute() {
        if (notification.kind(States.notificationType.envelopeCreated) || notification.kind(States.notificationType.envelopeStarted)) {
            coverView.setCoverAssets(notification.getCoverAssets());
            coverView.setCountText(notificationData.getTotalAssetsCount());
        }
    }

    @Override
    protected void handleButtonClick() {

        if (notification.kind(States.notificationType.envelopePhotosAdded)) {

            handleClick();
        } else if (notification.kind(States.notificationType.envelopeStarted)) {
            presenter.openSubmit(itemView.getContext());
        } else if (notification.kind(States.notificationType.envelopeEnded)) {
            handleClick();
        } else if (notification.kind(States.notificationType.envelopeJoined)) {
            if (notification.getEnvelope().isClosed()) {
                handleClick();
            } else {
                presenter.openSubmit(itemView.getContext());
            }
        } else if (notification.kind(States.notificationType.envelopeCreated)) {
            presenter.openEnvelopeInvite(itemView.getContext());
        }
        sendAnalytics(false);
    }

    /**
     * Sets up a horizontal avatar list with 5dp spacing and attaches a fresh
     * FriendsAvatarListAdapter, which setCoverDetails later fills.
     */
    protected void setupFriendsList() {
        avatarListRecyclerView = rootView.findViewById(R.id.avatarList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarListRecyclerView.setLayoutManager(layoutManager);
        avatarListRecyclerView.addItemDecoration(new SpacesItemDecoration(Util.dpToPx(5)));
        adapter = new FriendsAvatarListAdapter();
        avatarListRecyclerView.setAdapter(adapter);

    }

    /**
     * Left empty so the parent's avatar setup does nothing for this layout, which uses the avatar
     * list instead.
     */
    @Override
    protected void setupAvatarView() {

    }

    /**
     * An inner, non-static class, so it can reach the card's itemView to start activities. It
     * keeps the envelope captured when the card was bound.
     */
    class EnvelopePhotosAddedPresenter {

        Envelope envelope;

        public EnvelopePhotosAddedPresenter(Envelope envelope) {
            this.envelope = envelope;
        }

        void openSubmit(final Context context) {

            // A closed envelope only gets a toast, and no background work or dialog follows.
            if (envelope.isClosed()) {
                ToastUtil.makeLongToast(Util.getString(R.string.feed_envelope_ended_title));
                return;
            }

            // Checks for submittable photos in doInBackground, then reads that result in
            // onPostExecute. The context is cast to AppCompatActivity for the permission request,
            // so callers must pass an activity of that type.
            new VoidTask() {
                boolean hasPhotos = false;
                boolean hasStoragePerm = false;


                @Override
                protected Void doInBackground(Void... params) {

                    hasPhotos = envelope.hasSubmittablePhotos();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    hasStoragePerm = PermissionUtil.isPermissionsGranted(context, PermissionUtil.getPermissionsStorage());
                    // When storage permission is missing, this pass only requests it and opens no
                    // dialog.
                    if (!hasStoragePerm) {
                        PermissionUtil.requestStoragePermissions((AppCompatActivity) context, PermissionUtil.REQUEST_STORAGE);
                    } else {

                        if (hasPhotos) {
                            // Once the upload dialog's callback fires, the event screen opens with
                            // the activities tab forced.
                            EventPhotosUploadDialog eventUploadDialog = new EventPhotosUploadDialog(context, new EnvelopeSubmitController(envelope));
                            eventUploadDialog.slideUp();
                            eventUploadDialog.setCallback(() -> {
                                openEventActivities(true);
                            });
                        } else {
                            // Passes the label key together with the string resource as its
                            // default text, and shows the resulting body as a long toast.
                            ToastUtil.makeLongToast(new DynamicLabel("label:toast:envelope:no_photos", Util.getString(R.string.toast_envelope_no_photos_yet)).getBody());
                        }


                    }
                }
            }.executeOnExecutor(DialogLoaderExecutor.getExecutor());


        }

        /**
         * Logs "invitetoevent" with the number of chosen contacts when sharing starts. The dialog
         * is dismissed when the members-added callback fires, whatever isMembersAdded is.
         */
        void openEnvelopeInvite(Context context) {

            EventShareDialog eventShareDialog = new EventShareDialog(context, envelope, new PhotosShareDialog.PhotoShareDialogListener() {
                @Override
                public void shareStarted(List<Object> contacts) {
                    EventProperties eventProperties = new EventProperties();
                    eventProperties.put("contacts", contacts.size());
                    AnalyticsLib.track("invitetoevent", eventProperties);
                }

                @Override
                public void onAdvanceSettingsScreenOpened(boolean isSettingsOpened, boolean isSpecialEventToggled) {

                }

                @Override
                public void onMembersAddedInEvent(PhotosShareDialog dialog, boolean isMembersAdded) {
                    dialog.dismiss();
                }

            });
            eventShareDialog.show();
        }

        /**
         * Starts EventViewActivityNew with the envelope id and the forceOpenActivitiesTab flag.
         * The flag is true after an upload and false from a card tap.
         */
        void openEventActivities(boolean shouldOpenActivities) {
            Intent eventViewIntent = new Intent(FeedEnvelopePhotosAddedCard.this.itemView.getContext(), EventViewActivityNew.class);
            eventViewIntent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
            eventViewIntent.putExtra("forceOpenActivitiesTab", shouldOpenActivities);
            FeedEnvelopePhotosAddedCard.this.itemView.getContext().startActivity(eventViewIntent);

        }
    }

}
