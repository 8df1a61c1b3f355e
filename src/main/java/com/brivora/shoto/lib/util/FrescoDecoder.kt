/*
 * A Fresco image decoder that ignores the encoded image the pipeline passes in. Instead, it
 * decodes the image fetched for its asset through GlideUtils. At construction it builds a default
 * decoder from the platform decoder of the global Fresco pipeline, so Fresco must be initialized
 * before an instance is created. Each decode call copies the asset stream into a pooled byte
 * buffer, wraps it as an encoded image, decodes it as JPEG, and then releases both references.
 */
package com.brivora.shoto.lib.util

import android.content.Context
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.decoder.DefaultImageDecoder
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.image.QualityInfo
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.platform.PlatformDecoder
import com.brivora.shoto.interfaces.AssetInterface
import java.io.InputStream

class FrescoDecoder(val assetInterface: AssetInterface, val context: Context) : ImageDecoder {

    val defaultDecoder: DefaultImageDecoder

    init {
        val imagePipelineFactory: ImagePipelineFactory = Fresco.getImagePipelineFactory()
        val platformDecoder: PlatformDecoder = imagePipelineFactory.platformDecoder
        // Only the platform decoder is supplied, because decode below calls only decodeJpeg.
        defaultDecoder = DefaultImageDecoder(null, null, platformDecoder)
    }

    companion object {
        /**
         * One pool factory in the companion object is shared by every instance, so all decoders
         * take their byte buffers from the same pools.
         */
        val poolFactory = PoolFactory(PoolConfig.newBuilder().build())
    }

    // The image is always read from the asset, not from the passed encoded image
    override fun decode(
        encodedImage: EncodedImage?,
        length: Int,
        qualityInfo: QualityInfo?,
        options: ImageDecodeOptions?
    ): CloseableImage {
        val inputStream = getInputStream(assetInterface, context)
        // use closes the asset stream once its bytes are copied into the pooled buffer, even if
        // the copy throws.
        val bytesRef = inputStream.use { poolFactory.pooledByteBufferFactory.newByteBuffer(it) }
        val closeableReference = CloseableReference.of(bytesRef)

        val encodedImageRef = EncodedImage(closeableReference)
        return try {
            // The buffer's full size is passed as the length, so the whole asset is decoded.
            defaultDecoder.decodeJpeg(encodedImageRef, bytesRef.size(), qualityInfo, options)
        } finally {
            // Both the encoded image and the reference made above are closed in finally, whether
            // decoding returns or throws.
            encodedImageRef.close()
            closeableReference.close()
        }
    }

    fun getInputStream(assetInterface: AssetInterface, context: Context): InputStream {
        return GlideUtils.getInstance().loadDataFromInputStream(assetInterface, context)
    }
}
