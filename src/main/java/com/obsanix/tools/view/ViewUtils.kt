/*
 * Gathers static view helpers. These cover unit conversion, visibility and tint on batches of
 * nullable views, toasts, theme lookups, API-level fallbacks chosen through DeviceUtils checks,
 * widget background bitmaps and sampled bitmap decoding. Vararg helpers skip null entries. The
 * object holds shared state-set arrays and one scratch location array that every verticalDistance
 * call overwrites.
 */
package com.obsanix.tools.view

import android.R.attr.state_checked
import android.R.attr.state_pressed
import android.R.attr.state_window_focused
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.StateSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Toast

import com.obsanix.tools.R
import com.obsanix.tools.util.DeviceUtils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

object ViewUtils
{
  private val pressedState: IntArray = intArrayOf(state_pressed, state_window_focused)
  private val checkedState: IntArray = intArrayOf(state_checked)
  private val tmpLocation = intArrayOf(0, 0)

  // Returns the array itself, not a copy, so changing its entries changes the states that
  // setRippleColor uses.
  fun getPressedState() = pressedState
  fun getCheckedState() = checkedState

  // Adding 0.5 rounds non-negative results to the nearest pixel: 20 dp at density 2.625 gives
  // 52.5, plus 0.5, so 53.
  fun dpToPx(res: Resources, dp: Int) = (dp * res.displayMetrics.density + 0.5f).toInt()

  fun setVisible(visible: Boolean, vararg views: View?) {
    for (v in views)
      if (v != null)
        v.visibility = if (visible) View.VISIBLE else View.GONE
  }

  fun tintImageViews(color: Int, vararg imageViews: ImageView?) {
    for (iv in imageViews)
      if (iv != null)
        iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
  }

  fun tintDrawables(color: Int, vararg drawables: Drawable?) {
    for (d in drawables)
      if (d != null)
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
  }

  fun setWeight(weight: Float, vararg views: View?) {
    for (v in views)
      (v?.layoutParams as? LinearLayout.LayoutParams)?.weight = weight
  }

  fun forEachChild(vg: ViewGroup, action: (View) -> Unit) {
    for (i in 0 until vg.childCount)
      action(vg.getChildAt(i))
  }

  fun removeFromParent(v: View) = (v.parent as? ViewGroup)?.removeView(v)

  fun showToast(ctx: Context, resId: Int, isLong: Boolean = false) {
    Toast.makeText(ctx, resId, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
  }

  fun showToastText(ctx: Context, message: String, isLong: Boolean = false) {
    Toast.makeText(ctx, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
  }

  fun getThemeColor(ctx: Context, attr: Int, defaultColor: Int): Int {
    // Reads the one requested attribute at index 0, falling back to defaultColor, and recycles the
    // TypedArray before returning.
    with(ctx.obtainStyledAttributes(TypedValue().data, intArrayOf(attr))) {
      val color = getColor(0, defaultColor)
      recycle()
      return color
    }
  }

  // Calls action only on leaf views, found depth-first; ViewGroups, including the root, are walked
  // but never passed to action.
  fun forEachRecursive(view: View, action: (View) -> Unit) {
    if (view is ViewGroup) {
      for (i in 0..view.childCount - 1)
        forEachRecursive(view.getChildAt(i), action)
    }
    else action(view)
  }

  fun setRippleColor(color: Int, vararg drawables: Drawable?) {
    drawables.forEach {
      if (DeviceUtils.isLollipop() && it is RippleDrawable) {
        // The pressed state and the wildcard both map to the same colour, so the ripple uses it in
        // every state.
        val colorStateList = ColorStateList(arrayOf(pressedState, StateSet.WILD_CARD), intArrayOf(color, color))
        it.setColor(colorStateList)
      }
      // Runs for every entry, ripple or not, so each drawable also gets a MULTIPLY filter; nulls
      // are skipped inside tintDrawables.
      tintDrawables(color, it)
    }
  }

  fun setBackgroundCompat(view: View, drawable: Drawable) {
    if (DeviceUtils.isJellyBean())
      view.background = drawable
    else
      @Suppress("DEPRECATION")
      view.setBackgroundDrawable(drawable)
  }

  fun setImageAlpha(imageView: ImageView, alpha: Float) {
    if (DeviceUtils.isHoneycomb())
      imageView.alpha = alpha
    else
      @Suppress("DEPRECATION")
      imageView.setAlpha((alpha * 255).toInt())
  }

  fun verticalDistance(view1: View, view2: View): Int {
    view1.getLocationOnScreen(tmpLocation)
    // The first y is copied out before the second lookup overwrites the shared array. The result
    // is positive when view2 sits lower on screen.
    val offset = tmpLocation[1]
    view2.getLocationOnScreen(tmpLocation)
    return tmpLocation[1] - offset
  }

  fun removeLayoutListener(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
    if (DeviceUtils.isJellyBean())
      view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    else
      @Suppress("DEPRECATION")
      view.viewTreeObserver.removeGlobalOnLayoutListener(listener)
  }

  fun drawWidgetBackground(res: Resources, views: RemoteViews, color: Int, cornerRadius: Int) {
    with(Paint()) {
      isAntiAlias = true
      style = Paint.Style.FILL
      setColor(color)
      val radius = cornerRadius.toFloat()
      // Each corner is a size-by-size bitmap holding one quarter of a rounded rectangle twice that
      // size, offset so only the wanted corner falls inside. Here the rectangle is centred on the
      // bitmap's top-left, which leaves its bottom-right corner.
      val size = dpToPx(res, 20)
      val fSize = size.toFloat()
      Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).let {
        Canvas(it).drawRoundRect(RectF(-fSize, -fSize, fSize, fSize), radius, radius, this)
        views.setImageViewBitmap(R.id.imageBgRightBottom, it)
      }
      Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).let {
        Canvas(it).drawRoundRect(RectF(0f * fSize, -fSize, 2f * fSize, fSize), radius, radius, this)
        views.setImageViewBitmap(R.id.imageBgLeftBottom, it)
      }
      Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).let {
        Canvas(it).drawRoundRect(RectF(0f * fSize, 0f * fSize, 2f * fSize, 2f * fSize), radius, radius, this)
        views.setImageViewBitmap(R.id.imageBgLeftTop, it)
      }
      Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).let {
        Canvas(it).drawRoundRect(RectF(-fSize, 0f * fSize, fSize, 2f * fSize), radius, radius, this)
        views.setImageViewBitmap(R.id.imageBgRightTop, it)
      }
      // One 2x2 solid bitmap is shared by the top, middle and bottom image views.
      with(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), {
        Canvas(this).drawColor(color)
        views.setImageViewBitmap(R.id.imageBgTop, this)
        views.setImageViewBitmap(R.id.imageBgMiddle, this)
        views.setImageViewBitmap(R.id.imageBgBottom, this)
      })
    }
  }

  fun decodeSampledBitmap(file: File?, bs: ByteArray?, reqWidth: Int, reqHeight: Int) =
      if (reqWidth > 0 && reqHeight > 0 && (file != null || bs != null))
        BitmapFactory.Options().apply { inJustDecodeBounds = true }.let { options ->
          try {
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inDither = false
            options.inJustDecodeBounds = true
            (if (file != null) FileInputStream(file.absolutePath) else if (bs != null) ByteArrayInputStream(bs) else null)?.use { stream ->
              BitmapFactory.decodeStream(stream, null, options)
              val width = options.outWidth
              val height = options.outHeight

              // Calculate inSampleSize
              var inSampleSize = 1

              if (height > reqHeight || width > reqWidth) {

                val halfHeight = height shr 1
                val halfWidth = width shr 1

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize > reqHeight) && (halfWidth / inSampleSize > reqWidth)) {
                  inSampleSize = inSampleSize shl 1
                }
              }
              options.inSampleSize = inSampleSize
              options.inJustDecodeBounds = false
              val sample = if (file != null) BitmapFactory.decodeFile(file.absolutePath, options) else if (bs != null) BitmapFactory.decodeByteArray(bs, 0, bs.size, options) else null
              // The ratio comes from the original dimensions, so the output fits the request
              // whatever the sample size. 4000 by 3000 gives 0.125, so 500 by 375, and a 200 by
              // 100 source scales up to 500 by 250.
              val ratio = Math.min(reqWidth.toFloat() / width, reqHeight.toFloat() / height)
              val newWidth = (ratio * width).toInt()
              val newHeight = (ratio * height).toInt()
              // When the ratio leaves the original dimensions unchanged, the sample is returned as
              // is. Otherwise it is recycled once createScaledBitmap returns a different bitmap.
              if (sample == null || (width == newWidth && height == newHeight)) sample else Bitmap.createScaledBitmap(sample, newWidth, newHeight, true).also { n -> if (n != sample) sample.recycle() }
            }
          } catch(e: Exception) {
            null
          }
        }
      else
        null
}
