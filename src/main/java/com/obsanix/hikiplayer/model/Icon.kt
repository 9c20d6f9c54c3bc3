/*
 * Builds square icon bitmaps, either from a PNG in the selected skin folder or by drawing vector
 * shapes. Each entry pairs a skin file name with a lambda that draws on a canvas of side s, with
 * every coordinate a fraction of s so the shape scales to any size. getBitmap tries the skin file
 * first and otherwise runs drawAction with a freshly prepared canvas, paint and path. Several
 * entries call another entry's drawAction after rotating or translating the canvas or changing the
 * paint, and those changes carry into the reused drawing.
 */
package com.obsanix.hikiplayer.model

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.R
import com.obsanix.tools.util.LogCollector

/**
 * drawAction receives the side length, the target canvas, the shared paint and an empty path.
 * Style, alpha or xfermode set inside one entry stays in effect for any entry it calls afterwards.
 */
enum class Icon(
    val fileName: String,
    val drawAction: (Float, Canvas, Paint, Path) -> Unit) {
    /**
     * Right-pointing triangle with its tip at (5s/6, s/2) and its back edge at x = s/4, drawn with
     * the paint's current style. For s = 96 the tip is (80, 48) and the back edge runs from y 16
     * to 80.
     */
    Play("play"
        , { s, c, p, ph -> ph.moveTo(5F * s / 6, s / 2); ph.lineTo(s / 4, s / 6); ph.lineTo(s / 4, 5F * s / 6); c.drawPath(ph, p) }
    ),
    Pause("pause"
        , { s, c, p, _ -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 4
            c.drawLine(3F * s / 10, s / 5F, 3F * s / 10, 4F * s / 5, p)
            c.drawLine(7F * s / 10, s / 5F, 7F * s / 10, 4F * s / 5, p)
        }
    ),
    /**
     * Reuses Play while the paint is still in fill mode, then strokes a bar at the triangle's tip,
     * x = 5s/6.
     */
    Next("next"
        , { s, c, p, ph -> Icon.Play.drawAction(s, c, p, ph); p.style = Paint.Style.STROKE; p.strokeWidth = s / 12
            c.drawLine(5F * s / 6, s / 3F, 5F * s / 6, 2F * s / 3, p)
        }
    ),
    /**
     * A 180° turn about the centre mirrors Next, which is symmetric top to bottom, so it points
     * left with the bar on the left.
     */
    Prev("prev"
        , { s, c, p, ph -> c.rotate(180F, s / 2F, s / 2); Icon.Next.drawAction(s, c, p, ph) }
    ),
    /**
     * The arc starts at -25° and sweeps 305°, ending at -80°. This leaves a gap at the upper
     * right, where the filled arrowhead sits.
     */
    Repeat("repeat"
        , { s, c, p, ph -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 12
            c.drawArc(RectF(s / 6F, s / 6F, 5F * s / 6, 5F * s / 6), -25F, 305F, false, p)
            p.style = Paint.Style.FILL
            ph.moveTo(3F * s / 4, s / 6F); ph.lineTo(s / 2F, 0F); ph.lineTo(s / 2F, s / 3F); c.drawPath(ph, p)
        }
    ),
    /**
     * Uses the text size of 5s/6 set in getBitmap, with the baseline at 5s/6.
     */
    RepeatFile("repeat_file"
        , { s, c, p, _ ->   c.drawText("1", s / 3F, 5F * s / 6, p) }
    ),
    RepeatFolder("repeat_folder"
        , { s, c, p, ph -> p.style = Paint.Style.FILL
            ph.moveTo(s / 12F, s / 6); ph.lineTo(5F * s / 12, s / 6); ph.lineTo(7F * s / 12, s / 3)
            ph.lineTo(11F * s / 12, s / 3); ph.lineTo(11F * s / 12, 5F * s / 6); ph.lineTo(s / 10F, 5F * s / 6)
            ph.lineTo(s / 12F, s / 6); c.drawPath(ph, p)
        }
    ),
    RepeatAll("repeat_all"
        , { s, c, p, _ -> c.drawText("All", 0F, 5F * s / 6, p) }
    ),
    /**
     * Two passes draw mirrored curves. Each curve goes out and back through the same control
     * points, so the stroke retraces one line. The path is reset before each pass so earlier
     * segments are not redrawn.
     */
    Shuffle("shuffle"
        , { s, c, p, ph ->
            for (m in 0..1) {
                val y1 = if (m != 0) 3 else 1
                val y2 = if (m != 0) 2 else 1
                val y3 = if (m != 0) 1 else 2
                val y4 = if (m != 0) 1 else 3
                val y5 = if (m != 0) 1 else 7
                val y6 = if (m != 0) 5 else 11
                p.style = Paint.Style.STROKE; p.strokeWidth = s / 12
                ph.reset(); ph.moveTo(s / 12F, y1 * s / 4); ph.quadTo(s / 3F, y2 * s / 3F, 5F * s / 12, s / 2)
                ph.quadTo(s / 2F, y3 * s / 3F, 3F * s / 4, y4 * s / 4); ph.quadTo(s / 2F, y3 * s / 3F, 5F * s / 12, s / 2)
                ph.quadTo(s / 3F, y2 * s / 3F, s / 12F, y1 * s / 4); c.drawPath(ph, p)
                p.style = Paint.Style.FILL
                // Arrowhead tip at (s, y4·s/4) with base at x = 3s/4. When m = 0 the tip is at y =
                // 3s/4 and the base spans 7s/12 to 11s/12, centred on 3s/4. When m = 1 the tip is
                // at s/4 and the base spans s/12 to 5s/12.
                ph.reset(); ph.moveTo(s, y4 * s / 4); ph.lineTo(3F * s / 4, y5 * s / 12)
                ph.lineTo(3F * s / 4, y6 * s / 12); c.drawPath(ph, p)
            }
        }
    ),
    Sleep("sleep"
        , { s, c, p, ph -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 12F
            ph.moveTo(s / 12F, 3F * s / 7); ph.lineTo(2F * s / 5, 3F * s / 7); ph.lineTo(s / 7F, 4F * s / 5); ph.lineTo(4F * s / 9, 4F * s / 5)
            c.drawPath(ph, p)
            // The second Z is added to the same path, so this drawPath strokes both shapes.
            ph.moveTo(s / 2F, s / 5F); ph.lineTo(6F * s / 7, s / 5F); ph.lineTo(5F * s / 9, 2F * s / 3); ph.lineTo(11F * s / 12, 2F * s / 3)
            c.drawPath(ph, p)
        }
    ),
    /**
     * Three slider tracks, with knobs of radius s/7 at heights 2s/5, 3s/5 and 2s/5.
     */
    Equalizer("equalizer"
        , { s, c, p, _ -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 12F
            c.drawLine(s / 5F, s / 8, s / 5F, 7F * s / 8, p)
            c.drawLine(s / 2F, s / 8, s / 2F, 7F * s / 8, p)
            c.drawLine(4F * s / 5, s / 8, 4F * s / 5, 7F * s / 8, p)
            p.style = Paint.Style.FILL
            c.drawCircle(s / 5F, 2F * s / 5, s / 7F, p)
            c.drawCircle(s / 2F, 3F * s / 5, s / 7F, p)
            c.drawCircle(4F * s / 5, 2F * s / 5, s / 7F, p)
        }
    ),
    /**
     * Speech-bubble tail below the rectangle, then the bubble body from s/6 to 2s/3.
     */
    Lyrics("lyrics"
        , { s, c, p, ph -> ph.moveTo(s / 3F, 2F * s / 3); ph.lineTo(s / 3F, 11F * s / 12); ph.lineTo(7F * s / 12, 2F * s / 3); c.drawPath(ph, p)
            c.drawRect(s / 12F, s / 6F, 11F * s / 12, 2F * s / 3, p) }
    ),
    Dot("dot"
        , { s, c, p, _ -> p.style = Paint.Style.FILL; c.drawCircle(s / 2F,s /  2F, s / 12F, p) }
    ),
    /**
     * Same bar as SeekFg at half alpha.
     */
    SeekBg("seek_bg"
        , { s, c, p, ph -> p.alpha = 128; Icon.SeekFg.drawAction(s, c, p, ph) }
    ),
    SeekFg("seek_fg"
        , { s, c, p, _ -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 9F
            val y = s / 2F
            c.drawLine(3F * s / 7, y, 4F * s / 7, y, p) }
    ),
    SeekThumbNormal("seek_thumb_normal"
        , { s, c, p, _ -> c.drawCircle(s / 2F, s / 2F, s / 5F, p) }
    ),
    /**
     * Draws a half-alpha halo of radius s/3, then restores full alpha before drawing the s/5 thumb
     * on top.
     */
    SeekThumbPressed("seek_thumb_pressed"
        , { s, c, p, ph -> p.alpha = 128; c.drawCircle(s / 2F, s / 2F, s / 3F, p); p.alpha = 255
            Icon.SeekThumbNormal.drawAction(s, c, p, ph)
        }
    ),
    Check("check"
        , { s, c, p, ph -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 16F; ph.moveTo(s / 5F, s / 2F)
            ph.lineTo(2F * s / 5, 7F * s / 10); ph.lineTo(4F * s / 5, 3F * s / 10); ph.moveTo(2F * s / 5, 7F * s / 10)
            c.drawPath(ph, p)
        }
    ),
    Remove("remove"
        , { s, c, p, _ -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 12F
            c.drawLine(s / 5F, s / 5F, 4F * s / 5, 4F * s / 5, p)
            c.drawLine(4F * s / 5, s / 5F, s / 5F, 4F * s / 5, p)
        }
    ),
    /**
     * Draws the back square, then clears a rectangle slightly larger than the front square, then
     * draws the front square in src mode. This leaves a gap of s/21 on its left and bottom. For s
     * = 84 the cleared area starts at x 24 and ends at y 60, while the front square starts at x 28
     * and ends at y 56, giving a 4 px gap.
     */
    Playlists("playlists"
        , { s, c, p, _ -> c.drawRect(s / 5F, s / 3F, 2F * s / 3, 4F * s / 5, p)
            p.xfermode = AppConfig.clearXfermode; c.drawRect(2F * s / 7, s / 5F, 4F * s / 5, 5F * s / 7, p)
            p.xfermode = AppConfig.srcXfermode; c.drawRect(s / 3F, s / 5F, 4F * s / 5, 2F * s / 3, p)
        }
    ),
    Replace("replace"
        , { s, c, p, ph -> Icon.Play.drawAction(s, c, p, ph) }
    ),
    Add("add"
        , { s, c, p, _ -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 12F
            c.drawLine(s / 6F, s / 2F, 5F * s / 6, s / 2F, p)
            c.drawLine(s / 2F, s / 6F, s / 2F, 5F * s / 6, p)
        }
    ),
    Audio("audio"
        , { s, c, p, _ -> p.style = Paint.Style.FILL
            c.drawOval(RectF(s / 4F, s / 2F, 11F * s / 20, 4F * s / 5), p)
            c.drawRect(s / 2F, s / 5F, 3F * s / 4, s / 3F, p)
            c.drawRect(s / 2F, s / 5F, 11F * s / 20, 13F * s / 20, p)
        }
    ),
    /**
     * After the square is filled, clear mode plus a shift of s/4 and half-size Play punch a
     * triangle out of it. The tip lands at (2s/3, s/2).
     */
    Video("video"
        , { s, c, p, ph -> c.drawRect(s / 5F, s / 5F, 4F * s / 5, 4F * s / 5, p)
            p.xfermode = AppConfig.clearXfermode
            c.translate(s / 4F, s / 4F); Icon.Play.drawAction(s / 2F, c, p, ph)
        }
    ),
    /**
     * Clearing the middle third turns the filled square into a frame.
     */
    Image("image"
        , { s, c, p, _ -> c.drawRect(s / 5F, s / 5F, 4F * s / 5, 4F * s / 5, p)
            p.xfermode = AppConfig.clearXfermode
            c.drawRect(s / 3F, s / 3F, 2F * s / 3, 2F * s / 3, p)
        }
    ),
    /**
     * Page outline with its top-right corner cut diagonally. The second path erases a small
     * triangle under the cut to show the fold.
     */
    File("file"
        , { s, c, p, ph -> p.style = Paint.Style.FILL
            ph.moveTo(s / 5F, s / 5); ph.lineTo(s / 5F, 4F * s / 5); ph.lineTo(4F * s / 5, 4F * s / 5)
            ph.lineTo(4F * s / 5, 9F * s / 20); ph.lineTo(11F * s / 20, s / 5F); ph.close()
            c.drawPath(ph, p)
            p.xfermode = AppConfig.clearXfermode
            ph.reset(); ph.moveTo(11F * s / 20, s / 4F); ph.lineTo(11F * s / 20, 9F * s / 20); ph.lineTo(3F * s / 4, 9F * s / 20)
            c.drawPath(ph, p)
        }
    ),
    Folder("folder"
        , { s, c, p, ph -> ph.moveTo(s / 5F, s / 5F); ph.lineTo(9F * s / 20, s / 5F); ph.lineTo(11F * s / 20, 3F * s / 10)
            ph.lineTo(4F * s / 5, 3F * s / 10); ph.lineTo(4F * s / 5, 4F * s / 5); ph.lineTo(s / 5F, 4F * s / 5)
            c.drawPath(ph, p)
        }
    ),
    /**
     * Five-point star made of ten vertices given in hundredths of s.
     */
    Favorite("favorite"
        , { s, c, p, ph -> ph.moveTo(s / 2F, s / 5); ph.lineTo(59F * s / 100, 40F * s / 100); ph.lineTo(4F * s / 5, 43F * s / 100)
            ph.lineTo(65F * s / 100, 58F * s / 100); ph.lineTo(68F * s / 100, 4F * s / 5); ph.lineTo(s / 2F, 69F * s / 100)
            ph.lineTo(31F * s / 100, 4F * s / 5); ph.lineTo(35F * s / 100, 58F * s / 100); ph.lineTo(s / 5F, 43F * s / 100)
            ph.lineTo(41F * s / 100, 40F * s / 100); ph.lineTo(s / 2F, s / 5F); c.drawPath(ph, p)
        }
    ),
    /**
     * Card outline with the top-left corner cut off.
     */
    SdCard("sdcard"
        , { s, c, p, ph -> ph.moveTo(4F * s / 5, s / 5F); ph.lineTo(4F * s / 5, 4F * s / 5); ph.lineTo(s / 5F, 4F * s / 5)
            ph.lineTo(s / 5F, 2F * s / 5); ph.lineTo(2F * s / 5, s / 5F); c.drawPath(ph, p)
            p.xfermode = AppConfig.clearXfermode; p.strokeWidth = s / 16F
        }
    ),
    Cursor("cursor"
        , { s, c, p, _ -> c.drawOval(RectF(s / 5F, s / 5F, 4F * s / 5, 4F * s / 5), p) }
    ),
    /**
     * Clearing the inner oval turns the filled oval into a ring.
     */
    CursorNext("cursor_next"
        , { s, c, p, _ -> c.drawOval(RectF(s / 5F, s / 5F, 4F * s / 5, 4F * s / 5), p)
            p.xfermode = AppConfig.clearXfermode; c.drawOval(RectF(s / 3F, s / 3F, 2F * s / 3, 2F * s / 3), p)
        }
    ),
    ScrollUp("scroll_up"
        , { s, c, p, ph -> p.style = Paint.Style.STROKE; p.strokeWidth = s / 20F; ph.moveTo(3F * s / 10, 3F * s / 5)
            ph.lineTo(s / 2F, 2F * s / 5); ph.lineTo(7F * s / 10, 3F * s / 5); c.drawPath(ph, p)
        }
    ),
    /**
     * Rotating 180° about the centre turns the upward chevron downward.
     */
    ScrollDown("scroll_down"
        , { s, c, p, ph -> c.rotate(180F, s / 2F, s / 2F); Icon.ScrollUp.drawAction(s, c, p, ph) }
    );
    /**
     * White icon at the size given by the itemSizeMax dimension, in pixels.
     */
    fun getBitmap(res: Resources): Bitmap {
        return getBitmap(Color.WHITE, res.getDimensionPixelSize(R.dimen.itemSizeMax))
    }
    fun getBitmap(color: Int, size: Int): Bitmap {
        val skinName = AppContainer.appearance.skinPref.value
        // An empty skin name means no skin is selected, which skips the file lookup.
        val skinPath = if (skinName.isEmpty()) "" else java.io.File(AppConfig.skinsDir, skinName).absolutePath
        var bitmap: Bitmap? = null
        // A skin may supply its own PNG for the icon; otherwise the icon is drawn
        if (skinPath.isNotEmpty()) {
            try {
                // Looks for <skin folder>/<fileName>.png; for example, Play in a skin named dark
                // reads dark/play.png under skinsDir. decodeFile returns null when the file is
                // missing or cannot be decoded, which leads to drawing instead.
                val iconBitmap = BitmapFactory.decodeFile(skinPath + java.io.File.separator + fileName + ".png")
                if (iconBitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(iconBitmap, size, size, true)
                    // createScaledBitmap can return its input when the size already matches, so
                    // the source is recycled only when a new bitmap was made.
                    if (iconBitmap != bitmap) iconBitmap.recycle()
                }
            } catch (ex: Exception) {
                // The first stack frame belongs to this method, so the logged class name is Icon.
                // After logging, execution falls through to the drawn fallback.
                val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
                val thread = Thread.currentThread().name
                val log = "$className $thread $ex"
                Log.e(LogCollector.tag, log)
            }
        }
        if (bitmap == null) {
            // Starts from a transparent ARGB bitmap, so untouched and cleared pixels stay
            // see-through.
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            // Src mode makes drawn pixels replace the destination instead of blending. Entries
            // that switch to the clear mode erase what is below.
            paint.xfermode = AppConfig.srcXfermode
            paint.color = color
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            // Only the text-based entries use this size.
            paint.textSize = 5F * size / 6
            paint.alpha = 255
            // A fresh Path for each call keeps segments from earlier icons out of this drawing.
            drawAction(size.toFloat(), canvas, paint, Path())
        }
        // Either the scaled skin bitmap or the drawn one has been assigned by now.
        return bitmap!!
    }
}
