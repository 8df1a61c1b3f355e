/*
 * Builds a Fresco subscriber that turns a decoded animated image into a saved thumbnail. On a
 * result, the image becomes an animated drawable, which is rendered to a 300x300 bitmap. A copy of
 * that bitmap is written as thumbnail.jpg under the asset's resized base path. The caller's
 * semaphore is released in both the result and failure callbacks, so a thread waiting on it can
 * continue. The Drawable.toBitmap extension does the rendering.
 */
package com.brivora.shoto.presenter.workers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.image.CloseableImage
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.FileUtil
import com.brivora.shoto.threads.workers.ImageSaveWorker
import com.brivora.shoto.views.images.BaseImageView
import java.util.concurrent.Semaphore

object GifDataSubscriber {
    /**
     * The caller is expected to hold a permit on lock; each callback below gives one back.
     */
    fun provideGifDataSubscriber(
        lock: Semaphore,
        asset: AssetInterface
    ): BaseDataSubscriber<CloseableReference<CloseableImage>> {
        return object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                var result: CloseableReference<CloseableImage>? = null
                try {
                    result = dataSource?.result
                    val image = result?.get()
                    val imagePipelineFactory = Fresco.getImagePipelineFactory()
                    val animatedDrawableFactory = imagePipelineFactory
                            .getAnimatedDrawableFactory(Util.getAnyContext())
                    // Each step is null-safe, so a missing result, image or factory simply skips
                    // the save and still reaches the finally block.
                    val drawable = animatedDrawableFactory?.createDrawable(image)
                    // The size is fixed at 300x300 whatever the source aspect ratio. A null config
                    // means ARGB_8888 unless the drawable is a BitmapDrawable.
                    val bitmap = drawable?.toBitmap(300, 300, null)
                    bitmap?.let {
                        // The immutable copy is what gets saved and then recycled once the save
                        // returns.
                        val smallestBitmap = it.copy(it.config, false)
                        val basePath = (FileUtil.getResizedBasePath(asset)
                                + "/" + "thumbnail.jpg")
                        val videoThumbResizer = ImageSaveWorker(smallestBitmap, basePath, "1",
                                BaseImageView.size.thumbnail)
                        // run() is called directly, so the file is written on this thread before
                        // the lock is released.
                        videoThumbResizer.run()

                        smallestBitmap.recycle()
                    }

                } catch (e: Exception) {
                    ExceptionHandler.sendException(e)

                } finally {
                    // Runs on success and on exception alike, so a waiter is never left blocked by
                    // a failed save. The result reference is closed even when it is null.
                    lock.release()
                    CloseableReference.closeSafely(result)
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                lock.release()
            }

        }
    }

    /**
     * A BitmapDrawable whose config matches, or is unconstrained, returns its own bitmap at
     * intrinsic size, or a filtered scaled copy at other sizes. Any other drawable is drawn onto a
     * fresh bitmap of the requested size.
     */
    fun Drawable.toBitmap(
        width: Int = intrinsicWidth,
        height: Int = intrinsicHeight,
        config: Bitmap.Config? = null
    ): Bitmap {
        if (this is BitmapDrawable) {
            if (config == null || bitmap.config == config) {
                // Fast-path to return original.
                if (width == intrinsicWidth && height == intrinsicHeight) {
                    return bitmap
                }
                return Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
        }

        val bounds = getBounds()
        val left = bounds.left
        val top = bounds.top
        val right = bounds.right
        val bottom = bounds.bottom

        val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
        // The bounds are stretched to the target so drawing fills the whole bitmap. They are then
        // restored so the drawable's placement elsewhere is unchanged.
        setBounds(0, 0, width, height)
        draw(Canvas(bitmap))
        setBounds(left, top, right, bottom)
        return bitmap
    }
}
