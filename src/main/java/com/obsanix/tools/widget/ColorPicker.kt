/*
 * Draws up to four horizontal bars for hue, saturation, value and alpha, and lets a horizontal
 * touch on a bar set that component of the selected color. The four components are held in one map
 * keyed by Property. Drawing, measuring and touch handling all compute a bar's position from its
 * row index through setRectPosition, so they agree on where each bar is. A handled touch writes
 * the new value into the map, calls onColorChangeAction with the packed ARGB color and redraws;
 * setColor fills the map from an ARGB int.
 */
package com.obsanix.tools.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.obsanix.tools.view.GridDrawable
import com.obsanix.tools.view.ViewUtils

@Suppress("MagicNumber")
class ColorPicker : View {

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)

    /**
     * Every min is 0, so thumb placement and touch mapping scale by max alone.
     */
    enum class Property(val min: Float, val max: Float) {
        Hue(0f, 360f), Saturation(0f, 1f), Value(0f, 1f), Alpha(0f, 255f);
    }

    /**
     * Receives the ARGB int after each handled touch, and from setColor only when notify is true.
     */
    var onColorChangeAction: (Int) -> Unit = { }

    var colorPanelVisible = true
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    var alphaPanelVisible = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * When true, the hue bar shows each hue at full saturation, value and alpha, and the
     * saturation and value bars run from white or black to that pure hue, not from the current
     * color.
     */
    var barsUpdatesOnlyByHue = false
        set(value) {
            field = value
            requestLayout()
            // The bars' gradients depend on it, so they are drawn again.
            invalidate()
        }

    /**
     * Built from the map on each read, with the alpha truncated to an Int.
     */
    val color get() = toColor(null, null, null, null)

    private val grid by lazy { GridDrawable(ViewUtils.dpToPx(resources, 6), Color.WHITE, Color.LTGRAY) }
    private val paint = Paint()
    /**
     * Shared scratch rectangle: setRectPosition overwrites it and drawThumb reshapes it, so each
     * bar sets it again before use.
     */
    private var rect = RectF()
    private var gradient: Shader? = null
    private val _paintTracker by lazy { Paint().apply { this.color = Color.WHITE; style = Paint.Style.STROKE; isAntiAlias = true; strokeWidth = thumbStrokeWidth.toFloat() } }
    private var _editingProperty = Property.Hue
    private val _barHeight by lazy { ViewUtils.dpToPx(resources, 24) }
    private val minWidth by lazy { ViewUtils.dpToPx(resources, 180) }
    private val _barSpacing by lazy { ViewUtils.dpToPx(resources, 12) }
    private val thumbStrokeWidth by lazy { ViewUtils.dpToPx(resources, 2) }
    private val _drawingOffset by lazy { ViewUtils.dpToPx(resources, 4) }
    private var _touchPoint: PointF? = null

    /**
     * Each component starts at its max, so the initial alpha of 255 is fully opaque.
     */
    private val _propertyValues: HashMap<Property, Float> = HashMap<Property, Float>().apply {
        for (v in Property.values())
            put(v, v.max)
    }

    private fun getProperty(property: Property): Float = _propertyValues[property] ?: property.min

    /**
     * Maps a value linearly across the bar, e.g. left 10, width 200, saturation 0.5 gives 0.5 *
     * 200 / 1 + 10 = 110.
     */
    private fun thumbPosition(rect: RectF, property: Property) = (getProperty(property) * rect.width() / property.max + rect.left).toInt()

    /**
     * A null argument takes the stored value, so callers override only the components a gradient
     * stop must change.
     */
    private fun toColor(alpha: Float?, hue: Float?, saturation: Float?, value: Float?): Int = Color.HSVToColor((alpha
            ?: getProperty(Property.Alpha)).toInt(), floatArrayOf(
            hue ?: getProperty(Property.Hue),
            saturation ?: getProperty(Property.Saturation),
            value ?: getProperty(Property.Value)))

    private fun drawCheckerboard(canvas: Canvas, rect: RectF) {
        grid.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
        grid.draw(canvas)
    }

    /**
     * Turns the bar rect into a thin rounded outline centered on the thumb x: two stroke widths
     * wide and one stroke width taller than the bar above and below.
     */
    private fun drawThumb(canvas: Canvas, rect: RectF, property: Property) {
        val x = thumbPosition(rect, property).toFloat()
        rect.top -= thumbStrokeWidth
        rect.bottom += thumbStrokeWidth
        rect.left = x - thumbStrokeWidth
        rect.right = x + thumbStrokeWidth
        canvas.drawRoundRect(rect, thumbStrokeWidth.toFloat(), thumbStrokeWidth.toFloat(), _paintTracker)
    }

    /**
     * Row i spans from paddingTop + offset + i * (barHeight + spacing) down by one barHeight. With
     * 24 dp bars, 12 dp spacing and a 4 dp offset, row 1 starts 40 dp below the top padding.
     */
    private fun setRectPosition(index: Int) = rect.set(
            paddingLeft + _drawingOffset.toFloat(), paddingTop + _drawingOffset + _barHeight * index.toFloat() + _barSpacing * index,
            width - _drawingOffset.toFloat() - paddingRight, paddingTop + _drawingOffset + _barHeight * (index.toFloat() + 1) + _barSpacing * index)

    private fun drawHueBar(canvas: Canvas) {
        setRectPosition(0)
        // Draw alpha grid
        drawCheckerboard(canvas, rect)
        // One color stop for each whole degree from 0 to 360; the null positions make
        // LinearGradient space them evenly.
        val colors = IntArray(361)
        for (i in 0..360)
            colors[i] =
                    if (barsUpdatesOnlyByHue)
                        toColor(Property.Alpha.max, i.toFloat(), Property.Saturation.max, Property.Value.max)
                    else
                        toColor(null, i.toFloat(), null, null)
        gradient = LinearGradient(rect.left, rect.top, rect.right, rect.top, colors, null, Shader.TileMode.CLAMP)
        paint.shader = gradient
        canvas.drawRect(rect, paint)
        drawThumb(canvas, rect, Property.Hue)
    }

    private fun drawSaturationBar(canvas: Canvas) {
        setRectPosition(1)
        // Draw alpha grid
        drawCheckerboard(canvas, rect)
        // Without the flag, both ends keep the current hue, value and alpha and differ only in
        // saturation.
        val min = if (barsUpdatesOnlyByHue) Color.WHITE else toColor(null, null, Property.Saturation.min, null)
        val max =
                if (barsUpdatesOnlyByHue)
                    toColor(Property.Alpha.max, null, Property.Saturation.max, Property.Value.max)
                else
                    toColor(null, null, Property.Saturation.max, null)
        gradient = LinearGradient(rect.left, rect.top, rect.right, rect.top, min, max, Shader.TileMode.CLAMP)
        paint.shader = gradient
        canvas.drawRect(rect, paint)
        drawThumb(canvas, rect, Property.Saturation)
    }

    private fun drawValueBar(canvas: Canvas) {
        setRectPosition(2)
        // Draw alpha grid
        drawCheckerboard(canvas, rect)
        val min = if (barsUpdatesOnlyByHue) Color.BLACK else toColor(null, null, null, Property.Value.min)
        val max =
                if (barsUpdatesOnlyByHue)
                    toColor(Property.Alpha.max, null, Property.Saturation.max, Property.Value.max)
                else
                    toColor(null, null, null, Property.Value.max)
        gradient = LinearGradient(rect.left, rect.top, rect.right, rect.top, min, max, Shader.TileMode.CLAMP)
        paint.shader = gradient
        canvas.drawRect(rect, paint)
        drawThumb(canvas, rect, Property.Value)
    }

    private fun drawAlphaBar(canvas: Canvas) {
        // Sits in row 3 below the three color bars, or alone in row 0 when they are hidden.
        setRectPosition(if (colorPanelVisible) 3 else 0)
        // Draw alpha grid
        drawCheckerboard(canvas, rect)
        val min = toColor(Property.Alpha.min, null, null, null)
        val max = toColor(Property.Alpha.max, null, null, null)
        gradient = LinearGradient(rect.left, rect.top, rect.right, rect.top, min, max, Shader.TileMode.CLAMP)
        paint.shader = gradient
        canvas.drawRect(rect, paint)
        drawThumb(canvas, rect, Property.Alpha)
    }

    /**
     * Clamps x to the bar, then scales the offset to the property range, e.g. left 10, width 200,
     * x 60 on Hue gives 50 * 360 / 200 = 90.
     */
    private fun valueAtPosition(rect: RectF, x: Float, property: Property): Float = when {
        x < rect.left -> 0f
        x > rect.right -> rect.width()
        else -> x - rect.left
    } * property.max / rect.width()

    /**
     * The bar is chosen by the stored down point, but the value comes from the current event x. A
     * drag that leaves the bar vertically therefore keeps editing it, and x beyond either end
     * clamps.
     */
    private fun handleTouch(event: MotionEvent): Boolean {
        val point = _touchPoint ?: return false
        var handled = false
        Property.values().forEach { property ->
            setRectPosition(if (colorPanelVisible) property.ordinal else 0)
            // With the color bars hidden, only Alpha can match, since it alone is placed in row 0.
            if ((property == Property.Alpha || colorPanelVisible) && rect.contains(point.x, point.y)) {
                _editingProperty = property
                _propertyValues[property] = valueAtPosition(rect, event.x, property)
                handled = true
            }
        }
        return handled
    }

    /**
     * RGBToHSV yields hue in 0..360 and saturation and value in 0..1, which match the Property
     * ranges; alpha is taken from the int directly.
     */
    fun setColor(colorValue: Int, notify: Boolean = false) {
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.RGBToHSV(Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue), hsv)
        _propertyValues[Property.Alpha] = Color.alpha(colorValue).toFloat()
        _propertyValues[Property.Hue] = hsv[0]
        _propertyValues[Property.Saturation] = hsv[1]
        _propertyValues[Property.Value] = hsv[2]
        if (notify)
            onColorChangeAction(color)
        invalidate()
    }

    /**
     * Drawing order follows the row indices used by setRectPosition and handleTouch.
     */
    override fun onDraw(canvas: Canvas) {
        if (colorPanelVisible) {
            drawHueBar(canvas)
            drawSaturationBar(canvas)
            drawValueBar(canvas)
        }
        if (alphaPanelVisible)
            drawAlphaBar(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // Three bars with two gaps, e.g. 3 * 24 + 2 * 12 = 96 dp; alpha adds one bar, plus one gap
        // when both panels show.
        val height = if (colorPanelVisible) _barHeight * 3 + _barSpacing * 2 else 0
        val totalHeight = height + (if (alphaPanelVisible) _barHeight else 0) + (if (colorPanelVisible && alphaPanelVisible) _barSpacing else 0) + _drawingOffset * 2 + paddingTop + paddingBottom
        setMeasuredDimension(when (widthMode) {
            // AT_MOST takes all the available width; UNSPECIFIED falls back to minWidth.
            MeasureSpec.AT_MOST, MeasureSpec.EXACTLY -> MeasureSpec.getSize(widthMeasureSpec)
            else -> minWidth
        }, totalHeight)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                _touchPoint = PointF(event.x, event.y)
                handled = handleTouch(event)
            }
            MotionEvent.ACTION_UP -> {
                // Clearing the point first makes handleTouch return false for the up event, so the
                // last move's value stands and the event goes to super.
                _touchPoint = null
                handled = handleTouch(event)
            }
            MotionEvent.ACTION_MOVE -> handled = handleTouch(event)
        }

        // Only a touch that landed on a bar reports the color, redraws and consumes the event.
        if (handled) {
            onColorChangeAction(color)
            invalidate()
            return true
        }
        return super.onTouchEvent(event)
    }


}
