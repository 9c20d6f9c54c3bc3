package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws three stroked bars that morph into an arrow as progress goes from 0 to 1, all built as one
 * path.
 */
public class b extends Drawable
{
	// the arrow head angle, in radians
	private static final float b = (float) Math.toRadians(45);
	/**
	 * Returned as both intrinsic width and height, so the drawable is square; it is 0 when the
	 * theme gives no size.
	 */
	private final int i;
	// bar length, arrow head length, arrow shaft length and gap between the
	// bars, in pixels
	private float d;
	private float c;
	private float e;
	private float f;
	// the middle bar offset due to stroke width
	private float l;
	// the progress of the transition from the bars (0) to the arrow (1)
	private float k_2;
	private final Paint a = new Paint();
	// the path of the bars and the arrow
	private final Path h = new Path();
	// whether the bars rotate with the progress
	private boolean g;
	// reverses the rotation direction
	private boolean j_2 = false;
	// the arrow direction
	private int m = 2;

	// set up the paint and stroke
	public b(final Context context)
	{
		// Stroke style is required because the path holds only open line segments; BUTT caps keep
		// each line exactly its computed length.
		this.a.setStyle(Paint.Style.STROKE);
		this.a.setStrokeJoin(Paint.Join.MITER);
		this.a.setStrokeCap(Paint.Cap.BUTT);
		this.a.setAntiAlias(true);
		// Values come from the theme's drawerArrowStyle, falling back to the default style when
		// the theme sets none.
		TypedArray array = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle,
				android.support.v7.appcompat.R.attr.drawerArrowStyle,
				android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
		this.a(array.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
		// Going through the setter also derives l; a thickness of 0 leaves both width and l at
		// their zero defaults.
		this.a(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0f));
		this.a(array.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
		// Gap, bar length and arrow head length are rounded to whole pixels; the shaft length is
		// not.
		this.b(Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0f)));
		i = array.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
		d = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0f));
		c = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0f));
		this.e = array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0f);
		// Recycle only after the last read, since the array must not be used afterwards.
		array.recycle();
	}

	/**
	 * Set the drawable color
	 *
	 * @param color The new color, as an ARGB color int
	 */
	public void a(final int color)
	{
		// Setters invalidate only on a real change, which avoids redundant redraws.
		if (color != this.a.getColor())
		{
			this.a.setColor(color);
			this.invalidateSelf();
		}
	}

	/**
	 * Set the drawable stroke thickness
	 *
	 * @param thickness The new thickness, in pixels
	 */
	public void a(final float thickness)
	{
		if (this.a.getStrokeWidth() != thickness)
		{
			this.a.setStrokeWidth(thickness);
			// the middle bar needs adjustment due to stroke width
			this.l = (float) (((thickness / 2) * Math.cos(b)));
			this.invalidateSelf();
		}
	}

	/**
	 * Set the drawable gap size - the gap between the bars when they are
	 * parallel
	 *
	 * @param gapSize The new drawable gap size, in pixels
	 */
	public void b(final float gapSize)
	{
		if (gapSize != this.f)
		{
			this.f = gapSize;
			this.invalidateSelf();
		}
	}

	/**
	 * Set whether the bars should rotate with the progress
	 *
	 * @param spin
	 *            Whether to rotate the bars
	 */
	public void a(final boolean spin)
	{
		if (this.g != spin)
		{
			this.g = spin;
			this.invalidateSelf();
		}
	}

	/**
	 * Sets the progress value for this drawable. Setting the progress to 0.0
	 * will show the bars and 1.0 will show the arrow.
	 *
	 * @param progress
	 *            The progress value from 0.0 to 1.0, inclusive
	 */
	public void c(final float progress)
	{
		// Progress is not clamped, so values outside 0 to 1 extrapolate every interpolation in
		// draw.
		if (this.k_2 != progress)
		{
			this.k_2 = progress;
			this.invalidateSelf();
		}
	}

	@Override
	public void draw(final Canvas canvas)
	{
		final Rect bounds = this.getBounds();

		// 0 and 1 fix the flip, 3 and the other directions depend on the
		// layout direction
		final boolean rtl;
		// m is private and only set at its declaration, so the default branch is the one that
		// runs.
		switch (this.m)
		{
			case 0:
				rtl = false;
				break;
			case 1:
				rtl = true;
				break;
			case 3:
				// Case 3 inverts the default case: rtl when the result is 0 rather than 1.
				if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0)
				{
					rtl = true;
					break;
				}
				rtl = false;
				break;
			default:
				if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1)
				{
					rtl = true;
					break;
				}
				rtl = false;
				break;
		}

		// This is c·√2, the diagonal of a c-by-c square; for c = 8 it is about 11.31.
		final float arrowHeadLength = (float) Math
				.sqrt((this.c * this.c) * 2F);
		// Left-to-right rotates from -180° to 0°, right-to-left from 0° to 180°; at progress 0.5
		// that is -90° or 90°.
		final float canvasRotate = a(rtl ? 0F : -180F, rtl ? 180F : 0F, this.k_2);
		final float middleBarCut = a(this.d, arrowHeadLength, this.k_2);
		final float middleBarSize = a(this.d, this.e, this.k_2);
		final float middleBarRotate = a(0F, b, this.k_2);
		final float topBottomArrowSize = a(0F, this.l, this.k_2);
		// At progress 0 the outer bars sit gap plus stroke width from the middle one, which leaves
		// exactly the gap between stroke edges; gap 3 and stroke 2 give 5.
		final float topBound = a(this.f + this.a.getStrokeWidth(), -this.l,
				this.k_2);
		final float arrowEdge = -middleBarSize / 2F;
		// end point of the arrow head lines
		final float middleBarSizeRounded = Math.round(middleBarCut * Math.cos(middleBarRotate));
		final float strokeOffsetRounded = Math
				.round(middleBarCut * Math.sin(middleBarRotate));
		final int topBottomArrowSizeRounded = Math.round(topBottomArrowSize);

		// The path is reused every frame; rewind clears it and keeps its storage, so segments from
		// earlier frames do not pile up.
		this.h.rewind();

		// middle bar
		this.h.moveTo(arrowEdge + topBottomArrowSizeRounded, 0F);
		// At progress 1 each end moves in by the rounded l, which trims about 2l from the shaft;
		// at progress 0 the full bar length is drawn.
		this.h.rLineTo(middleBarSize - topBottomArrowSizeRounded * 2F, 0F);
		// top bar / arrow head
		this.h.moveTo(arrowEdge, topBound);
		this.h.rLineTo(middleBarSizeRounded, strokeOffsetRounded);
		// bottom bar / arrow head
		this.h.moveTo(arrowEdge, -topBound);
		this.h.rLineTo(middleBarSizeRounded, -strokeOffsetRounded);
		this.h.close();

		// Saving and restoring keeps the translate and rotate below from affecting later drawing
		// on the same canvas.
		canvas.save();

		// center the bars vertically
		final float strokeWidth = this.a.getStrokeWidth();
		final int barThickness = (int) (bounds.height() - 3 * strokeWidth - this.f * 2);
		// Integer division makes the first term even; height 24, stroke 2 and gap 3 give 12/4·2 +
		// 3 + 3 = 12.
		float yOffset = (float) ((barThickness / 4 * 2) + (strokeWidth * 1.5 + this.f));
		canvas.translate(bounds.centerX(), yOffset);
		if (this.g)
		{
			// clockwise/anti-clockwise
			final boolean reversed = rtl ^ this.j_2;
			// j_2 is only ever false, so the direction follows rtl alone.
			canvas.rotate((reversed ? -1 : 1) * canvasRotate);
		}
		else if (rtl)
		{
			// Without spinning, right-to-left only flips the icon so the arrow faces the other
			// way.
			canvas.rotate(180F);
		}

		canvas.drawPath(this.h, this.a);

		canvas.restore();
	}

	@Override
	public void setAlpha(final int alpha)
	{
		if (alpha != this.a.getAlpha())
		{
			this.a.setAlpha(alpha);
			this.invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter)
	{
		// This always invalidates, even when the same filter is set again.
		this.a.setColorFilter(colorFilter);
		this.invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		// Antialiased strokes over an otherwise empty area leave partly transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return this.i;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return this.i;
	}

	// linear interpolation between a and b given a ratio t
	private static float a(final float a, final float b, final float t)
	{
		// t = 0 gives a and t = 1 gives b; from 0 to 8 at t = 0.25 this gives 2, and t outside 0
		// to 1 extrapolates.
		return a + ((b - a) * t);
	}
}
