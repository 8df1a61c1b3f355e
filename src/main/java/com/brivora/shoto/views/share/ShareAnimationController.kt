/*
 * Plays the share-result banner: it styles a text view in the share view group for success or
 * error, slides it in and back out, and when the animation ends subtracts the finished share's
 * counts from the group's progress bar and totals. The progress state belongs to ShareViewGroup,
 * which this code reads and writes directly. Whether the group gets hidden depends on its two
 * totals matching after that subtraction.
 */
package com.brivora.shoto.views.share

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

import com.brivora.shoto.R
import com.brivora.shoto.lib.Util
import com.brivora.shoto.pojo.DummyShareData

class ShareAnimationController {

    /**
     * Public entry point that only forwards to the private method with the same arguments, so the
     * defaults also match.
     */
    fun toggleShareAnimation(
        shareData: DummyShareData?,
        shareViewGroup: ShareViewGroup,
        showError: Boolean = false,
        manualClick: Boolean = false
    ) = showShareCompletedAnimation(shareData, shareViewGroup, showError, manualClick)

    private fun showShareCompletedAnimation(
        shareData: DummyShareData?,
        shareViewGroup: ShareViewGroup,
        showError: Boolean = false,
        manualClick: Boolean = false
    ) {
        // Two-stage sequence: slide to translationY 0 over 800 ms, wait 500 ms, then slide to -63
        // dp over 800 ms, so the banner moves for about 2.1 s in total.
        val animator1 = ObjectAnimator
            .ofFloat(shareViewGroup.tvShareCompleted, "translationY", 0f)
            .setDuration(800)
        val animator2 = ObjectAnimator
            .ofFloat(shareViewGroup.tvShareCompleted, "translationY", Util.dpToPx(-63f))
            .setDuration(800)
        animator2.startDelay = 500
        val animatorSet = AnimatorSet()
        animatorSet.play(animator1).before(animator2)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                shareViewGroup.tvShareCompleted.visibility = View.GONE

                // Each subtraction is clamped at zero. For example, a progress bar with max 10 and
                // progress 7, and a share of 4 assets with 4 uploaded, ends with max 6 and
                // progress 3. A null shareData skips all of this.
                shareData?.let {
                    shareViewGroup.progressbar.max = Math.max(
                        0,
                        shareViewGroup.progressbar.max - it.assetsCount
                    )
                    shareViewGroup.progressbar.progress = Math.max(
                        0,
                        shareViewGroup.progressbar.progress - it.assetsUploaded
                    )

                    shareViewGroup.mMainTotalAssetsUploaded = Math.max(
                        0,
                        shareViewGroup.mMainTotalAssetsUploaded - shareData.assetsUploaded
                    )

                    shareViewGroup.mMainTotalAssets =
                        Math.max(0, shareViewGroup.mMainTotalAssets - shareData.assetsCount)

                    shareViewGroup.updateMainProgress(shareViewGroup.progressbar.progress + 1)
                }

                // The comparison runs after the subtraction, so when the last share is removed
                // both totals reach 0, count as equal, and the group is hidden.
                if (shareViewGroup.mMainTotalAssetsUploaded
                    == shareViewGroup.mMainTotalAssets
                ) {
                    // If all assets are uploaded, set the progress bar to max
                    // and hide the view
                    shareViewGroup.updateMainProgress1(shareViewGroup.progressbar.max)
                    shareViewGroup.onViewHidden()
                }
            }
        })

        // manualClick picks between the technical-error and cancelled messages; it has no effect
        // when showError is false.
        if (showError) {
            shareViewGroup.tvShareCompleted.setBackgroundColor(Util.getColor(R.color.richmedia_red))
            if (manualClick) {
                shareViewGroup.tvShareCompleted.text = Util.getString(R.string.snackbar_message_sharing_failed_technical_error)
            } else {
                shareViewGroup.tvShareCompleted.text = Util.getString(R.string.snackbar_message_sharing_cancelled)
            }
            shareViewGroup.tvShareCompleted.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.shoto_icon_sharing_error,
                0,
                0,
                0
            )
        } else {
            shareViewGroup.tvShareCompleted.setBackgroundColor(Util.getColor(R.color.green_light))
            shareViewGroup.tvShareCompleted.text =
                Util.getString(R.string.snackbar_message_sharing_success)
            shareViewGroup.tvShareCompleted.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.shoto_icon_sharing_success,
                0,
                0,
                0
            )
            // On success the bar is pushed to max right away, before the banner starts moving.
            shareViewGroup.updateMainProgress1(shareViewGroup.progressbar.max)
        }
        animatorSet.start()
        shareViewGroup.tvShareCompleted.visibility = View.VISIBLE
    }

}
