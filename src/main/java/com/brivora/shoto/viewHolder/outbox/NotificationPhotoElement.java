/*
 * Extends the notification row with a photo thumbnail: after the base bind it keeps the first
 * cover asset and loads its thumbnail. Card taps are routed by kind to a single-image screen for
 * that asset, to the album or trip screen, or to the event screen. Two more EventBus handlers
 * remove the row when its asset is hidden or deleted.
 */
package com.brivora.shoto.viewHolder.outbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.views.images.BaseImageView;

public class NotificationPhotoElement extends NotificationElement {

    BaseImageView image;
    /**
     * The first cover asset from the last bind, or null; openSingleImage and the hide and delete
     * handlers read it.
     */
    AssetInterface asset;


    public NotificationPhotoElement(View itemView) {
        super(itemView);
    }

    @Override
    protected void setupElements(View v) {
        super.setupElements(v);
        image = (BaseImageView) v.findViewById(R.id.image);
    }

    @Override
    public void setData(OutboxData data) {
        super.setData(data);
        // Only the first cover asset is shown and kept. Without cover assets, asset is null.
        if (data.getOutboxDataCreator().getCoverAssets() != null && data.getOutboxDataCreator().getCoverAssets().size() > 0) {
            asset = data.getOutboxDataCreator().getCoverAssets().get(0);
            image.loadAsset(asset, BaseImageView.size.thumbnail);
        } else {
            asset = null;
        }
    }

    /**
     * Replaces the base routing entirely. Likes open the photo with the likes panel when subjectId
     * equals Constants.user_id(), and comments open it with the comments panel under the same
     * test. Profile and feed posts open it plain, album changes and downloads open the album, and
     * envelope joins open the event.
     */
    @Override
    protected void onCardClickAction() {

        presenter.sendAnalyticsEventOnCardClicked();

        if (notification.kind(States.notificationType.photoLike)) {
            openSingleImage(false, Constants.user_id().equals(notification.subjectId));
        } else if (notification.kind(States.notificationType.photoComment)) {
            openSingleImage(Constants.user_id().equals(notification.subjectId), false);
        } else if (notification.kind(States.notificationType.userProfile) ||
                notification.kind(States.notificationType.feedPost)) {
            openSingleImage(false, false);
        } else if (notification.kind(States.notificationType.albumChange)) {
            openAlbum();
        } else if (notification.kind(States.notificationType.photosDownloaded)) {
            openAlbum();
        } else if (notification.kind(States.notificationType.envelopeJoined)) {
            openEvent(false);
        }
    }

    /**
     * Opens the single-image screen on the stored asset as a one-photo list, and does nothing
     * without an asset. showComments wins over showLikes; when both are false, neither extra is
     * set.
     */
    void openSingleImage(boolean showComments, boolean showLikes) {
        if (asset == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(States.extras.albumId.value(), asset.getAlbumId());
        extras.putString(States.extras.currentPhotoId.value(), asset.getAssetId());
        extras.putStringArray(States.extras.photoIds.value(), new String[]{asset.getAssetId()});

        if (showComments) {
            extras.putBoolean(States.extras.showComments.value(), true);
            extras.putBoolean(States.extras.showLikes.value(), false);
        } else if (showLikes) {
            extras.putBoolean(States.extras.showComments.value(), false);
            extras.putBoolean(States.extras.showLikes.value(), true);
        }

        Intent intent = new Intent(itemView.getContext(), SingleImageActivity.class);
        intent.putExtras(extras);
        itemView.getContext().startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // EventBus
    // ------------------------------------------------------------------------------------------

    public void onEvent(AssetsHideEvent ahe) {
        // Only the first asset in the hidden collection is compared. For example, hiding A and B
        // removes a row showing A only if A comes first in iteration order.
        if (asset != null && ahe.getAssets() != null && !ahe.getAssets().isEmpty() &&
                ahe.getAssets().iterator().next().getAssetId().equals(asset.getAssetId())) {
            ThreadUtil.postToUiThread(() -> removeFromAdapter());
        }
    }

    public void onEvent(AssetsDeletedEvent ade) {
        // A deleted asset whose id matches the shown asset removes the row, posted to the UI
        // thread.
        if (asset != null && ade.getAsset() != null && ade.getAsset().getAssetId().equals(asset.getAssetId())) {
            ThreadUtil.postToUiThread(() -> removeFromAdapter());
        }
    }
}
