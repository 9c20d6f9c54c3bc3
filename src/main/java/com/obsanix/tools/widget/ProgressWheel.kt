/*
 * Draws a circular progress indicator: a full rim circle with a bar arc on top, inside a square
 * centred in the view. Width and colour setters push their values into the two paints, and
 * onSizeChanged fixes the square. When spinning, onDraw advances the arc after each frame and
 * posts another redraw. Otherwise the bar runs clockwise from the top for progress degrees.
 */
package com.obsanix.tools.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.obsanix.tools.view.ViewUtils

/**
 * Progress wheel widget
 */
class ProgressWheel : View {

    /**
     * Spinning arc length in degrees; it grows by half the spin speed per frame and resets to -360
     * on reaching 360.
     */
    private var sweepAngle: Int = 0
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    /**
     * Set only by updateBounds, so a later change to barWidth or padding shows only at the next
     * size change.
     */
    private val circleBounds = RectF()
    private val rimPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    private val barPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }

    constructor(ctx: Context) : super(ctx) {
        loadDefaults()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        loadDefaults()
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        loadDefaults()
    }

    /**
     * Each width and colour setter reapplies all four values, so loadDefaults also applies the
     * default colours: opaque white bar (-1) and transparent rim (0).
     */
    var barWidth = 20
        set(value) {
            field = value
            updatePaints()
        }

    var rimWidth = 20
        set(value) {
            field = value
            updatePaints()
        }

    var rimColor = 0
        set(value) {
            field = value
            updatePaints()
        }

    var spinning = true
        set(value) {
            field = value
            postInvalidate()
        }

    var barColor = -1
        set(value) {
            field = value
            updatePaints()
        }

    var spinSpeed = 2

    var progress = 0
        set(value) {
            // 370 becomes 10, and -370 becomes -10, because % keeps the sign of the dividend.
            field = value % 360
            postInvalidate()
        }

    private fun loadDefaults() {
        barWidth = ViewUtils.dpToPx(resources, 3)
        rimWidth = ViewUtils.dpToPx(resources, 3)
        spinSpeed = ViewUtils.dpToPx(resources, 2)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        updateBounds()
        invalidate()
    }

    private fun updatePaints() {
        rimPaint.color = rimColor
        rimPaint.strokeWidth = rimWidth.toFloat()
        barPaint.color = barColor
        barPaint.strokeWidth = barWidth.toFloat()
    }

    private fun updateBounds() {
        // Example: a 200 by 100 view with no padding and barWidth 10 gives a square from x 60 to
        // 140 and y 10 to 90.
        val min = Math.min(viewWidth, viewHeight)
        val deltaX = viewWidth - min
        val deltaY = viewHeight - min
        val topBound = paddingTop + deltaY / 2
        val bottomBound = deltaY / 2 + paddingBottom
        val leftBound = paddingLeft + deltaX / 2
        val rightBound = deltaX / 2 + paddingRight
        circleBounds.left = (leftBound + barWidth).toFloat()
        circleBounds.top = (topBound + barWidth).toFloat()
        circleBounds.right = (width - rightBound - barWidth).toFloat()
        circleBounds.bottom = (height - bottomBound - barWidth).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawArc(circleBounds, 360f, 360f, false, rimPaint)
        if (spinning) {
            canvas.drawArc(circleBounds, (progress - 90).toFloat(), sweepAngle.toFloat(), false, barPaint)
        } else {
            canvas.drawArc(circleBounds, -90f, progress.toFloat(), false, barPaint)
        }
        if (spinning) {
            // With spinSpeed 4, the start moves 4 degrees and the sweep grows 2 per frame.
            progress += spinSpeed
            sweepAngle += spinSpeed / 2
            if (sweepAngle >= 360) {
                progress -= 360
                sweepAngle = -360
            }
            progress %= 360
            postInvalidate()
        }
    }

}
