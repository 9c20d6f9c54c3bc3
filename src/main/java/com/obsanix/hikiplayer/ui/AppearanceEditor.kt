/*
 * Edits one appearance setting (background, icons, text, seek bar or widget), selected by the
 * title string id, in a dialog with a live preview. Each time the dialog action runs, loadValues
 * copies the stored values of every section into the colors, sizes and typefaces maps, keyed by
 * title id. The picker, size bar and typeface menu then change only the entry for titleId and call
 * updatePreview, which draws the samples from those maps. Nothing is saved until OK or Reset calls
 * applyValues; Cancel leaves the map edits unsaved, and they are reloaded the next time the dialog
 * opens.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.PopupMenu
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Appearance
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.tools.preference.PreferenceDialog
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.view.AppUtils
import com.obsanix.tools.view.GridDrawable
import com.obsanix.tools.view.ViewUtils
import com.obsanix.tools.widget.ColorPicker

// appearance editor
class AppearanceEditor(ctx: Context, private val titleId: Int) : PreferenceDialog(ctx, titleId, null) {
    private val appearance = AppContainer.appearance
    private val resources = ctx.resources
    private val idBg = R.string.prefBg
    private val idIcon = R.string.prefIcons
    private val idText = R.string.prefText
    private val idSeek = R.string.prefSeekbar
    private val idWidget = R.string.prefWidget
    /**
     * Working copies for all sections, not just titleId, so the preview can combine values, such
     * as the text color over the background color.
     */
    private val colors = HashMap<Int, Int>()
    private val sizes = HashMap<Int, Int>()
    private val typefaces = HashMap<Int, Appearance.MyTypeface>()
    private val typefaceMap = Appearance.MyTypeface.values().associate { it to Typeface.create(it.id, Typeface.NORMAL) }
    /**
     * For titles with no size preference (background, widget), both bounds are 0 and the size bar
     * is hidden.
     */
    private val minSize = currentSizePref()?.minValue ?:0
    private val maxSize = currentSizePref()?.maxValue ?:0
    private val rootView: View = LayoutInflater.from(ctx).inflate(R.layout.appearance, null)
    private val textSample = rootView.findViewById<TextView>(R.id.textSample)
    private val imageSample = rootView.findViewById<ImageView>(R.id.imageSample)
    private val seekSample = rootView.findViewById<SeekBar>(R.id.seekSample)
    private val viewTypefaceSize = rootView.findViewById<View>(R.id.viewTypefaceSize)
    private val textTypeface = rootView.findViewById<TextView>(R.id.textTypeface)
    private val seekSize = rootView.findViewById<SizeBar>(R.id.seekSize)
    private val colorPicker = rootView.findViewById<ColorPicker>(R.id.colorPicker)


    init {
        val isText = titleId == idText
        textSample.text = if (isText) AppUtils.getAppName(ctx) else ""
        ViewUtils.setVisible(!(titleId == idIcon), textSample)
        imageSample.setImageDrawable(BitmapDrawable(resources, Icon.Folder.getBitmap(resources)))
        ViewUtils.setVisible(titleId == idIcon, imageSample)
        // A disabled bar with its thumb in the middle serves only as a static sample of the seek
        // bar's look.
        seekSample.max = 2
        seekSample.progress = 1
        seekSample.isEnabled = false
        ViewUtils.setVisible(titleId == idSeek, seekSample)
        if (titleId == idSeek) {
            (viewTypefaceSize.layoutParams as LinearLayout.LayoutParams).bottomMargin = ViewUtils.dpToPx(resources, 8)
        }
        textTypeface.setBackgroundColor(AppConfig.gray68)
        val bd = Icon.ScrollDown.getBitmap(AppConfig.dividerColor, ViewUtils.dpToPx(resources, 24))
        textTypeface.setCompoundDrawablesWithIntrinsicBounds(null, null, BitmapDrawable(resources, bd), null)
        textTypeface.setOnClickListener {
            PopupMenu(ctx, textTypeface).apply {
                Appearance.MyTypeface.values().forEach {
                    menu.add(0, it.ordinal, 0, it.name)
                }
                setOnMenuItemClickListener {
                    // The item id was set to the enum ordinal when the item was added, so indexing
                    // values() maps it back to the same typeface.
                    setTypefaceValue(Appearance.MyTypeface.values()[it.itemId])
                    updatePreview()
                    true
                }
                show()
            }
        }
        // The typeface chooser is shown only for the text title, and only on tablets.
        ViewUtils.setVisible(isText && DeviceUtils.isTablet, textTypeface)
        // The bar counts from zero, so its progress is an offset from minSize; for example, min 10
        // and max 30 give max 20, and progress 5 stores size 15.
        seekSize.max = maxSize - minSize
        seekSize.onValueChangeAction = {
            setSizeValue(minSize + seekSize.progress) ; updatePreview()
        }
        ViewUtils.setVisible(isText || titleId == idIcon || titleId == idSeek, seekSize)
        colorPicker.alphaPanelVisible = true
        colorPicker.onColorChangeAction = {
            setColorValue(it) ; updatePreview()
        }
        ViewUtils.setVisible(!(titleId == idSeek), colorPicker)
       // Runs each time the dialog opens. The same rootView is reused across dialogs, so it is
       // detached from the previous parent first, because a view can have only one parent.
       action = {
            loadValues()
            updatePreview()
            ViewUtils.removeFromParent(rootView)
            AlertDialog.Builder(ctx)
                    .setTitle(titleId)
                    .setView(rootView)
                    .setPositiveButton(android.R.string.ok) { _, _ -> applyValues(false) }
                    .setNeutralButton(R.string.actionReset) { _, _ -> applyValues(true) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show()

        }
        val viewSample = rootView.findViewById<View>(R.id.viewSample)
        // A checkered background behind the samples makes translucent colors from the alpha panel
        // visible.
        ViewUtils.setBackgroundCompat(viewSample, GridDrawable(ViewUtils.dpToPx(resources, 6), Color.WHITE,Color.LTGRAY))
    }



    private fun loadValues() {
         // Loads every section because the preview also draws from other sections. A preference
         // with a null value leaves its key absent, and the getters then return 0.
         listOf(idBg, idText, idIcon, idSeek, idWidget).forEach { id ->
            val colorPref = colorPref(id)
            colorPref?.value?.let { colors[id] = it }
            val sizePref = sizePref(id)
            sizePref?.value?.let { sizes[id] = it }
            val typefacePref = typefacePref(id)
            typefacePref?.value?.let { typefaces[id] = it }

        }
        // Must run after the maps are filled, since currentSize and currentColor read from them.
        seekSize.progress = currentSize - minSize
        colorPicker.setColor(currentColor)
    }

    private fun updatePreview() {
        val tf = typefaceMap[currentTypeface]
        // Centers a smaller icon vertically within the space of the largest icon size; for
        // example, max 48 and size 33 give 7.5, truncated to 7 dp above and below.
        val padding = ViewUtils.dpToPx(resources, ((appearance.iconSizePref.maxValue - getSize(idIcon)) / 2.0f).toInt())
        textTypeface.text = currentTypeface.name
        textSample.setTextColor(getColor(idText))
        // On the widget title, the edited color becomes the text sample's background; otherwise
        // the background section's color is used.
        textSample.setBackgroundColor(if (titleId == idWidget) currentColor else getColor(idBg))
        textSample.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize(idText).toFloat())
        if (textSample.typeface != tf) {
            textSample.typeface = tf
        }
        ViewUtils.tintImageViews(getColor(idIcon), imageSample)
        imageSample.setBackgroundColor(getColor(idBg))
        imageSample.setPadding(0, padding, 0, padding)
        imageSample.invalidate()
        // The seek sample takes the icon section's color, and its height comes from the seek size.
        seekSample.color = getColor(idIcon)
        seekSample.layoutParams.height = ViewUtils.dpToPx(resources, getSize(idSeek))
        rootView.requestLayout()
    }

    /**
     * Reset passes true and writes each preference's default value. Only the preferences that
     * exist for titleId are written; for example, the background title has only a color
     * preference.
     */
    private fun applyValues(useDefault: Boolean) {
        currentColorPref()?.let{
            it.value = if (useDefault) it.defaultValue else currentColor
        }
        currentSizePref()?.let {
            it.value = if (useDefault) it.defaultValue else currentSize
        }
        currentTypefacePref()?.let {
            it.value = if (useDefault) it.defaultValue else currentTypeface
        }
    }

    private fun currentColorPref() = colorPref(titleId)

    private fun currentSizePref() = sizePref(titleId)

    private fun currentTypefacePref() = typefacePref(titleId)

    private fun sizePref(i: Int) = when (i) {
         idText -> appearance.textSizePref
         idIcon -> appearance.iconSizePref
         idSeek -> appearance.seekSizePref
         else -> null
     }

    private fun colorPref(i: Int) = when (i) {
         idBg -> appearance.bgColorPref
         idText -> appearance.textColorPref
         idIcon -> appearance.iconColorPref
         idWidget -> appearance.widgetBgColorPref
         else -> null
     }

    private fun typefacePref(i: Int)= when (i) {
        idText -> appearance.textTypefacePref
        else -> null
    }

    private  fun getSize(i: Int)= sizes[i] ?: 0

     private fun  getColor(i: Int)= colors[i] ?: 0

    private val currentSize: Int get() = getSize(titleId)

    private  val currentColor: Int get() = getColor(titleId)

    /**
     * Only the text title has a typeface preference, so every other title falls back to the text
     * typeface's default.
     */
    private val currentTypeface: Appearance.MyTypeface
        get() = typefaces[titleId] ?: appearance.textTypefacePref.defaultValue

     /**
      * The setters change only the entry for titleId, so the other sections keep their loaded
      * values for the preview.
      */
     private fun setSizeValue(i: Int) {
        sizes[titleId] = i
     }
     private fun setColorValue(i: Int) {
        colors[titleId] = i
     }
     private fun setTypefaceValue(typeface: Appearance.MyTypeface) {
        typefaces[titleId] = typeface
     }
}
