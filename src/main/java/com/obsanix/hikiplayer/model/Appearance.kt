/*
 * Holds the user's appearance preferences and the colors taken from the current cover art.
 * applyPalette fills the resolved colors from a cover bitmap. The display color getters then
 * combine those colors with each preference's alpha, or return the preference itself when auto
 * color is off. The typeface is cached and rebuilt only when the chosen typeface preference
 * changes.
 */
package com.obsanix.hikiplayer.model

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.graphics.ColorUtils
import android.support.v7.graphics.Palette
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.tools.preference.BooleanPreference
import com.obsanix.tools.preference.EnumPreference
import com.obsanix.tools.preference.IntPreference
import com.obsanix.tools.preference.StringPreference
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.view.ViewUtils
import java.io.Serializable

class Appearance(ctx: Context) {
    val bgColorPref = IntPreference(ctx, "bg_color", AppConfig.pressedColor)
    val textColorPref = IntPreference(ctx, "text_color", AppConfig.hintColor)
    val iconColorPref = IntPreference(ctx, "icon_color", AppConfig.noColor)
    val widgetBgColorPref = IntPreference(ctx, "widget_bg_color", AppConfig.pressedColor)
    val textSizePref = IntPreference(ctx, "text_size", 16, 16, 36)
    val iconSizePref = IntPreference(ctx, "icon_size", 48, 24, 64)
    val seekSizePref = IntPreference(ctx, "seek_size", 48, 24, 64)
    val textTypefacePref = EnumPreference<MyTypeface>(ctx, "text_typeface", MyTypeface.Regular, MyTypeface.values())
    val skinPref = StringPreference(ctx, "skin", "")
    val autoColorPref = BooleanPreference(ctx, "auto_color", true)

    var isPaletteApplied = false

    val typeface: Typeface
        get() {
            val tp = textTypefacePref.value
            if (lastTypeface !== tp) {
                lastTypeface = tp
                androidTypeface = Typeface.create(tp.id, Typeface.NORMAL)
            }
            return androidTypeface
        }
    val displayBgColor: Int
        get() = getAutoColor(bgColorPref, resolvedBgColor)
    val displayTextColor: Int
        get() = getAutoColor(textColorPref, resolvedTextColor)
    val displayIconColor: Int
        get() = getAutoColor(iconColorPref, resolvedIconColor)
    val displayWidgetBgColor: Int
        get() = getAutoColor(widgetBgColorPref, resolvedBgColor)

    private var androidTypeface: Typeface
    private var resolvedBgColor: Int
    private var resolvedTextColor: Int
    private var resolvedIconColor: Int
    private var lastTypeface: MyTypeface

    init {
        androidTypeface = Typeface.create(textTypefacePref.value.id, Typeface.NORMAL)
        // Until a palette is applied, the display colors use the RGB of each preference default
        // combined with the user's alpha.
        resolvedBgColor = bgColorPref.defaultValue
        resolvedTextColor = textColorPref.defaultValue
        resolvedIconColor = iconColorPref.defaultValue
        lastTypeface = MyTypeface.Regular
    }

    fun getIconSizePixels(res: Resources): Int {
        // The icon is at least 12 dp larger than the text; for example, text 36 with icon 24 gives
        // 48 dp, converted to pixels.
        return ViewUtils.dpToPx(res, Math.max(iconSizePref.value, textSizePref.value + 12))
    }

    fun applyPalette(coverBitmap: FileBitmap?) {
        // A null bitmap, or auto color turned off, keeps the colors resolved earlier.
        val b = coverBitmap?.bitmap
        if (b != null && autoColorPref.value) {
            val palette = Palette.from(b).generate()
            // Each swatch falls back to the matching preference default when the palette lacks it.
            resolvedBgColor = palette.getDarkMutedColor(bgColorPref.defaultValue)
            resolvedTextColor = ensureContrast(resolvedBgColor, palette.getLightMutedColor(textColorPref.defaultValue))
            resolvedIconColor = ensureContrast(resolvedBgColor, palette.getVibrantColor(iconColorPref.defaultValue))
        }
    }

    /**
     * Raises the HSV value (brightness) of color to at least the background's value plus 0.25 and
     * keeps its hue and saturation. For example, a background at 0.2 and a color at 0.3 give 0.45.
     * With a background at 0.9 the result is clamped to 1.0, so the gap is only 0.1.
     */
    private fun ensureContrast(bgColor: Int, color: Int): Int {
        val minContrast = 0.25f
        val bgHsv = floatArrayOf(0f, 0f, 0f)
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.RGBToHSV(Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor), bgHsv)
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv)
        if (hsv[2] - bgHsv[2] < minContrast) {
            hsv[2] = (bgHsv[2] + minContrast).coerceIn(0f, 1f)
        }
        return Color.HSVToColor(hsv)
    }

    private fun getAutoColor(pref: IntPreference, color: Int): Int {
        // A resolved color of 0 counts as unset and falls back to the preference. Otherwise the
        // RGB comes from the palette and the alpha from the preference; for example, pref
        // 0x80FFFFFF with color 0xFF112233 gives 0x80112233.
        return if (autoColorPref.value && color != 0) {
            ColorUtils.setAlphaComponent(color, Color.alpha(pref.value))
        } else pref.value
    }

    override fun toString(): String {
        return TextFormat.toStringWithFields(this,
                "bgColor=" + bgColorPref.value,
                "textColor=" + textColorPref.value,
                "iconColor=" + iconColorPref.value,
                "widgetBgColor=" + widgetBgColorPref.value,
                "textSize=" + textSizePref.value,
                "iconSize=" + iconSizePref.value,
                "seekSize=" + seekSizePref.value,
                "typeface=" + textTypefacePref.value
        )
    }

    /**
     * The id is the font family name passed to Typeface.create.
     */
    enum class MyTypeface(val id: String) : Serializable {
        Regular("sans-serif"), Light("sans-serif-light"), Condensed("sans-serif-condensed")
    }
}
