/*
 * Paints 1dp divider strips for a RecyclerView during onDraw and picks the axis from the layout
 * manager. A vertical LinearLayoutManager gets horizontal strips, a horizontal one gets vertical
 * strips, and any other manager gets both. drawDividers walks the attached children, places each
 * strip against a child edge and asks shouldDrawDivider whether to paint it, which subclasses can
 * override.
 */
package com.obsanix.tools.view

import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

open class DividerItemDecoration(color: Int, private val margin: Int, private val vertical: Boolean) : RecyclerView.ItemDecoration() {
  private val paint: Paint = Paint()
  /**
   * Zero means not yet measured; onDraw sets it to 1dp in pixels from the parent's resources on
   * first draw.
   */
  private var dividerSize: Int = 0

  init {
    paint.color = color
  }

  /**
   * Uses the constructor flag and the child index rather than the adapter position. With vertical
   * set, every child but the last gets a divider; otherwise every child but the first does.
   */
  open fun shouldDrawDivider(parent: RecyclerView, position: Int) = (if (vertical) position < parent.childCount - 1 else position > 0)

  fun getSize(view: View, vertical: Boolean) = (if (vertical) view.height else view.width)
  fun getStart(view: View, vertical: Boolean) = (if (vertical) view.top else view.left)
  fun getPaddingStart(view: View, vertical: Boolean) = (if (vertical) view.paddingTop else view.paddingLeft)
  fun getMarginStart(params: RecyclerView.LayoutParams, vertical: Boolean) = (if (vertical) params.topMargin else params.leftMargin)
  fun getEnd(view: View, vertical: Boolean) = (if (vertical) view.bottom else view.right)
  fun getPaddingEnd(view: View, vertical: Boolean) = (if (vertical) view.paddingBottom else view.paddingRight)
  fun getMarginEnd(params: RecyclerView.LayoutParams, vertical: Boolean) = (if (vertical) params.bottomMargin else params.rightMargin)

  override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    super.onDraw(c, parent, state)
    if (dividerSize == 0) {
      val res = parent.resources
      dividerSize = ViewUtils.dpToPx(res, 1)
    }
    val layoutManager = parent.layoutManager
    if (layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.VERTICAL)
      drawDividers(c, parent, true)
    else if (layoutManager is LinearLayoutManager)
      drawDividers(c, parent, false)
    else {
      drawDividers(c, parent, true)
      drawDividers(c, parent, false)
    }
  }

  private fun drawDividers(canvas: Canvas, view: RecyclerView, vertical: Boolean) {
    // l and r span the cross axis inside the parent's padding, inset further by margin on both
    // sides.
    val l = (getPaddingStart(view, !vertical) + margin).toFloat()
    val r = (getSize(view, !vertical) - getPaddingEnd(view, !vertical) - margin).toFloat()
    val endIndex = view.childCount - 1
    for (i in 0..endIndex) {
      val child = view.getChildAt(i)
      var params = child.layoutParams as RecyclerView.LayoutParams
      // The vertical parameter picks the axis, while this.vertical picks the side. When it is set,
      // the strip covers the last dividerSize pixels before the child's end edge plus its end
      // margin; when unset, it lies just before the start edge minus the start margin. Example:
      // bottom 200, bottomMargin 0 and dividerSize 3 give 197 to 200.
      val start = if (this.vertical) (getEnd(child, vertical) + getMarginEnd(params, vertical) - dividerSize) else (getStart(child, vertical) - getMarginStart(params, vertical) - dividerSize)
      val end = start.toFloat() + dividerSize.toFloat()
      if (shouldDrawDivider(view, i))
        if (vertical)
          canvas.drawRect(l, start.toFloat(), r, end, paint)
        else
          canvas.drawRect(start.toFloat(), l, end, r, paint)
    }
  }
}
