/*
 * Image view that shows a cover bitmap center-cropped and drops to half alpha while pressed. When
 * there is no bitmap, or it has been recycled, it fills with color instead.
 */
package com.obsanix.hikiplayer.ui

import android.content.Context
import android.graphics.Canvas
import android.widget.ImageView
import com.obsanix.hikiplayer.model.FileBitmap
import com.obsanix.tools.view.ViewUtils

class CoverImageView(ctx: Context) : ImageView(ctx)
{

	init
	{
		initScaleType()
	}

	var color = 0
	private fun initScaleType()
	{
		scaleType = ImageView.ScaleType.CENTER_CROP
	}

	override fun setPressed(pressed: Boolean)
	{
		ViewUtils.setImageAlpha(this, if (pressed) 0.5f else 1f)
		super.setPressed(pressed)
	}

	var size = 0

	var cover: FileBitmap? = null
		set(value)
		{
			field = value
			setImageBitmap(value?.bitmap)
		}

	override fun onDraw(canvas: Canvas)
	{
		// A missing cover or bitmap counts as recycled. The color fill avoids drawing a recycled
		// bitmap, which would throw.
		val recycled = cover?.bitmap?.isRecycled ?: true
		if (recycled) canvas.drawColor(color)
		else super.onDraw(canvas)
	}

}
