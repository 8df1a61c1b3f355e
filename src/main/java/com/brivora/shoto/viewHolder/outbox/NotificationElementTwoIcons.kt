/*
 * Shows an outbox notification card for rich media. When the media exists, the card shows a cover
 * image and an overlay icon; otherwise it shows a dimmed title. setupElements finds the views, and
 * setCustomIcon parses the message type and switches the card between the created and pending
 * looks. onCardClickAction opens the target trip or album, and also the first cover asset when
 * there is one. richMediaCreated and richMediaType, set in setCustomIcon, are also read by the
 * click handler, onEvent and the analytics, so setCustomIcon must run first for those to see the
 * card's real state.
 */
package com.brivora.shoto.viewHolder.outbox

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.brivora.shoto.AlbumViewActivityNew
import com.brivora.shoto.R
import com.brivora.shoto.SingleImageActivity
import com.brivora.shoto.TripViewActivityNew
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.presenter.viewHolers.RichMediaViewHolderPresenter
import com.brivora.shoto.viewHolder.viewHelper.RichMediaViewHelper
import com.brivora.shoto.views.images.BaseAppCompatImageView
import com.brivora.shoto.views.images.BaseImageView
import com.brivora.shoto.views.textViews.BaseTextView
import org.json.JSONObject

class NotificationElementTwoIcons(itemView: View) : NotificationElement(itemView) {

    var overlapingIcon: BaseAppCompatImageView? = null
    var assetView: BaseImageView? = null
    var icon: BaseAppCompatImageView? = null
    var imageContainer: View? = null
    var msg: JSONObject? = null

    /**
     * True when the notification carries at least one item. It decides the card's look, whether a
     * click also opens the cover asset, and whether onEvent may remove the card.
     */
    var richMediaCreated: Boolean = false

    /**
     * Media type from the message's type field. It stays empty until setCustomIcon runs and is
     * also sent with the tap event.
     */
    var richMediaType: String = ""

    /**
     * This card shows no timer or avatars, so both hooks do nothing.
     */
    override fun setTimer() {}

    override fun setAvatars() {}

    /**
     * Every lookup is null-safe on itemView, so a null itemView leaves all of these views unset.
     */
    override fun setupElements(itemView: View?) {
        tvTitle = itemView?.findViewById<BaseTextView>(R.id.title)
        tvSubtitle = itemView?.findViewById<BaseTextView>(R.id.subtitle)
        overlapingIcon = itemView?.findViewById<BaseAppCompatImageView>(R.id.image_overlay)
        assetView = itemView?.findViewById<BaseImageView>(R.id.image_asset)
        icon = itemView?.findViewById<BaseAppCompatImageView>(R.id.icon)
        imageContainer = itemView?.findViewById<View>(R.id.fm_image_container)
    }

    /**
     * The JSONObject constructor throws on a message that is not valid JSON, so a malformed
     * message stops this method before any view changes.
     */
    override fun setCustomIcon() {
        //get message (icon type etc)
        msg = JSONObject(notification.message)

        richMediaType = JsonUtil.safeJsonString(msg,"type")

        // Icons are set for the type in both states; only their visibility differs below.
        val richMediaViewHelper = RichMediaViewHelper(RichMediaViewHolderPresenter(), true)
        richMediaViewHelper.setIcons(overlapingIcon, icon, richMediaType)
        // A null items array counts as not created, and so does an empty one.
        richMediaCreated = outboxData.notification.items?.let { return@let it.length() > 0  } ?: false
        //if media is created show the cover asset and the overlay icon
        var tvTitle = tvTitle
        // Created look: default title color, with the image container, the cover and the overlay
        // shown; for the collage type the overlay is hidden again.
        if (richMediaCreated) {
            tvTitle.setTextColor(
                ContextCompat.getColor(
                    tvTitle.context,
                    R.color.text_color_def
                )
            )
            overlapingIcon?.visibility = View.VISIBLE
            assetView?.visibility = View.VISIBLE
            imageContainer?.visibility = View.VISIBLE
            val outboxDataCreator = outboxData.outboxDataCreator
            // The cover is loaded only when at least one cover asset exists. Otherwise the asset
            // view is shown without a new image being loaded.
            if (outboxDataCreator.coverAssets.size > 0) {
                assetView?.loadAsset(
                    outboxDataCreator.coverAssets.get(0),
                    BaseImageView.size.thumbnail
                )
            }
            //collage has no overlay icon
            if (richMediaType == "collage") overlapingIcon?.visibility =
                View.GONE
        } else {
            // Pending look: the image area collapses, and the overlay is made INVISIBLE rather
            // than GONE, so it still takes up layout space.
            imageContainer?.visibility = View.GONE
            assetView?.visibility = View.GONE
            tvTitle
                .setTextColor(
                    ContextCompat.getColor(
                        tvTitle.context,
                        R.color.splash_bg_color_dark
                    )
                )
            //icons are set but the overlay stays hidden until media is created
            overlapingIcon?.visibility = View.INVISIBLE
        }
    }

    override fun onCardClickAction() {
        val tvTitle = tvTitle

        //open the trip or album this notification targets
        val context = tvTitle.context;
        // Album is the default screen. The trip screen replaces it only when the target type is
        // trip, and in both cases the notification's target id goes into the bundle under the
        // matching key.
        var intent = Intent(context, AlbumViewActivityNew::class.java)
        val bundle = Bundle()
        if (outboxData.notification.targetType(States.targetType.trip)) {
            intent = Intent(context, TripViewActivityNew::class.java)
            //TODO Refactor
            bundle.putString(
                States.extras.tripId.value(),
                notification.targetId
            )
        } else {
            //TODO Refactor
            bundle.putString(
                States.extras.albumId.value(),
                notification.targetId
            )
        }
        intent.putExtras(bundle)
        tvTitle.context.startActivity(intent)

        //when media is created, also open the cover asset in the single image view
        if (richMediaCreated && outboxData.outboxDataCreator.coverAssets.size > 0) {
            val outboxDataCreator = outboxData.outboxDataCreator
            val asset = outboxDataCreator.coverAssets.get(0)
            val assets: MutableList<AssetInterface> = ArrayList<AssetInterface>()
            assets.add(asset)
            GlobalCache.getInstance()
                .setSingleImageViewAssets(assets)
            val assetIntent = Intent(context, SingleImageActivity::class.java)
            val assetB = Bundle()
            assetIntent.putExtra(
                States.extras.currentPhotoId.value(),
                asset.assetId
            )
            // assetB is never filled, so adding it contributes no extras.
            assetIntent.putExtras(assetB)
            tvTitle.context.startActivity(assetIntent)
        }

        // The tap is tracked after both screens have been started.
        sendAnalyticsEvents()
    }

    /**
     * capitalize upper-cases only the first letter, so collage is sent as Collage.
     */
    private fun sendAnalyticsEvents() {
        //EVENT: track NA_YouCreatedRM_CardTapped with the media type
        AnalyticsLib.track(
            "NA_YouCreatedRM_CardTapped",
            EventProperties("Type", richMediaType.capitalize())
        )
    }

    /**
     * Removal applies only while this card is pending and the updated notification is of the
     * media-created kind. The card is removed if that notification has the same id as this card's
     * notification, or if its message's notification_key equals this card's notification id.
     */
    fun onEvent(event: NotificationUpdatedEvent) {
        //while media is not created yet, remove this card once the matching
        //"media created" notification arrives
        if (!richMediaCreated) {
            //find notification where state is media created
            if (event.notification.kind(States.notificationType.mediaCreated) == true) {
                //notification is previous
                if (event.notification.notificationId == notification.notificationId) {
                    //remove from adapter
                    removeFromAdapter()
                }
                //notification id is target
                else if (JsonUtil.safeJsonString(
                        JsonUtil.safeJsonObject(event.notification.message),
                        "notification_key"
                    ) == notification.notificationId
                ) {
                    //remove from adapter
                    removeFromAdapter()
                }
            }
        }
    }
}
