/*
 * Shows an activity-feed card for a face found in photos, with its current tag and a preview of
 * the cover photos. Tapping the card's action opens a photo selection dialog with all photos
 * selected. `setCardDetails` reads faces, shared-with friends, the self-tag flag and assets from
 * the presenter of `activityData` and pushes them into `faceTagView`. `sharePhotos` later reads
 * back whatever model the view then holds as selected. It passes that model to the dialog as the
 * only friend, or passes none. Analytics events tell apart shares made with a tag from shares made
 * without one.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.pojo.ActivityFragmentEventModal;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.TagShareFaceView;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityElementTagSharePhotos extends ActivityIconElementPhotos {

    TagShareFaceView faceTagView;
    /**
     * Starts false; it is forwarded to the face view only when the presenter reports a self tag.
     */
    boolean isTaggedToSelfOriginally = false;
    /**
     * Forwarded to the photo selection dialog each time `sharePhotos` runs.
     */
    private boolean disableDisappearingShare = true;

    public static ActivityElementTagSharePhotos init(Context context) {

        return new ActivityElementTagSharePhotos(
                LayoutInflater.from(context).inflate(R.layout.list_item_activity_tag_share_photos, null)
        );
    }

    protected ActivityElementTagSharePhotos(View inflate) {
        super(inflate);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);

        faceTagView = (TagShareFaceView) rootView.findViewById(R.id.faceTagView);
    }

    @Override
    protected void setupAvatarView() {
    }

    @Override
    protected void setAvatar(Friend user) {
        headerIcon.setImageResource(R.drawable.shoto_icon_am_header_tag_share);
    }

    @Override
    protected void setSubtitle(String subTitle) {
        // The `subTitle` argument is ignored in favour of the presenter's span.
        this.subtitle.setText(activityData.getPresenter().getnCardSubtitleSpan());
    }

    @Override
    protected void setupRecyclerView(Context context) {
    }

    @Override
    protected void setCardDetails() {

        // Photos start all selected only for trip-targeted notifications.
        boolean selectAll = notification.targetType(States.targetType.trip);

        faceTagView.setTitle(activityData.getPresenter().getnCoverTitle());

        List<Face> faces = activityData.getPresenter().getFaces();
        // The untagged icon is set first and stays unless a tag is found. With faces present, no
        // shared friends and no self tag, the card shows untagged.
        faceTagView.setUnTaggedIcon();
        if (faces != null && !faces.isEmpty()) {
            faceTagView.setFace(faces.get(0));
            // A shared-with friend wins over the self tag, and only the first friend is used. A
            // null first entry leaves the face untagged.
            if (!activityData.getPresenter().getSharedWithFriends().isEmpty()) {
                Model selectedModel = activityData.getPresenter().getSharedWithFriends().get(0);
                if (selectedModel == null) {
                    // Skip
                } else {
                    faceTagView.setSelectedModel(selectedModel);
                    faceTagView.setTaggedIcon();
                }
            } else if (activityData.getPresenter().isTaggedSelf()) {
                faceTagView.setTaggedToSelfOriginally(isTaggedToSelfOriginally);
                faceTagView.setTaggedIcon();
            }
            // The album is given to the view only when at least one face exists.
            faceTagView.setAlbum(activityData.getPresenter().getAlbum());
        }

        faceTagView.setActionClick(view -> sharePhotos());
        faceTagView.setAssets(notification.targetId, selectAll, activityData.getPresenter().getCoverAssets(), activityData.getPresenter().getPhotoCount(), activityData.getPresenter().getVideoCount());
        faceTagView.setNotification(notification);
        sendEvents();
    }

    void sendEvents() {
        EventProperties properties;
        // Always reports the tag-and-share type, unlike the swap card, which picks a type by
        // notification kind.
        properties = new EventProperties("Type", Util.getString(R.string.tag_and_share));
        this.addEventsToActivity(new ActivityFragmentEventModal("collpasedcardviewed", properties));
    }

    @Override
    protected void launchActivityDetailsTask() {
        this.textTask = new ActivityDetailsTask();
        this.textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    public void clearView() {
        // Only resets the two interaction flags; the face view keeps its content until the next
        // bind.
        this.dismissedCard = false;
        this.handlingClick = false;
    }

    protected void sharePhotos() {

        // The logged-in user's own model and anything that is not a `Model` are left out. A
        // self-tagged face is therefore shared with no friend preselected.
        Album album = activityData.getPresenter().getAlbum();
        List<Model> selectedFriends = new ArrayList<>();
        Object obj = faceTagView.getSelectedModel();
        if (!(obj instanceof LoggedInModel) && obj instanceof Model) {
            selectedFriends.add((Model) faceTagView.getSelectedModel());
            if (selectedFriends.size() == 1) {
                // if only one user and its null.. assume user tagged to none
                if (selectedFriends.get(0) == null) {
                    selectedFriends.clear();
                }
            }
        }

        PhotoSelectionDialog dialog = new PhotoSelectionDialog(itemView.getContext(), album, false);
        dialog.setDisableDisappearingShare(disableDisappearingShare);
        dialog.setAssetInterfaces(activityData.getPresenter().getCoverAssets());
        dialog.setSelectedFriends(selectedFriends);
        dialog.setSelectedAllPhotos(true);
        dialog.setDialogType(2);
        dialog.setTagShare(true);
        dialog.setNotificationKind(notification.getKind());
        dialog.setCardType(1);
        // `onDone` checks the list captured here, so "sharedwithouttag" is sent whenever no friend
        // was passed to the dialog.
        dialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onDone() {

                AnalyticsLib.track("collpasedcardshared", new EventProperties("type", Util.getString(R.string.tag_and_share)));
                AnalyticsLib.track("photosshared", new EventProperties("Tab", Util.getString(R.string.activity)));
                if (selectedFriends.isEmpty()) {
                    AnalyticsLib.track("sharedwithouttag");
                } else {
                    AnalyticsLib.track("tagged&shared");
                }
            }

            @Override
            public void onAddMemberClicked() {
            }
        });
        // The dialog is shown only after every setter and the callback have been applied.
        dialog.slideUpManually();

        AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.tag_and_share)));
    }

    /**
     * Does no background work; every step is the base class's `onPostExecute`.
     */
    protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {

        protected ActivityDetailsTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
