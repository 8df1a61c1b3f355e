/*
 * Contract for a gallery item view whose toggle can be shown, hidden, flipped and preset as
 * checked, with separate listeners for opening an asset, clicks, long clicks and toggle taps.
 */
package com.brivora.shoto.views.images.contracts

import android.view.View

import com.brivora.shoto.interfaces.OpenAssetInterface
import com.brivora.shoto.interfaces.ToggleImageCallback

interface ToggleGalleryItemView {

    fun setInitialState(checked: Boolean)

    fun showToggle()

    fun hideToggle()

    fun toggle()

    fun setOpenAssetListener(openAssetListener: OpenAssetInterface)

    fun setOnClickListener(l: View.OnClickListener)

    fun setOnLongClickListener(l: View.OnLongClickListener)

    fun setOnToggleClickListener(toggleCallback: ToggleImageCallback)
}
