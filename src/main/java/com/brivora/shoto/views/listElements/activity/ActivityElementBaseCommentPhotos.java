/*
 * Shows an activity card with the friend's avatar, a label, a time subtitle and a single cover
 * thumbnail that opens a full-screen viewer when tapped. setNotificationData stores the
 * notification and its ActivityData, and then fills the header and calls setCardDetails. This
 * happens only when resetElement accepts the new notification. setCardDetails then reads the cover
 * assets from the presenter. showFullImage passes the whole asset list through GlobalCache and
 * only the chosen asset's id through the Intent.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TextAssetImageView;

import java.util.List;

public class ActivityElementBaseCommentPhotos extends ActivityElement {

    protected TextAssetImageView assetImageView;

    /**
     * Registers with the EventBus when the card is constructed, so each instance receives bus
     * events for its whole lifetime.
     */
    protected ActivityElementBaseCommentPhotos(View v) {
        super(v);
        EventBus.getDefault().register(this);
    }

    protected void setupElements(View view){
        super.setupElements(view);
        assetImageView = (TextAssetImageView)view.findViewById(R.id.image_asset);
    }

    public static ActivityElementBaseCommentPhotos init(Context context) {
        // The layout is inflated without a parent, so the root view starts with no RecyclerView
        // layout params of its own.
        return new ActivityElementBaseCommentPhotos(LayoutInflater.from(context).inflate(R.layout.list_item_activity_avatar_comments, null));
    }

    @Override
    protected void setupAvatarView(){
        // Uses a one-pixel border in a transparent colour, which keeps the avatar's border size
        // without showing a visible ring.
        avatar.setBorderSize(1);
        avatar.setBorderColor(Util.getColor(R.color.transparent));
    }

    public void setNotificationData(ActivityData data){
        LogUtil.controlledLog("NOX", "setNotification for id : " + data.getNotification().notificationId);

        // forceReset is set before resetElement runs, so the reset check sees the request that
        // comes with this data.
        if(data != null && data.isForceReset()){
            forceReset = true;
        }

        // Fields and views are replaced only when resetElement returns true; otherwise the card
        // keeps what it already shows.
        if(resetElement(data.getNotification())) {
            notification = data.getNotification();
            activityData = data;

            setAvatar(data.getFriend());
            setTitle(data.getLabel());
            setSubtitle(TimeUtil.formatDateFromISOString(notification.lastUpdated));

            setCardDetails();
        }
    }

    protected void setCardDetails(){
        // Only the first cover asset is shown. When the list is null or empty, nothing is cleared,
        // so the view keeps its earlier image and click listener.
        if(activityData.getPresenter().getCoverAssets() != null && activityData.getPresenter().getCoverAssets().size() > 0){
            // Clears the view before loading, so a recycled card does not flash the previous
            // thumbnail.
            assetImageView.clearView();
            assetImageView.loadAsset(activityData.getPresenter().getCoverAssets().get(0), BaseImageView.size.thumbnail);
            assetImageView.showVideoIcon(activityData.getPresenter().getCoverAssets().get(0) instanceof Video);

            final List<AssetInterface> coverAssets = activityData.getPresenter().getCoverAssets();
            assetImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the assets captured when the listener was set, so it opens the assets
                    // that this image was loaded from.
                    showFullImage(view.getContext(), coverAssets, coverAssets.get(0));
                }
            });
        }
    }

    protected void showFullImage(Context context,List<AssetInterface> assets, AssetInterface asset){
        // A null asset returns before anything is cached or launched.
        if(asset == null ) return;
        Intent i = new Intent(context, SingleImageActivity.class);

        // The viewer receives the full list through the shared cache and finds the tapped item by
        // the id extra below, so both must be set before startActivity.
        GlobalCache.getInstance().setSingleImageViewAssets(assets);

        i.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        i.putExtra(States.extras.fromRouting.value(), true);
        context.startActivity(i);
        // The tap is tracked after the viewer has been started.
        AnalyticsLib.track("likeactivitycardtap");
    }

    protected void launchActivityDetailsTask(){
        textTask = new ActivityDetailsTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {

        @Override
        protected Boolean next() {
            // Returns false once the task is cancelled and true otherwise; this is the only check
            // the task makes.
            if(isCancelled()) return false;

            return true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Does no background work, so onPostExecute runs only the inherited behaviour.
            return null;
        }
    }
}
