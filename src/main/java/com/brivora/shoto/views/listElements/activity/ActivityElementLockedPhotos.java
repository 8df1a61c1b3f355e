/*
 * Shows a locked-photos card in two parts: a grouped view of the user's own assets that can be
 * swapped, and three locked thumbnails that preview the friend's cover assets. setNotificationData
 * picks the trip or album source, feeds both parts from the presenter and wires an action button.
 * That button opens a photo-selection dialog with all of the user's assets preselected for the
 * friend. The locked thumbnails only show a toast when tapped, and the third one can overlay a
 * count of the remaining items.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.interfaces.ActivityElementSwapPhotosCallback;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.GroupedPhotosView;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.LockedTextVideoView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityElementLockedPhotos extends ActivityElement {

    /**
     * Never changed in this class; it is passed unchanged into each selection dialog that opens.
     */
    boolean disableDisappearingShare = true;
    GroupedPhotosView photoView;
    /**
     * Three fixed locked thumbnail slots that take cover assets at positions 0, 1 and 2.
     */
    LockedTextVideoView hphoto1, hphoto2, hphoto3;
    BaseTextView actionButton;


    protected ActivityElementLockedPhotos(View v) {
        super(v);

        EventBus.getDefault().register(this);
    }

    public static ActivityElementLockedPhotos init(Context context) {
        return new ActivityElementLockedPhotos(LayoutInflater.from(context).inflate(R.layout.list_item_activity_locked_photos, null));
    }

    @Override
    protected void setupElements(View view){
        super.setupElements(view);

        photoView = (GroupedPhotosView) view.findViewById(R.id.photoView);
        // The grouped view and the locked slots both reserve a 30dp margin when they size
        // themselves.
        photoView.setupPhotosView(Util.dpToPx(30));

        hphoto1 = (LockedTextVideoView)view.findViewById(R.id.hphoto1);
        hphoto2 = (LockedTextVideoView)view.findViewById(R.id.hphoto2);
        hphoto3 = (LockedTextVideoView)view.findViewById(R.id.hphoto3);

        actionButton = (BaseTextView)view.findViewById(R.id.actionButton);

        setupLockedPhotosView(Util.dpToPx(30));
    }

    @Override
    protected RecyclerView.LayoutParams getRootLayoutParams(){
        // Reuses any existing params; because the view was inflated without a parent, a
        // full-width, wrap-height set is created when none exists.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)rootView.getLayoutParams();

        if(layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        return layoutParams;
    }

    public void setNotificationData(ActivityData data){

        if(data != null && data.isForceReset()){
            forceReset = true;
        }

        if(resetElement(data.getNotification())) {
            notification = data.getNotification();
            activityData = data;

            setAvatar(data.getFriend());
            setTitle(data.getLabel());
            setSubtitle(TimeUtil.formatDateFromISOString(notification.lastUpdated));

            // A trip target is wrapped in TripGroupDecorator so that it can be passed as an
            // AlbumInterface like a plain album.
            boolean forTrip = notification.targetType(States.targetType.trip);
            photoView.setAssets(notification.targetId, forTrip, data.getPresenter().getMyAssets(), data.getPresenter().getMyPhotoCount(), data.getPresenter().getMyVideoCount());
            AlbumInterface album = (forTrip) ? (new TripGroupDecorator(data.getPresenter().getTrip())) : data.getPresenter().getAlbum();
            photoView.setDataForPhotoSelection(album, data.getPresenter().getMyAssets(), true, new ActivityElementSwapPhotosCallback() {
                @Override
                public SetNotifier<Model> getSelectedFriends() {
                    SetNotifier<Model> set = new SetNotifier<>();
                    set.add(activityData.getFriend());
                    return set;
                }
            });

            // The locked slots use the friend's cover assets and total counts, while the grouped
            // view above uses the user's own assets and counts.
            setLockedAssets(data.getPresenter().getCoverAssets(), data.getPresenter().getPhotoCount(), data.getPresenter().getVideoCount());
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhotoSelectionAllSelected();
                }
            });

        }
        // Runs even when resetElement declines the new data, so photoView receives whichever
        // notification the card is still holding.
        photoView.setNotification(notification);
    }

    @Override
    protected void setSubtitle(String subtitleStr){
        // Ignores the formatted date it is passed and shows the presenter's subtitle span, so
        // activityData must be set before this is called.
        subtitle.setText(activityData.getPresenter().getnCardSubtitleSpan());
    }

    @Override
    protected void launchActivityDetailsTask(){
        textTask = new ActivityDetailsTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    public void clearView() {
        dismissedCard = false;
        handlingClick = false;
        // Each slot has its video icon hidden here, because setLockedAssets only ever shows the
        // icon and never hides it.
        photoView.resetElement();
        hphoto1.clearView();
        hphoto1.hideVideoIcon();
        hphoto2.clearView();
        hphoto2.hideVideoIcon();
        hphoto3.clearView();
        hphoto3.hideVideoIcon();
    }

    protected void openPhotoSelectionAllSelected() {
        List<Model> selectedFriends = new ArrayList<>();
        Model friend = activityData.getFriend();
        // The dialog opens with only this card's friend preselected as a recipient.
        selectedFriends.add(friend);

        Album album = activityData.getPresenter().getAlbum();

        PhotoSelectionDialog dialog = new PhotoSelectionDialog(rootView.getContext(), album, true);
        dialog.setAssetInterfaces(activityData.getPresenter().getMyAssets());
        dialog.setDisableDisappearingShare(disableDisappearingShare);
        dialog.setAlbum(album);
        dialog.setFromRequest(true);
        dialog.setSelectedFriends(selectedFriends);
        // Marks every asset from getMyAssets as selected, which matches the share-all action of
        // the button.
        dialog.setSelectedAllPhotos(true);
        dialog.slideUpManually();
        dialog.setNotificationKind(notification.getKind());
        dialog.setCardType(0);
        dialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onAddMemberClicked() {

            }

            @Override
            public void onDone() {
                AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.share_and_get)));
                AnalyticsLib.track("photosshared", new EventProperties("Tab", Util.getString(R.string.activity)));
                AnalyticsLib.track("sharedvialockedcard");
            }
        });

        // The tap is recorded when the dialog opens, whether or not the user finishes sharing.
        AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.share_and_get)));

    }

    public void setupLockedPhotosView(int margins) {
        // set the sizes for the locked photos view and video views

        int size = (Util.deviceDimensions().x - Util.dpToPx(40) - margins) / Util.getNumberOfGridColumns();

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)hphoto1.getLayoutParams();
        // Params are created only if a slot has none; in either case width and height are forced
        // to the square size.
        if(lp1 == null) {
            lp1 = new LinearLayout.LayoutParams(size, size);
        }

        lp1.width = size;
        lp1.height = size;
        hphoto1.setLayoutParams(lp1);


        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)hphoto2.getLayoutParams();
        if(lp2 == null) {
            lp2 = new LinearLayout.LayoutParams(size, size);
        }

        lp2.width = size;
        lp2.height = size;
        hphoto2.setLayoutParams(lp2);

        LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams)hphoto3.getLayoutParams();
        if(lp3 == null) {
            lp3 = new LinearLayout.LayoutParams(size, size);
        }

        lp3.width = size;
        lp3.height = size;
        hphoto3.setLayoutParams(lp3);
    }

    public void setLockedAssets(List<AssetInterface> coverAssets, int photoCount, int videoCount) {
        // Old listeners are removed first, so a recycled slot that gets no asset does not keep a
        // tap toast from an earlier bind.
        hphoto1.setOnClickListener(null);
        hphoto2.setOnClickListener(null);
        hphoto3.setOnClickListener(null);

        // With no cover assets, the method stops after clearing the listeners and the slots keep
        // their current images.
        if(coverAssets == null || coverAssets.isEmpty()) return;

        if(coverAssets.size() > 0) {
            AssetInterface asset = coverAssets.get(0);
            hphoto1.loadAsset(asset, BaseImageView.size.thumbnail);
            if(asset instanceof Video) {
                hphoto1.showVideoIcon();
            }

            hphoto1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message));
                }
            });
        }
        else {
            // When there are fewer cover assets than slots, the empty slots are loaded with null.
            hphoto1.loadAsset(null, BaseImageView.size.thumbnail);
        }

        if(coverAssets.size() > 1) {
            AssetInterface asset = coverAssets.get(1);
            hphoto2.loadAsset(asset, BaseImageView.size.thumbnail);
            if(asset instanceof Video) {
                hphoto2.showVideoIcon();
            }
            hphoto2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message));
                }
            });
        }
        else {
            hphoto2.loadAsset(null, BaseImageView.size.thumbnail);
        }


        if(coverAssets.size() > 2) {
            AssetInterface asset = coverAssets.get(2);
            hphoto3.loadAsset(asset, BaseImageView.size.thumbnail);
            if(asset instanceof Video) {
                hphoto3.showVideoIcon();
            }
            hphoto3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message));
                }
            });
        }
        else {

            hphoto3.loadAsset(null, BaseImageView.size.thumbnail);
        }


        // The total comes from the counts, not from the length of the cover list, so the overlay
        // can show more items than were loaded.
        int n = photoCount + videoCount;
        if(n > 3) {
            hphoto3.setTextSize(20);
            // For example, 5 photos and 2 videos give n = 7, and the third slot shows 5: itself
            // plus everything after the first two.
            hphoto3.setRemainingPhotosView(n - 2);

            // Sets the toast listener again so the overlay slot reacts to taps even when fewer
            // than three cover assets exist.
            hphoto3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.makeShortToast(Util.getString(R.string.activity_locked_photos_tap_message));
                }
            });
        }

    }

    protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }
    }
}
