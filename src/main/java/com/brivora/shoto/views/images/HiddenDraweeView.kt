/*
 * A Fresco drawee view that hands image decoding to a FrescoDecoder built from an AssetInterface.
 * setAsset builds a request on the placeholder drawable resource, attaches decode options that
 * carry the custom decoder, and installs a new controller. The same drawable is also set as the
 * placeholder and the failure image.
 */
package com.brivora.shoto.views.images

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.brivora.shoto.R
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.util.FrescoDecoder

class HiddenDraweeView : SimpleDraweeView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setAsset(assetInterface: AssetInterface) {
        val frescoDecoder = FrescoDecoder(assetInterface, context)
        val options = ImageDecodeOptions.newBuilder().setCustomImageDecoder(frescoDecoder).build()
        // The placeholder resource id is only the source the request fetches. Decoding goes
        // through the custom decoder in options.
        val imageRequest = ImageRequestBuilder.newBuilderWithResourceId(getPlaceHolder())
                .setImageDecodeOptions(options)
                .build()

        hierarchy.setPlaceholderImage(getPlaceHolder())
        // Because the failure image matches the placeholder, a failed decode looks the same as a
        // load still in progress.
        hierarchy.setFailureImage(getPlaceHolder())
        // Replaces any earlier controller, so each setAsset call starts a fresh request.
        controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build()
    }

    @DrawableRes
    protected fun getPlaceHolder(): Int {
        return R.drawable.overlay_image_black_10
    }
}
