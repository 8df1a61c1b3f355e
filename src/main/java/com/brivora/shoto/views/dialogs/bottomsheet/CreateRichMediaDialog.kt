/*
 * A bottom sheet where the user picks one of four rich media kinds and then creates it
 * automatically through a presenter or manually in ManualRichMediaActivity. initViews binds the
 * views, builds the callback handed to RichMediaDialogPresenter, and decides from albumInterface
 * and friend whether the automatic button is offered; setClicks then wires every tap. Each tile
 * tap stores a code in selectedRichMedia, which both buttons later read, highlights that tile's
 * icon, and either slides the controls open or, when no album or friend is set, opens the manual
 * screen at once. albumInterface and friend are read in initViews and setClicks, so they only take
 * effect if assigned before those run.
 */
package com.brivora.shoto.views.dialogs.bottomsheet

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.brivora.shoto.ManualRichMediaActivity
import com.brivora.shoto.R
import com.brivora.shoto.interfaces.AlbumInterface
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.util.ToastUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.TripGroupDecorator
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter
import com.brivora.shoto.views.textViews.AlphaBaseText

class CreateRichMediaDialog(context: Context) : BaseBottomSheetDialog(context) {

    // -1 = nothing selected, 0 = collage, 1 = video, 2 = animation, 3 = boomerang
    var selectedRichMedia = -1
    /**
     * Target for automatic or manual creation; when both this and friend are set, the automatic
     * request uses this one.
     */
    var albumInterface: AlbumInterface? = null
    lateinit var imageCollage : View
    lateinit var imageAnim : View
    lateinit var imageVideo : View
    lateinit var imageBoomer : View
    lateinit var imageClose : View
    lateinit var llCollage : LinearLayout
    lateinit var llAnim : LinearLayout
    lateinit var llVideo : LinearLayout
    lateinit var llBoomer : LinearLayout
    lateinit var btnManual : AlphaBaseText
    lateinit var btnAuto : AlphaBaseText
    lateinit var llControls : LinearLayout
    var friend : Friend? = null
    /**
     * Set true in initViews when neither albumInterface nor friend is set; then the automatic
     * button is hidden and has no listener, and a tile tap goes straight to the manual screen.
     */
    var forAllPhotos = false

    lateinit var presenter : RichMediaDialogPresenter
    /**
     * Assigned in initViews before the presenter is built, so the presenter always receives a
     * non-null callback.
     */
    var callback : RichMediaCallback? = null

    override fun initViews() {
        llCollage = findViewById<View>(R.id.ll_collage) as LinearLayout
        llAnim = findViewById<View>(R.id.ll_anim) as LinearLayout
        llVideo = findViewById<View>(R.id.ll_video) as LinearLayout
        llBoomer = findViewById<View>(R.id.ll_boomer) as LinearLayout
        imageClose = findViewById<View>(R.id.image_close)!!
        imageCollage = findViewById<View>(R.id.image_collage)!!
        imageAnim = findViewById<View>(R.id.image_anim)!!
        imageVideo = findViewById<View>(R.id.image_video)!!
        imageBoomer = findViewById<View>(R.id.image_boomer)!!
        llControls = findViewById<LinearLayout>(R.id.ll_controls)!!
        btnAuto = findViewById<AlphaBaseText>(R.id.btn_create_automatically)!!
        btnManual = findViewById<AlphaBaseText>(R.id.btn_create_manually)!!

        callback = object : RichMediaCallback {
            override fun onCreateRichMedia(success : Boolean) {
                // The sheet is dismissed on both outcomes; on failure a separate message dialog is
                // shown, so the error stays visible after this sheet closes.
                dismiss()
                if (!success) {
                    val dialog = RichMediaMessageDialog(Util.getAnyContext(), Util.getString(R.string.failed_to_create_rich_media_try_again))
                    dialog.show()
                    dialog.setData(0)
                }
            }
        }



        presenter = RichMediaDialogPresenter(callback!!)

        // Without an album or a friend there is nothing to create automatically from, so only the
        // manual path stays available.
        if (albumInterface == null && friend == null) {
            btnAuto.visibility = View.GONE
            forAllPhotos = true
        }

        setClicks()
    }

    fun setClicks() {
        // Label sent with each tile's analytics event: "Trip" for a TripGroupDecorator, the
        // localized friend_profile string when only a friend is set, otherwise "Album", including
        // when neither is set. It is computed once here, so later changes to albumInterface or
        // friend do not change it.
        var type = "Album"

        if (albumInterface is TripGroupDecorator)
            type = "Trip"
        else if (albumInterface == null && friend != null)
            type = Util.getString(R.string.friend_profile)

        llCollage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                collageTap(type)
                toggleManualPhotosCreationText(true)
            }
        })

        llAnim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                animTap(type)
                toggleManualPhotosCreationText(true)
            }
        })

        llVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                videoTap(type)
                toggleManualPhotosCreationText(true)
            }
        })

        llBoomer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               boomerangTap(type)
                toggleManualPhotosCreationText(false)
            }
        })

        imageClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // The listener is attached only when the automatic path is offered, matching the hidden
        // button in initViews.
        if (!forAllPhotos) {
            btnAuto.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (selectedRichMedia != -1) {
                        // Local copies let the null checks below smart-cast the mutable
                        // properties.
                        val albumInterface = albumInterface
                        val friend = friend

                        // If neither target is set, no request is made but the sheet is still
                        // dismissed.
                        if (albumInterface != null)
                            presenter.requestRichMedia(selectedRichMedia, albumInterface)
                        else if (friend != null)
                            presenter.requestRichMedia(selectedRichMedia, friend)

                        // Dismissed right after the request; the presenter reports the outcome
                        // later through callback, which dismisses again and may show the failure
                        // message.
                        dismiss()
                    } else {
                        ToastUtil.makeShortToast(Util.getString(R.string.failed_to_create_rich_media_select_option))
                    }
                }
            })
        }

        // This button works even with nothing selected, in which case the richMediaType extra
        // carries -1.
        btnManual.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ManualRichMediaActivity::class.java)

                // These checks are independent, so an album or trip id and a friend's user id can
                // all be added to the same intent.
                if (albumInterface is Album)
                    intent.putExtra(States.extras.albumId.value(), albumInterface!!.firstAlbumId)

                if (albumInterface is TripGroupDecorator)
                   intent.putExtra(States.extras.tripId.value(), (albumInterface as TripGroupDecorator).tripId)

                if (friend != null)
                    intent.putExtra(States.extras.userId.value(), friend!!.otherId)

                intent.putExtra(States.extras.richMediaType.value(), selectedRichMedia)
                context.startActivity(intent)
                dismiss()
            }
        })
    }

    private fun toggleManualPhotosCreationText(isPhotos: Boolean) {
        if (isPhotos) {
            btnManual.text = Util.getString(R.string.create_photos_manually)
        } else {
            btnManual.text = Util.getString(R.string.create_videos_manually)
        }
    }

    private fun collageTap(type: String) {
        // Tapping the already selected tile does nothing, so it sends no second analytics event
        // and does not re-run the controls animation.
        if (selectedRichMedia == 0)
            return

        selectedRichMedia = 0
        AnalyticsLib.track("RM_CreateCollageTapped", EventProperties("Type", type))
        imageCollage.setBackground(Util.getDrawable(R.drawable.rm_collage_bg_grad))
        imageAnim.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageVideo.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageBoomer.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))

        // With forAllPhotos, a programmatic click on the manual button opens the manual screen
        // with the new code and dismisses the sheet.
        if (forAllPhotos) {
            btnManual.performClick()
        } else {
            showControls()
        }
    }

    private fun animTap(type: String) {
        if (selectedRichMedia == 2)
            return

        // Animation is stored as 2 and video as 1, following the codes at the selectedRichMedia
        // field rather than the tile order.
        selectedRichMedia = 2
        AnalyticsLib.track("RM_CreateGifTapped", EventProperties("Type", type))
        imageCollage.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageAnim.setBackground(Util.getDrawable(R.drawable.rm_anim_bg_grad))
        imageVideo.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageBoomer.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))

        if (forAllPhotos) {
            btnManual.performClick()
        } else {
            showControls()
        }
    }

    private fun videoTap(type: String) {
        if (selectedRichMedia == 1)
            return

        selectedRichMedia = 1
        AnalyticsLib.track("RM_CreateVideoTapped", EventProperties("Type", type))
        imageCollage.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageAnim.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageVideo.setBackground(Util.getDrawable(R.drawable.rm_video_bg_grad))
        imageBoomer.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))

        if (forAllPhotos) {
            btnManual.performClick()
        } else {
            showControls()
        }
    }

    private fun boomerangTap(type: String) {
        if (selectedRichMedia == 3)
            return

        selectedRichMedia = 3
        AnalyticsLib.track("RM_CreateBoomerangTapped", EventProperties("Type", type))
        imageCollage.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageAnim.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageVideo.setBackground(Util.getDrawable(R.drawable.gray_circle_bg))
        imageBoomer.setBackground(Util.getDrawable(R.drawable.rm_boomer_bg_grad))

        if (forAllPhotos) {
            btnManual.performClick()
        } else {
            showControls()
        }
    }

    /**
     * Grows llControls from 0 to 140dp over 250 ms by rewriting its layout height on each
     * animation frame; the layout params must be RelativeLayout.LayoutParams or the cast throws.
     */
    fun showControls() {
        var lp = llControls.layoutParams as RelativeLayout.LayoutParams

        // A positive height means the controls are already open or mid-expansion, so a tap on
        // another tile does not start a second animation; a height of 0, or a negative value such
        // as wrap content, starts it.
        if (lp.height > 0)
            return

        val valueAnim = ValueAnimator.ofInt(0, Util.dpToPx(140))
        valueAnim.setDuration(250)
        valueAnim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(anim: ValueAnimator) {
                val animValue = anim.getAnimatedValue() as Int
                // The params are fetched again each frame and reassigned so the view requests a
                // new layout with the updated height.
                lp = llControls.layoutParams as RelativeLayout.LayoutParams
                lp.height = animValue
                llControls.layoutParams = lp
            }
        })
        valueAnim.start()
    }

    override fun getLayout() = R.layout.dialog_create_rich_media_dialog

    /**
     * Implemented inside initViews; the presenter calls it with false when creation fails, which
     * brings up the failure message.
     */
    interface RichMediaCallback {
        fun onCreateRichMedia(success : Boolean)
    }
}
