/*
 * A horizontal seek bar view that draws a tinted track, a filled part and a thumb from white icon
 * bitmaps, and turns touch drags into a progress value. onDraw works out barHeight from the view
 * height minus padding before it first reads the lazy bitmaps, so they are rasterised at that
 * height. Touches map x to progress through progressAt, and the progress setter clamps the value
 * and redraws. onValueChangeAction runs on move, up and cancel, and changing color rebuilds both
 * tint filters.
 */
package com.obsanix.hikiplayer.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.tools.view.ViewUtils

open class SeekBar : View {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)

    /**
     * The lazy bitmaps keep the height they were first built at, because drawSlice scales each one
     * into the current rect.
     */
    private val bmpThumbNormal: Bitmap by lazy { Icon.SeekThumbNormal.getBitmap(Color.WHITE, barHeight) }
    private val bmpThumbPressed: Bitmap by lazy { Icon.SeekThumbPressed.getBitmap(Color.WHITE, barHeight) }
    private val bmpSeekBg: Array<Bitmap> by lazy { createSlices(resources, Icon.SeekBg.getBitmap(Color.WHITE, barHeight)) }
    private val bmpSeekFg: Array<Bitmap> by lazy { createSlices(resources, Icon.SeekFg.getBitmap(Color.WHITE, barHeight)) }
    private val paint = Paint().apply { isAntiAlias = true }
    private val rect = Rect()
    private var barHeight = 0
    private var enabledFilter: PorterDuffColorFilter = createFilter(Color.WHITE, true)
    private var disabledFilter: PorterDuffColorFilter = createFilter(Color.WHITE, false)
    var onValueChangeAction: () -> Unit = {}

    var progress = 0
        set(value) {
            // The value is clamped against max at the time it is set, so max should be assigned
            // before progress.
            field = value.coerceIn(0, max)
            invalidate()
        }
    var max = 0
        set(value) {
            field = value
            invalidate()
        }
    var color = Color.WHITE
        set(value) {
            field = value
            enabledFilter = createFilter(value, true)
            disabledFilter = createFilter(value, false)
            invalidate()
        }

    /**
     * MULTIPLY tints the white icons with the colour. With alpha 128 the result alpha is halved,
     * so a disabled bar draws at about half opacity.
     */
    private fun createFilter(color: Int, enabled: Boolean) =
            PorterDuffColorFilter(ColorUtils.setAlphaComponent(color, if (enabled) 255 else 128), PorterDuff.Mode.MULTIPLY)

    private fun drawSlice(bitmap: Bitmap, canvas: Canvas, left: Int, top: Int, right: Int, bottom: Int) {
        rect.set(left, top, right, bottom)
        canvas.drawBitmap(bitmap, null, rect, paint)
    }

    private fun progressAt(x: Float): Int {
        // The track is inset by half the bar height on each side, matching the thumb-centre range
        // in onDraw. For example, with width 200, height 24, no padding and max 100, x=100 gives
        // 100*(100-12)/176 = 50. Touches past the ends fall outside 0..max and the progress setter
        // clamps them.
        val h = (height - paddingTop - paddingBottom) / 2
        val leftPadding = paddingLeft + h
        val rightPadding = paddingRight + h
        return (max * (x - leftPadding) / (width - leftPadding - rightPadding)).toInt()
    }

    // Splits the bar bitmap into a left cap, a 2px stretchable middle strip and a right cap
    private fun createSlices(resources: Resources, bitmap: Bitmap): Array<Bitmap> {
        val paint = Paint()
        // With barHeight 24, the left cap copies columns 0–11. The middle strip is drawn at offset
        // -11, so it takes columns 11 and 12. The right cap is drawn at offset -12 and takes
        // columns 12–23.
        return arrayOf(
                Bitmap.createBitmap(barHeight / 2, barHeight, Bitmap.Config.ARGB_8888)
                        .also { bmp -> Canvas(bmp).drawBitmap(bitmap, 0f, 0f, paint) },
                Bitmap.createBitmap(2, barHeight, Bitmap.Config.ARGB_8888)
                        .also { bmp -> Canvas(bmp).drawBitmap(bitmap, 1f - barHeight / 2f, 0f, paint) },
                Bitmap.createBitmap(barHeight / 2, barHeight, Bitmap.Config.ARGB_8888)
                        .also { bmp -> Canvas(bmp).drawBitmap(bitmap, -barHeight / 2f, 0f, paint) }
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled leaves the gesture to the parent.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                invalidate()
                // This keeps scrolling parents from taking the gesture over while the user drags
                // horizontally.
                parent?.requestDisallowInterceptTouchEvent(true)
                // A down event moves the thumb without calling the listener, so a plain tap is
                // reported only on release.
                progress = progressAt(event.x)
            }
            MotionEvent.ACTION_MOVE -> {
                progress = progressAt(event.x)
                onValueChangeAction()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                invalidate()
                onValueChangeAction()
            }
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // EXACTLY and AT_MOST both take the offered size. The 120×24dp default applies only when
        // the size is unspecified.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ViewUtils.dpToPx(resources, 120) else MeasureSpec.getSize(widthMeasureSpec)
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ViewUtils.dpToPx(resources, 24) else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        barHeight = height - paddingBottom - paddingTop
        if (barHeight <= 0) return
        val left = paddingLeft
        val right = width - paddingRight
        val top = paddingTop
        val bottom = height - paddingBottom
        val h = barHeight / 2
        // When max is 0 the ratio is 0, which avoids dividing by zero and puts the thumb at the
        // left end.
        val progress = if (max == 0) 0f else progress.toFloat() / max
        // The thumb centre stays between left+h and right-h. For example, with width 200, height
        // 24, no padding and a ratio of 0.5, x = 12 + 176 × 0.5 = 100.
        val x = (left + h + (right - left - h * 2) * progress).toInt()
        paint.colorFilter = if (isEnabled) enabledFilter else disabledFilter
        // The caps keep a fixed width of h and only the 2px middle strip stretches, so the rounded
        // ends do not distort.
        drawSlice(bmpSeekBg[0], canvas, left, top, left + h, bottom)
        drawSlice(bmpSeekBg[1], canvas, left + h, top, right - h, bottom)
        drawSlice(bmpSeekBg[2], canvas, right - h, top, right, bottom)
        if (isEnabled) {
            // The fill is drawn only when enabled, and its right cap starts at x so the fill ends
            // under the thumb.
            drawSlice(bmpSeekFg[0], canvas, left, top, left + h, bottom)
            drawSlice(bmpSeekFg[1], canvas, left + h, top, x, bottom)
            drawSlice(bmpSeekFg[2], canvas, x, top, x + h, bottom)
        }
        // The thumb is a barHeight-sized square centred on x, drawn last so it sits on top of the
        // track.
        drawSlice(if (isPressed) bmpThumbPressed else bmpThumbNormal, canvas, x - h, top, x + h, bottom)
    }
}
