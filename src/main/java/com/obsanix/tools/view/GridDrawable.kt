/*
 * Paints a two-colour checkerboard over the drawable's bounds. The whole area is filled with
 * colorA first, then colorB squares of cellSize are drawn on alternating cells.
 */
package com.obsanix.tools.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

class GridDrawable(private val cellSize: Int, private val colorA: Int, private val colorB: Int) : Drawable() {
  private val paint: Paint = Paint()

  override fun draw(canvas: Canvas) {
    val r = bounds
    with(paint, {
      color = colorA
      canvas.drawRect(r, this)
      color = colorB
      for (y in r.top..r.bottom + cellSize * 2 step cellSize * 2) {
        for (x in r.left..(r.right + cellSize * 2) step cellSize * 2) {
          if (x <= r.right && y <= r.bottom)
            // Each step covers a 2x2 block of cells: one square at its top-left and one at its
            // bottom-right, both clipped to bounds. With cellSize 10 and right 25, the square at x
            // 20 ends at 25, and the one at 30 is skipped.
            canvas.drawRect(x * 1f, y * 1f, Math.min(x + cellSize, r.right) * 1f, Math.min(y + cellSize, r.bottom) * 1f, this)
          if (x + cellSize <= r.right && y + cellSize <= r.bottom)
            canvas.drawRect((x + cellSize) * 1f, (y + cellSize) * 1f, Math.min(x + cellSize * 2, r.right) * 1f, Math.min(y + cellSize * 2, r.bottom) * 1f, this)
        }
      }
    })
  }

  override fun setAlpha(alpha: Int) {
  }

  override fun setColorFilter(colorFilter: ColorFilter) {
  }

  override fun getOpacity(): Int {
    return android.graphics.PixelFormat.OPAQUE
  }
}
