/*
 * Holds app-wide constants, shared colors, storage directories and small drawable factories, plus
 * the comparator used to order file listings. The button factories work as a pair:
 * createButtonBackground takes the state-list drawable from createButtonBackgroundDrawable and, on
 * Lollipop and later, either places it inside a ripple or leaves it out, so both decide together
 * which states carry color. getExternalStorageRoots merges a fixed list of common mount paths with
 * volume roots cut from the app's own external files directories.
 */
package com.obsanix.hikiplayer

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.TransitionDrawable
import android.graphics.drawable.shapes.RectShape
import android.net.Uri
import android.os.Environment
import android.support.v4.graphics.ColorUtils
import android.util.StateSet
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.view.ViewUtils
import com.obsanix.tools.widget.ProgressWheel
import java.io.File
import java.util.Comparator

object AppConfig {
    private val textNo: Int = android.R.string.no
    private val textYes: Int = android.R.string.yes
    val isPro = "com.obsanix.hikiplayer".contains("pro")
    val appName = if (isPro) "HikiPlayerPro" else "HikiPlayer"
    val okText: Int = android.R.string.ok
    val cancelText: Int = android.R.string.cancel
    /**
     * Points at the store listing of the pro package; PlayerIntents.isMarketAvailable launches it
     * and reports whether anything handled it.
     */
    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obsanix.hikiplayer.pro"))
    val emptyFile: File = File("")
    val tagArtist = "<artist>"
    val tagAlbum = "<album>"
    val tagTitle = "<title>"
    val tagFilename = "<filename>"
    private val DELAY_MS = 333L
    private val ACCENT_COLOR = 0xFF42A5F5.toInt()
    val darkBackgroundColor = 0xFF222222.toInt()
    val subtitleColor = 0xFF666666.toInt()
    val hintColor = 0xFF888888.toInt()
    val dividerColor = 0xFF666666.toInt()
    val deepGray = 0xFF333333.toInt()
    val gray68: Int = 0xFF444444.toInt()
    /**
     * Keeps the RGB of deepGray and only replaces its alpha with 0xDD.
     */
    val pressedColor = ColorUtils.setAlphaComponent(deepGray, 0xDD)
    val noColor: Int = Color.WHITE
    private val RIPPLE_COLOR = 0x33FFFFFF
    val focusColor: Int = 0x22FFFFFF
    val clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    val srcXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    val defaultSize = 32
    val fileOrderComparator: Comparator<File> = FileOrderComparator()
    /**
     * Evaluated once, when the object is first used, so skinsDir and coversDir keep the storage
     * path seen at that moment.
     */
    private val STORAGE_ROOT_DIR = File(Environment.getExternalStorageDirectory(), "HikiPlayer")
    val skinsDir = File(STORAGE_ROOT_DIR, "skins")
    val coversDir = File(STORAGE_ROOT_DIR, "covers")

    // Known mount points, plus the roots of the app's external files dirs (non-emulated ones), plus "/"
    fun getExternalStorageRoots(ctx: Context): Set<String> {
        val roots = listOf(Environment.getExternalStorageDirectory().absolutePath, "/storage/extSdCard", "/storage/sdcard0",
                "/storage/sdcard1", "/storage/external_SD", "/storage/ext_sd", "/storage/removable/sdcard1")
        // getExternalFilesDirs only exists from KitKat, so older devices get just the fixed list.
        val candidates = if (!DeviceUtils.hasKitKat()) listOf<String>()
        // An unmounted or ejected volume gives a null entry, which is left out.
        else ctx.getExternalFilesDirs(null)?.filterNotNull().orEmpty().map { it.absolutePath.split("/").take(3).joinToString("/") }.filterNot { it.contains("/emulated") }
        // The set drops a candidate that repeats a fixed path, and "/" is always added, so the
        // result is never empty.
        return (roots + candidates + "/").toSet()
    }

    /**
     * Sizes are given in dp and converted, so the wheel scales with screen density; a rim color of
     * 0 is fully transparent, leaving only the white bar visible.
     */
    fun styleProgressWheel(progressWheel: ProgressWheel) {
        val res = progressWheel.resources
        val padding = ViewUtils.dpToPx(res, 8)
        progressWheel.rimWidth = ViewUtils.dpToPx(res, 4)
        progressWheel.barWidth = ViewUtils.dpToPx(res, 4)
        progressWheel.spinSpeed = ViewUtils.dpToPx(res, 2)
        progressWheel.barColor = noColor
        progressWheel.rimColor = 0
        progressWheel.setPadding(padding, padding, padding, padding)
        progressWheel.setMinimumWidth(ViewUtils.dpToPx(res, 48))
    }

    /**
     * Each call builds a new drawable, so state-list entries never share one instance; the
     * rectangle fills whatever bounds it gets.
     */
    fun createColorBox(color: Int) = ShapeDrawable(RectShape()).apply { paint.color = color }

    fun createButtonBackground(borderless: Boolean): Drawable {
        val backgroundDrawable = createButtonBackgroundDrawable()
        return if (DeviceUtils.isLollipop()) {
            val mask = ColorDrawable(Color.WHITE)
            // Borderless ripples get no content and no mask, so they are not clipped to the view
            // and the state-list background is not used; the empty ColorStateList is only a
            // placeholder until setRippleColor applies RIPPLE_COLOR.
            val rippleDrawable = if (borderless) RippleDrawable(ColorStateList(arrayOf<IntArray>(), IntArray(0)), null, null)
            else RippleDrawable(ColorStateList(arrayOf<IntArray>(), IntArray(0)), backgroundDrawable, mask)
            ViewUtils.setRippleColor(RIPPLE_COLOR, rippleDrawable)
            rippleDrawable
        } else {
            backgroundDrawable
        }
    }

    /**
     * A StateListDrawable picks the first entry whose state matches, so WILD_CARD must stay last
     * as the fallback for every other state.
     */
    private fun createButtonBackgroundDrawable(): Drawable {
        val drawable = StateListDrawable()
        val checkedDrawable = createColorBox(RIPPLE_COLOR)
        val emptyDrawable = ColorDrawable(Color.TRANSPARENT)
        if (DeviceUtils.isLollipop()) {
            drawable.addState(ViewUtils.getCheckedState(), checkedDrawable)
            drawable.addState(StateSet.WILD_CARD, emptyDrawable)
        } else {
            // Pressed comes before checked, so a pressed checked button shows this drawable; a
            // TransitionDrawable shows its first layer until a transition is started.
            val pressedDrawable = TransitionDrawable(arrayOf(createColorBox(RIPPLE_COLOR), createColorBox(Color.WHITE)))
            drawable.addState(ViewUtils.getPressedState(), pressedDrawable)
            drawable.addState(ViewUtils.getCheckedState(), checkedDrawable)
            drawable.addState(StateSet.WILD_CARD, emptyDrawable)
        }
        return drawable
    }

    // Directories before files, then by name ignoring case
    class FileOrderComparator : Comparator<File> {
        override fun compare(l: File, r: File): Int {
            // isFile is also false for paths that do not exist, so those sort together with
            // directories; names differing only in case, such as "Song.mp3" and "song.MP3",
            // compare as equal.
            if (l.isFile && !r.isFile) return 1

            if (!l.isFile && r.isFile) return -1

            return l.name.compareTo(r.name, true)
        }
    }
}
