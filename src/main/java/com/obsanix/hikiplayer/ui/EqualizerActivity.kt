/*
 * Provides a screen for switching on and tuning the equalizer, bass boost and virtualizer, using
 * the shared settings object as the single source of state. onCreate builds a preset popup and
 * attaches listeners to the checkboxes, the equalizer view and the two seek bars. The popup,
 * checkbox and equalizer handlers write to settings first and then call updateView. updateView
 * reads every value back from settings and redraws the enabled and checked flags, the preset label
 * and the slider positions, so the widgets never keep their own copy of the state.
 */
package com.obsanix.hikiplayer.ui

import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Bundle
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.view.ViewUtils

class EqualizerActivity : BaseActivity() {
    private val settings = AppContainer.audioEffects
    override fun toString(): String {
        return TextFormat.toStringWithFields(this)
    }

    /**
     * Used both as the maximum of each seek bar and as the upper clamp for the stored strengths,
     * so a strength of 1500 is shown as 1000.
     */
    private val maxLevel = 1000
    /**
     * Both ids are negative so that they never collide with preset indices, which run from 0 to
     * n-1 and double as menu item ids.
     */
    private val offId = -1
    private val customId = -2
    private val offLabel = "Off"
    private val customLabel = "Custom"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        volumeControlStream = AudioManager.STREAM_MUSIC
        setContentView(R.layout.equalizer)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        findViewById<RelativeLayout>(R.id.viewContent).setBackgroundColor(AppConfig.deepGray)
        val popup = PopupMenu(this, findViewById<TextView>(R.id.textPreset))
        // The Custom entry gets id -2, so picking it calls setPreset(customId), while every real
        // preset uses its own index as its id.
        popup.menu.add(0, customId, 0, customLabel)
        // When the preset count is 0 the range is empty and the popup lists only Custom.
        for (i in 0..settings.getNumberOfPresets() - 1) {
            popup.menu.add(0, i, 0, settings.getPresetName(i))
        }
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // The preset is stored before the view reloads its bands from settings, so the
                // view shows the new preset's levels rather than the old ones.
                settings.setPreset(item.itemId)
                findViewById<EqualizerView>(R.id.equalizerView).applyEqualizer(settings)
                updateView()
                return true
            }
        })
        findViewById<TextView>(R.id.textPreset).setOnClickListener(PresetClickListener(popup))
        findViewById<TextView>(R.id.textPreset).setBackgroundColor(AppConfig.gray68)
        findViewById<TextView>(R.id.textPreset).setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            BitmapDrawable(resources, Icon.ScrollDown.getBitmap(AppConfig.dividerColor, ViewUtils.dpToPx(resources, 24))),
            null
        )
        findViewById<EqualizerView>(R.id.equalizerView).setBackgroundColor(AppConfig.deepGray)
        findViewById<EqualizerView>(R.id.equalizerView).applyEqualizer(settings)
        // Dragging any band turns the equalizer on, marks the preset as Custom and then copies the
        // view's levels back into settings.
        findViewById<EqualizerView>(R.id.equalizerView).onChangeAction = {
            settings.setEqualizerActive(true)
            settings.setPreset(customId)
            settings.setBandLevels(findViewById<EqualizerView>(R.id.equalizerView).levels)
            updateView()
        }
        findViewById<CheckBox>(R.id.checkEqualizer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                settings.setEqualizerActive(!settings.isEqualizerActive())
                // The stored preset id is passed back in after the toggle, and only then does the
                // view reload its levels from settings.
                settings.setPreset(settings.currentPreset)
                findViewById<EqualizerView>(R.id.equalizerView).applyEqualizer(settings)
                updateView()
            }
        })
        findViewById<CheckBox>(R.id.checkBassBoost).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                settings.setBassBoostActive(!settings.isBassBoostActive())
                updateView()
            }
        })
        findViewById<CheckBox>(R.id.checkVirtualizer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                settings.setVirtualizerActive(!settings.isVirtualizerActive())
                updateView()
            }
        })

        findViewById<SeekBar>(R.id.seekBassBoost).max = maxLevel
        findViewById<SeekBar>(R.id.seekVirtualizer).max = maxLevel
        // A strength is stored only when the bar is not pressed and bass boost is active, so
        // moving the bar while the effect is off leaves the stored strength unchanged.
        findViewById<SeekBar>(R.id.seekBassBoost).onValueChangeAction = {
            if (!findViewById<SeekBar>(R.id.seekBassBoost).isPressed() && settings.isBassBoostActive()) {
                settings.setBassBoostStrength(findViewById<SeekBar>(R.id.seekBassBoost).progress)
            }
        }
        findViewById<SeekBar>(R.id.seekVirtualizer).onValueChangeAction = {
            if (!findViewById<SeekBar>(R.id.seekVirtualizer).isPressed() && settings.isVirtualizerActive()) {
                settings.setVirtualizerStrength(findViewById<SeekBar>(R.id.seekVirtualizer).progress)
            }
        }
        // Syncs every widget with the current settings once the listeners are in place.
        updateView()
    }

    override fun updateView() {
        val preset = settings.currentPreset
        val eqActive = settings.isEqualizerActive()
        val eqControl = settings.isEqualizerHasControl()
        val bbActive = settings.isBassBoostActive()
        val bbControl = settings.isBassBoostHasControl()
        val bbStrength = settings.getBassBoostStrength()
        val vActive = settings.isVirtualizerActive()
        val vControl = settings.isVirtualizerHasControl()
        val vStrength = settings.getVirtualizerStrength()
        findViewById<CheckBox>(R.id.checkEqualizer).setEnabled(eqControl)
        findViewById<CheckBox>(R.id.checkEqualizer).setChecked(eqActive)
        findViewById<CheckBox>(R.id.checkBassBoost).setEnabled(bbControl)
        findViewById<CheckBox>(R.id.checkBassBoost).setChecked(bbActive)
        findViewById<CheckBox>(R.id.checkVirtualizer).setEnabled(vControl)
        findViewById<CheckBox>(R.id.checkVirtualizer).setChecked(vActive)
        findViewById<EqualizerView>(R.id.equalizerView).setEnabled(eqControl)
        // A negative strength keeps the slider disabled even when the effect is on, and the
        // coerceIn below then displays it as 0.
        findViewById<SeekBar>(R.id.seekBassBoost).setEnabled(bbControl && bbActive && 0 <= bbStrength)
        findViewById<SeekBar>(R.id.seekVirtualizer).setEnabled(vControl && vActive && 0 <= vStrength)
        // The preset label can open the popup only while the equalizer is both controllable and
        // switched on.
        findViewById<TextView>(R.id.textPreset).setEnabled(eqControl && eqActive)
        findViewById<TextView>(R.id.textPreset).setText(
            when {
                // An id of -1 shows "Off" and -2 shows "Custom". Any other id is treated as a
                // preset index and looked up by name.
                preset == offId -> offLabel
                preset == customId -> customLabel
                else -> settings.getPresetName(preset)
            }
        )
        // Strengths are clamped into 0..1000 before display, so -1 shows as 0 and 1200 shows as
        // 1000.
        findViewById<SeekBar>(R.id.seekBassBoost).progress = bbStrength.coerceIn(0, maxLevel)
        findViewById<SeekBar>(R.id.seekVirtualizer).progress = vStrength.coerceIn(0, maxLevel)
    }

    // Opens the preset popup when the preset label is clicked
    class PresetClickListener internal constructor(
        private val menu: PopupMenu
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            menu.show()
        }
    }
}
