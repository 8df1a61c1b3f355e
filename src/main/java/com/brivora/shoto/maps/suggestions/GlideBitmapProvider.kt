/*
 * Renders map marker bitmaps from Glide loads. createBorderedBitmap turns image sources into
 * circular bordered thumbnails. providerSelectedModelBitmap stacks such thumbnails on a selection
 * background below a pink tile that carries name and location text. provideBitmapWithCount draws a
 * circular count badge. The four paints are set up once in init and reused on every call.
 * provideBitmapWithCount changes circlePaint's color on each call and leaves it at the badge
 * color. Every Glide load ends in submit().get(), which blocks the calling thread until the image
 * is ready.
 */
package com.brivora.shoto.maps.suggestions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils

import com.bumptech.glide.Glide
import com.brivora.shoto.R
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.FontUtil

class GlideBitmapProvider {
  val namePaint = TextPaint()
  val locationPaint = TextPaint()
  val badgeCountPaint = TextPaint()
  val circlePaint = Paint()

  /**
   * These dp values place the text baselines in providerSelectedModelBitmap: the name sits at
   * 14+10 = 24dp and the location a further 14+1 = 15dp down, at 39dp.
   */
  val nameMarginTopDp = 14
  val nameHeightDp = 10
  val locationHeightDp = 14
  val locationMarginDp = 1
  /**
   * Already in pixels, so it is added straight to pixel sizes and offsets below.
   */
  val BADGE_PADDING = Util.dpToPx(7)


  init {
    setupNamePaint()
    setupLocationPaint()
    setupBadgeCountPaint()
    setupBadgeCirclePaint()
  }

  fun setupNamePaint() {
    namePaint.color = Color.WHITE
    namePaint.isAntiAlias = true
    namePaint.style = Paint.Style.FILL
    namePaint.textSize = Util.spToPx(17f).toFloat()
    namePaint.textAlign = Paint.Align.CENTER
  }

  fun setupLocationPaint() {
    locationPaint.color = Color.WHITE
    locationPaint.isAntiAlias = true
    locationPaint.style = Paint.Style.FILL
    locationPaint.textSize = Util.spToPx(12f).toFloat()
    locationPaint.textAlign = Paint.Align.CENTER
  }

  fun setupBadgeCountPaint() {
    badgeCountPaint.color = Color.WHITE
    badgeCountPaint.isAntiAlias = true
    badgeCountPaint.style = Paint.Style.FILL
    badgeCountPaint.textSize = Util.spToPx(9f).toFloat()
    badgeCountPaint.typeface = FontUtil.FontProvider.getTypeFace(FontUtil.getFontName(0))
    badgeCountPaint.textAlign = Paint.Align.CENTER
  }

  fun setupBadgeCirclePaint() {
    circlePaint.color = Color.WHITE
    circlePaint.style = Paint.Style.FILL
  }

  /**
   * Only the first MAX_FRIENDS entries are used, and each yields exactly one bitmap in input
   * order. The entries go to Glide's load as they are.
   */
  fun createBorderedBitmap(dataList: ArrayList<Any>, thumbnailSizeWithoutBorder: Int = ThumbnailProvider.SMALL_THUMBNAIL_SIZE_DP,
                           thumbnailSizeWithBorder: Int = ThumbnailProvider.SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP, isSelected: Boolean = false): List<Bitmap> {
    // The inner image is drawn at this offset on both axes, inside the border image drawn at the
    // origin.
    val borderOffset = (ThumbnailProvider.BORDER_SIZE_DP / 2).toFloat()
    val bitmapsList = mutableListOf<Bitmap>()
    // Unselected thumbnails leave room for the count badge
    val canvasSize = if (isSelected) {
      thumbnailSizeWithBorder
    } else {
      // Because drawing starts at the top-left, the extra BADGE_PADDING is spare space on the
      // right and bottom of each canvas.
      thumbnailSizeWithBorder + BADGE_PADDING
    }
    for (url in dataList.take(ThumbnailProvider.MAX_FRIENDS)) {
      val borderBitmap = Glide.with(Util.getAnyContext()).asBitmap().load(R.drawable.circle_bg_thumbnail_border).circleCrop()
          .override(thumbnailSizeWithBorder, thumbnailSizeWithBorder).submit().get()
      val bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_4444)
      val canvas = Canvas(bitmap)
      canvas.drawBitmap(borderBitmap, 0f, 0f, null)

      val userThumbnailBitmap: Bitmap
      val placeHolderBitmap: Bitmap
      // If the load throws, the exception is reported and a placeholder without circleCrop is
      // drawn instead. The bitmap is still added, so no input entry is dropped from the result.
      try {
        userThumbnailBitmap = Glide.with(Util.getAnyContext()).asBitmap().load(url)
            .error(R.drawable.ic_user)
            .circleCrop().override(thumbnailSizeWithoutBorder, thumbnailSizeWithoutBorder).submit().get()
      } catch (e: Exception) {
        ExceptionHandler.sendException(e)
        placeHolderBitmap = Glide.with(Util.getAnyContext()).asBitmap().load(R.drawable.ic_user)
            .override(thumbnailSizeWithoutBorder, thumbnailSizeWithoutBorder).submit().get()
        canvas.drawBitmap(placeHolderBitmap, borderOffset, borderOffset, null)
        bitmapsList.add(bitmap)
        continue
      }
      canvas.drawBitmap(userThumbnailBitmap, borderOffset, borderOffset, null)
      bitmapsList.add(bitmap)
    }

    // Two thumbnails are additionally combined into one overlapping image
    if (bitmapsList.size == 2 && !isSelected) {
      val offset = Util.dpToPx(5)

      // The size used for placement is always SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP, whatever sizes
      // were passed in.
      val dst = canvasSize + offset
      val size = ThumbnailProvider.SMALL_THUMBNAIL_SIZE_WITH_BORDER_DP
      val bitmap = Bitmap.createBitmap(dst, dst, Bitmap.Config.ARGB_4444)
      val canvas = Canvas(bitmap)
      // Index 0 draws the second thumbnail at (dst - size - BADGE_PADDING, BADGE_PADDING). Index 1
      // then draws the first one 5dp further left and down, on top of it.
      bitmapsList.forEachIndexed { index, img ->
        val offsetForIndex = index * offset
        canvas.drawBitmap(bitmapsList[bitmapsList.size - 1 - index], (dst - size - offsetForIndex).toFloat() - BADGE_PADDING, offsetForIndex.toFloat() + BADGE_PADDING,
            null)
      }
      bitmapsList.add(bitmap)
    }
    return bitmapsList
  }

  /**
   * Returns the composed marker together with the width of the selection background. The width
   * clamps the wider text plus 10dp of padding to 132..200dp. For example, text 90dp wide gives
   * 100dp and becomes 132dp, while text 250dp wide gives 260dp and becomes 200dp.
   */
  fun providerSelectedModelBitmap(bitmapList: List<Bitmap>, mapViewDataModel: MapViewDataModel): Pair<Bitmap, Int> {
    val minWidth = Util.dpToPx(132).toFloat()
    val height = Util.dpToPx(170)
    val maxWidth = Util.dpToPx(200).toFloat()

    val name = mapViewDataModel.name
    val location = mapViewDataModel.location
    val bitmapTilePadding = Util.dpToPx(10)
    val bitmapTilePaddingFloat = bitmapTilePadding.toFloat()
    val bitmapWidth = Math.max(
        Math.min(
            Math.max(namePaint.measureText(name) + bitmapTilePaddingFloat, locationPaint.measureText(location) + bitmapTilePaddingFloat),
            maxWidth),
        minWidth).toInt()
    // The fixed height of 170dp holds the 63dp tile plus the 105dp selection background.
    val bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val context: Context = Util.getAnyContext()

    val bgPinkTileHeight = Util.dpToPx(63)
    val bgPinkTileSource = Glide.with(context).asBitmap().load(R.drawable.ic_pink_tile_bg).override(bitmapWidth, bgPinkTileHeight).submit().get()
    // createScaledBitmap returns the source itself when the size already matches, which the
    // identity check before recycle relies on.
    val bgPinkTile = Bitmap.createScaledBitmap(
        bgPinkTileSource,
        bitmapWidth, bgPinkTileHeight, false)

    canvas.drawBitmap(bgPinkTile, 0f, 0f, null)

    val x = (bgPinkTile.width / 2).toFloat()
    var y = Util.dpToPx(nameMarginTopDp + nameHeightDp).toFloat()
    // Text wider than the bitmap width minus padding is cut with an ellipsis at the end;
    // drawText's y is the baseline.
    canvas.drawText(TextUtils.ellipsize(name, namePaint, bitmapWidth - bitmapTilePaddingFloat, TextUtils.TruncateAt.END).toString(), x,
        y, namePaint)

    val xLocation = (bgPinkTile.width / 2).toFloat()
    y += Util.dpToPx(locationHeightDp + locationMarginDp)
    canvas.drawText(TextUtils.ellipsize(location, locationPaint, bitmapWidth - bitmapTilePaddingFloat, TextUtils.TruncateAt.END).toString(), xLocation,
        y, locationPaint)

    val bitmapSize = Util.dpToPx(105)

    val selectedImageModelBitmap: Bitmap = Glide.with(context).asBitmap().load(R.drawable.map_thumbnail_selected_bg).override(bitmapSize, bitmapSize).submit().get()
    // Horizontal offset that centers the selection background under the tile.
    val margin = (bgPinkTile.width / 2).toFloat() - selectedImageModelBitmap.width / 2

    // The selection background sits right below the pink tile
    val bitmapSelectedImageY = bgPinkTile.height.toFloat()
    canvas.drawBitmap(selectedImageModelBitmap, margin, bitmapSelectedImageY, null)

    val thumbnailSize = Util.dpToPx(65)
    val thumbnailOffset = Util.dpToPx(5)

    // One thumbnail gets a 65dp canvas; more get 70dp. Images are drawn at their own size and are
    // not scaled to fit.
    val targetSize = if (bitmapList.size == 1) {
      thumbnailSize
    } else {
      thumbnailSize + thumbnailOffset
    }

    val pair = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
    val pairCanvas = Canvas(pair)
    // Reversing makes the first list element the last one drawn, so it ends up on top, shifted 5dp
    // left and down per index.
    bitmapList.reversed().forEachIndexed { index, img ->
      val offset = index * thumbnailOffset
      pairCanvas.drawBitmap(img, (targetSize - thumbnailSize - offset).toFloat(), offset.toFloat(),
          null)
    }


    // Center the thumbnails inside the selection background
    val w = selectedImageModelBitmap.width - pair.width
    val mixWidth = w.toFloat() / 2
    val pairX = margin + mixWidth
    val pairY = bitmapSelectedImageY + (selectedImageModelBitmap.height - pair.height) / 2

    canvas.drawBitmap(pair, pairX, pairY, null)
    // The pink tile was copied onto the canvas, so a scaled copy can be recycled; the bitmap Glide
    // returned is left to Glide. Its width was already read above.
    if (bgPinkTile !== bgPinkTileSource) {
      bgPinkTile.recycle()
    }
    return Pair(bitmap, selectedImageModelBitmap.width)
  }

  /**
   * Counts below 1 also reach the else branch, so they use the 24dp size and the thousands text.
   */
  fun provideBitmapWithCount(count: Int): Bitmap {
    var size = Util.dpToPx(22)
    val text = when {
      // 1..99 is shown as is and 100..999 in a wider 24dp badge. 1000..9999 shows the first digit
      // plus R.string.k_caps (4321 gives "4" and the suffix). Above that it shows the count in
      // thousands plus the suffix (12345 gives "12" and the suffix).
      1 <= count && 99 >= count -> count.toString()
      100 <= count && 999 >= count -> {
        size = Util.dpToPx(24)
        count.toString()
      }
      // The first digit of a four-digit count is its thousands digit.
      1000 <= count && 9999 >= count -> count.toString()[0].toString() + Util.getString(R.string.k_caps)
      else -> {
        size = Util.dpToPx(24)
        (count / 1000).toString() + Util.getString(R.string.k_caps)
      }
    }
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444)
    val canvas = Canvas(bitmap)
    val radius = (size / 2).toFloat()
    // White ring around the colored badge
    circlePaint.color = Color.WHITE
    canvas.drawCircle(radius, radius, radius, circlePaint)
    circlePaint.color = Util.getColor(R.color.map_badge_color)
    canvas.drawCircle(radius, radius, radius - Util.dpToPx(2), circlePaint)
    // The baseline is 4dp below the center, which lowers the centered text.
    canvas.drawText(text, (bitmap.width / 2).toFloat(), (bitmap.width / 2).toFloat() + Util.dpToPx(4), badgeCountPaint)
    return bitmap
  }
}
