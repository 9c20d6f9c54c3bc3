/*
 * Draws an equalizer panel and lets the user drag band levels by touch. applyEqualizer must run
 * first: it loads the band count, gain range, center frequencies and levels, and it sizes the
 * position and control-point arrays. Each onDraw pass draws, in order, the gain grid, the band
 * columns with their labels, a smoothed curve, one thumb per band and a rim. The curve step reads
 * the pixel positions that the band loop stored earlier in the same pass. Touch writes only into
 * levels and calls onChangeAction, so nothing here sends levels back to AudioEffects.
 */
package com.obsanix.hikiplayer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.obsanix.hikiplayer.audio.AudioEffects
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.tools.view.ViewUtils
import kotlin.math.pow
import kotlin.math.sqrt

class EqualizerView : View {
    constructor(ctx: Context) : super(ctx) {
        enableDrawing()
    }
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        enableDrawing()
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        enableDrawing()
    }

    private fun enableDrawing() {
        setWillNotDraw(false) //call onDraw
    }

    private val curvePath = Path()

    private val thumbRadius by lazy { ViewUtils.dpToPx(resources, 8) }
    private val dp by lazy { ViewUtils.dpToPx(resources, 1).toFloat() }
    private val translucentWhite = ColorUtils.setAlphaComponent(Color.WHITE, 0x80)
    private val curveStrokeWidth by lazy { ViewUtils.dpToPx(resources, 4).toFloat() }
    private val defaultStrokeWidth by lazy { ViewUtils.dpToPx(resources, 1).toFloat() }
    private val defaultTextSize by lazy { ViewUtils.dpToPx(resources, 10).toFloat() }
    private val paint = Paint().apply { isAntiAlias = true }
    /**
     * Gain bounds use the same units as levels, which are shown divided by 100. The defaults of
     * -10..10 only apply until applyEqualizer reports bands.
     */
    private var minGain = -10
    private var maxGain = 10
    /**
     * Pixel centre of each band's thumb, refilled by every onDraw so the curve can read it.
     */
    private var xPositions = IntArray(0)
    private var yPositions = IntArray(0)
    /**
     * Two control points per run of three consecutive bands, so the size is (bands - 2) * 2. Index
     * 2b sits before band b+1 and index 2b+1 after it.
     */
    private var curveXs = IntArray(0)
    private var curveYs = IntArray(0)
    /**
     * Reused output holder for computeControlPoints, which avoids allocating on every draw.
     */
    private val controlPoints = Pair(Point(0, 0), Point(0, 0))
    private var frequencies = IntArray(0)
    /**
     * Chosen only on ACTION_DOWN and kept through later moves, so a drag stays on one band even
     * when the finger drifts sideways.
     */
    private var touchedIndex = -1

    private var gridColor = AppConfig.darkBackgroundColor
    private var zeroLineColor = AppConfig.darkBackgroundColor
    private var curveColor = AppConfig.noColor
    private var labelColor = AppConfig.subtitleColor

    var onChangeAction: () -> Unit = {}
    var levels: IntArray = IntArray(0)

    /**
     * When the effect reports no bands, the previous range and arrays stay as they are, but the
     * view is still redrawn.
     */
    fun applyEqualizer(audioEffects: AudioEffects) {
        val bands = audioEffects.getNumberOfBands()
        val gainRange = audioEffects.bandLevelRange
        if (bands > 0) {
            minGain = gainRange.start
            maxGain = gainRange.endInclusive
            // Dividing by 1000 gives the Hz values that onDraw formats, so 60000 becomes 60 and is
            // labeled "60 Hz".
            frequencies = IntArray(bands) { b -> audioEffects.getCenterFreq(b) / 1000 }
            levels = IntArray(bands) { b -> audioEffects.getBandLevel(b) }
            xPositions = IntArray(bands)
            yPositions = IntArray(bands)
            // With 5 bands, both arrays hold 6 entries. With fewer than 3 bands they are empty and
            // the curve is skipped.
            curveXs = IntArray(maxOf(bands - 2, 0) * 2)
            curveYs = IntArray(maxOf(bands - 2, 0) * 2)
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        curvePath.reset()

        paint.textSize = defaultTextSize
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.STROKE
        val panelWidth = width.toFloat()
        val panelHeight = height.toFloat()
        val bands = levels.size

        //Draw vertical axis
        val segment = (maxGain - minGain) / 10
        if (minGain < maxGain) {
            (minGain + segment until maxGain step segment).forEach { level ->
                val y = levelToY(level.toFloat()) * panelHeight
                paint.strokeWidth = defaultStrokeWidth
                paint.color = if (0 == level) zeroLineColor else gridColor
                canvas.drawLine(0f, y, panelWidth - 1, y, paint)
                paint.color = labelColor
                paint.strokeWidth = 0f
                canvas.drawText(String.format("%d", level / 100), dp * 10, y + dp * 3, paint)
            }
        }

        //Draw horizontal axis
        for (b in 0 until bands) {
            // Centres band b in its column. With a width of 500 and 5 bands, x is 50, 150, 250,
            // 350 and 450.
            val x = (0.5f + b) * panelWidth / bands
            val y = levelToY(levels[b].toFloat()) * panelHeight

            //vertical
            paint.strokeWidth = defaultStrokeWidth
            paint.color = gridColor
            canvas.drawLine(x, 0f, x, panelHeight, paint)
            paint.color = labelColor
            paint.strokeWidth = 0f
            // Below 1000 the value stays in Hz; 14000 is shown as "14 kHz".
            val text = (if (frequencies[b] < 1000) "${frequencies[b]} " else "${frequencies[b] / 1000} k") + "Hz"
            canvas.drawText(text, x, panelHeight - dp * 4, paint)

            xPositions[b] = x.toInt()
            yPositions[b] = y.toInt()
        }

        // The curve needs an interior band, so it is drawn from three bands on.
        if (2 < bands) {
            (0..bands - 3).forEach { b ->
                computeControlPoints(xPositions[b], yPositions[b],
                        xPositions[b + 1], yPositions[b + 1],
                        xPositions[b + 2], yPositions[b + 2],
                        0.5f, controlPoints)
                curveXs[b * 2] = controlPoints.first.x
                curveYs[b * 2] = controlPoints.first.y
                curveXs[b * 2 + 1] = controlPoints.second.x
                curveYs[b * 2 + 1] = controlPoints.second.y
            }

            (1..bands - 3).forEach { b ->
                curvePath.moveTo(xPositions[b].toFloat(), yPositions[b].toFloat())
                // Interior segment b→b+1 is a cubic that uses the after-point of band b (index
                // 2b-1) and the before-point of band b+1 (index 2b). With 5 bands this covers
                // segments 1→2 and 2→3.
                curvePath.cubicTo(curveXs[b * 2 - 1].toFloat(),
                        curveYs[b * 2 - 1].toFloat(),
                        curveXs[b * 2].toFloat(),
                        curveYs[b * 2].toFloat(),
                        xPositions[b + 1].toFloat(),
                        yPositions[b + 1].toFloat())
            }
            curvePath.moveTo(xPositions[0].toFloat(), yPositions[0].toFloat())
            // End segments have only one control point, so they are quadratics. The first uses the
            // before-point of band 1 (index 0).
            curvePath.quadTo(curveXs[0].toFloat(),
                    curveYs[0].toFloat(),
                    xPositions[1].toFloat(),
                    yPositions[1].toFloat())
            curvePath.moveTo(xPositions[bands - 1].toFloat(), yPositions[bands - 1].toFloat())
            // Index 2*bands-5 is the after-point of band bands-2, which the last triple stores.
            // The segment is drawn from the last band back to band bands-2.
            curvePath.quadTo(curveXs[bands * 2 - 5].toFloat(),
                    curveYs[bands * 2 - 5].toFloat(),
                    xPositions[bands - 2].toFloat(),
                    yPositions[bands - 2].toFloat())
            paint.color = curveColor
            paint.strokeWidth = curveStrokeWidth
            canvas.drawPath(curvePath, paint)
        }
        paint.color = curveColor
        paint.strokeWidth = 0f
        for (b in 0 until bands) {
            val x = (0.5f + b) * panelWidth / bands
            val y = levelToY(levels[b].toFloat()) * panelHeight
            val radius = thumbRadius.toFloat()
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, radius, paint)
            val text = String.format("%1.1f", levels[b] / 100.0f)
            // Negative levels, which sit low on the panel, get the value above the thumb. Other
            // levels get it below.
            val textV = (if (levels[b] < 0) -2 else 3) * thumbRadius
            paint.style = Paint.Style.STROKE
            canvas.drawText(text, x, y + textV, paint)
        }

        paint.style = Paint.Style.STROKE
        paint.color = zeroLineColor
        paint.strokeWidth = defaultStrokeWidth
        //Draw rim
        canvas.drawRect(0f, 0f, panelWidth, dp, paint)
        canvas.drawRect(0f, 0f, dp, panelHeight, paint)
        canvas.drawRect(panelWidth - dp, 0f, panelWidth, panelHeight, paint)
        canvas.drawRect(0f, panelHeight - dp, panelWidth, panelHeight, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The view returns true whether or not it acts, so it keeps receiving the move and up
        // events of a gesture.
        if (isEnabled && levels.isNotEmpty() && minGain < maxGain) {
            val widthPerBand = width / levels.size
            if (MotionEvent.ACTION_DOWN == event.action) {
                touchedIndex = (event.x / widthPerBand).toInt().coerceIn(0, levels.size - 1)
            }
            // Maps y linearly so the top is maxGain and the bottom is minGain. For -1500..1500
            // with a height of 300, y=75 gives 750.
            val newLevel = (event.y / height * (minGain - maxGain) + maxGain).toInt().coerceIn(minGain, maxGain)
            if (touchedIndex in levels.indices) levels[touchedIndex] = newLevel
            // Fires on every handled event, including moves and up.
            onChangeAction()
            postInvalidate()
        }
        return true
    }

    private fun computeControlPoints(x0: Int, y0: Int, x1: Int, y1: Int,
                                     x2: Int, y2: Int, t: Float, out: Pair<Point, Point>) {
        // The tangent at the middle point runs parallel to the chord p0→p2. t is split in
        // proportion to the neighbour distances, so the shorter side gets the shorter handle. With
        // equal distances and t=0.5, both handles are 0.25 of the chord.
        val d01 = sqrt((x1 - x0).toDouble().pow(2) + (y1 - y0).toDouble().pow(2))
        val d12 = sqrt((x2 - x1).toDouble().pow(2) + (y2 - y1).toDouble().pow(2))
        val fa = t * d01 / (d01 + d12)
        val fb = t - fa
        out.first.set((x1 + fa * (x0 - x2)).toInt(), (y1 + fa * (y0 - y2)).toInt())
        out.second.set((x1 - fb * (x0 - x2)).toInt(), (y1 - fb * (y0 - y2)).toInt())
    }

    /**
     * Returns a fraction from 0 at maxGain (top) to 1 at minGain (bottom), which callers scale by
     * height. An empty range puts everything at the top.
     */
    private fun levelToY(l: Float) = if (minGain < maxGain) 1 - (l - minGain) / (maxGain - minGain) else 0f
}
