/*
 * Draws a seek bar as a right triangle rising from the bottom-left to the top-right, inset by
 * offset on every side. The whole triangle is filled in the bar's color at half alpha, the part
 * left of the progress position is filled at full alpha, and a white rounded outline marks that
 * position.
 */
package com.obsanix.hikiplayer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.obsanix.tools.view.ViewUtils

class SizeBar : SeekBar {

	constructor(ctx: Context) : super(ctx)

	constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr)

	constructor(ctx: Context, attr: AttributeSet, defStyle: Int) : super(ctx, attr, defStyle)

	private val paint = Paint().apply { isAntiAlias = true }
	private val strokeWidth by lazy {ViewUtils.dpToPx(resources, 2).toFloat()}
	private val path = Path()
	private val offset by lazy {ViewUtils.dpToPx(resources, 4).toFloat()}
	private val rect = RectF()

	override fun onDraw(canvas: Canvas) {
		paint.color = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))
		paint.style = Paint.Style.FILL
		path.reset()
		path.moveTo(offset, height - offset)
		path.lineTo(width - offset, offset)
		path.lineTo(width - offset, height - offset)
		path.lineTo(offset, height - offset)
		canvas.drawPath(path, paint)
		paint.color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))
		// Progress is mapped linearly across the inset width: with width 200, offset 4 and max
		// 100, progress 50 gives x = 4 + 50 * 192 / 100 = 100.
		val x = offset + (progress) * (width - offset * 2) / max
		path.reset()
		path.moveTo(offset, height - offset)
		// The top point lies on the hypotenuse, so its height grows in proportion to x - offset,
		// and the filled part stays similar to the background triangle.
		path.lineTo(x, height - offset - (x - offset) * (height - 2 * offset) / (width - 2 * offset))
		path.lineTo(x, height - offset)
		path.lineTo(offset, height - offset)
		canvas.drawPath(path, paint)
		paint.style = Paint.Style.STROKE
		paint.color = Color.WHITE
		paint.strokeWidth = strokeWidth
		// The marker spans the full inset height, widened by strokeWidth on each side so the
		// stroke is centered on x.
		rect.set(x - strokeWidth, offset - strokeWidth, x + strokeWidth, height - offset + strokeWidth)
		canvas.drawRoundRect(rect, strokeWidth, strokeWidth, paint)
	}
}
