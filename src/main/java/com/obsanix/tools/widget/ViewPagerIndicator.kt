/*
 * Draws a page indicator for a ViewPager, with one inactive slot per indicator position and an
 * active slot placed at a pixel offset that follows scrolling. Assigning viewPager registers a
 * PageListener. On each scroll the listener recomputes pageWidth and offset and invalidates, and
 * onDraw reads those values. When scrolling goes idle, a Fader posted after fadeDelay lowers the
 * active alpha to 0, and a new scroll cancels it and restores the alpha. Adapters implementing
 * PositionMapper supply their own indicator count and position mapping.
 */
package com.obsanix.tools.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class ViewPagerIndicator : View {
    /**
     * Slot width in pixels, set only in onPageScrolled, so slots have no width before the first
     * scroll.
     */
    private var pageWidth: Float = 0.toFloat()
    private var offset: Float = 0.toFloat()
    /**
     * Kept so the configured alpha can be restored after a fade.
     */
    private var activeColor: Int = -1
    private val activePaint: Paint = Paint()
    private val inactivePaint: Paint = Paint()
    private val fader: Fader = Fader()

    /**
     * Zero or less disables fading.
     */
    private var fadeDelay: Long = 0
    private var indicatorType = IndicatorType.Line
    /**
     * Pixels trimmed from both sides of each slot.
     */
    private var inset: Int = 0

    /**
     * One RectF reused for every oval, so onDraw allocates none.
     */
    val rect = RectF()

    var viewPager: ViewPager? = null
        set(viewPager) {
            field = viewPager
            viewPager?.addOnPageChangeListener(PageListener())

        }

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)


    fun configure(type: IndicatorType, inactiveColor: Int, activeColor: Int, inset: Int, fadeDelay: Long) {
        indicatorType = type
        this.fadeDelay = fadeDelay
        this.activeColor = activeColor
        this.inset = inset
        activePaint.color = activeColor
        inactivePaint.color = inactiveColor
        invalidate()
        // The active slot also fades after configuration, without any scroll, but its alpha is not
        // reset here.
        startFade()
    }

    private fun startFade() {
        if (fadeDelay > 0) {
            // A fade already pending or running is dropped, so only one runs at a time.
            removeCallbacks(fader)
            postDelayed(fader, fadeDelay)
        }
    }

    enum class IndicatorType {
        Line, Circle
    }

    init {
        activePaint.isAntiAlias = true
        activePaint.isDither = true
        inactivePaint.isAntiAlias = true
        inactivePaint.isDither = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val vp = viewPager
        val adapter = vp?.adapter
        if (adapter != null) {
            val width = measuredWidth.toFloat()
            val height = measuredHeight.toFloat()
            val paddingTop = paddingTop.toFloat()
            val paddingBottom = paddingBottom.toFloat()
            when (indicatorType) {
                IndicatorType.Line -> {
                    var i = 0
                    // One inactive slot per indicator position (a PositionMapper's count, else
                    // each adapter page); with count 0, l is -1 and the loop draws nothing.
                    val l = indicatorCount(adapter) - 1
                    while (i <= l) {
                        canvas.drawRect((inset + pageWidth * i),
                                paddingTop,
                                (pageWidth * (i + 1) - inset),
                                (height - paddingBottom),
                                inactivePaint)
                        if (i == l) break
                        i++
                    }
                    // E.g. width 300 with 3 slots gives pageWidth 100; position 1 at
                    // positionOffset 0.5 gives offset 150, so the slot spans 150..250 minus the
                    // inset.
                    canvas.drawRect(inset + offset, paddingTop, offset + pageWidth - inset, height - paddingBottom, activePaint)
                    if (adapter is PositionMapper) {
                        // same segment shifted one view width to the left
                        canvas.drawRect(inset + (offset - width), paddingTop, offset + pageWidth - width - inset, height - paddingBottom, activePaint)
                    }
                }
                IndicatorType.Circle -> {
                    var i = 0
                    val l = indicatorCount(adapter) - 1
                    while (i <= l) {
                        rect.set((pageWidth * i + inset), paddingTop, (pageWidth * (i + 1) - inset), height - paddingBottom)
                        canvas.drawOval(rect, inactivePaint)
                        if (i == l) break
                        i++
                    }
                    rect.set(offset + inset, paddingTop, offset + pageWidth - inset, height - paddingBottom)
                    canvas.drawOval(rect, activePaint)
                }
            }
        }

    }


    /**
     * The count of slots drawn and the divisor for pageWidth.
     */
    private fun indicatorCount(adapter: PagerAdapter) = if (adapter is PositionMapper) adapter.getIndicatorCount() else adapter.count

    private inner class PageListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val vp = viewPager
            val adapter = vp?.adapter
            if (adapter != null){
                var count = indicatorCount(adapter)
                var position = position
                if (adapter is PositionMapper) {
                    position = adapter.mapPosition(position)
                }

                // Count 0 leaves pageWidth and offset unchanged and avoids an integer division by
                // zero.
                if (count > 0) {
                    // Integer division: width 310 with 3 slots gives 103, leaving the last pixel
                    // unused.
                    pageWidth = (measuredWidth / count).toFloat()
                    offset = pageWidth * position + pageWidth * positionOffset
                }
                // Scrolling stops a fade and brings the active slot back to its configured alpha.
                removeCallbacks(fader)
                activePaint.alpha = Color.alpha(activeColor)
                invalidate()
            }
        }

        /**
         * Nothing is needed here because the offset comes entirely from onPageScrolled.
         */
        override fun onPageSelected(position: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {
            // The fade starts only once the pager has settled.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                startFade()
            }
        }
    }

    // Lowers the active paint's alpha step by step until it is fully transparent.
    private inner class Fader : Runnable {
        override fun run() {
            // At 5 per run, a fully opaque slot fades out after 51 queued runs.
            activePaint.alpha = Math.max(0, activePaint.alpha - 5)
            invalidate()
            if (activePaint.alpha > 0) {
                post(this)
            }
        }
    }

    // Lets an adapter map pager positions to indicator positions and give the indicator count.
    interface PositionMapper {
        fun mapPosition(position: Int): Int
        fun getIndicatorCount(): Int
    }
}
