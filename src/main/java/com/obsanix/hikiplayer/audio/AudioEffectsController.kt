/*
 * Attaches equalizer, bass boost and virtualizer effects to a media player's audio session, and
 * keeps their settings in preferences so they are reapplied on each attach. attachMediaPlayer
 * creates each effect on its own, so if one fails the others still work, and then restores its
 * stored values. The setters change the live effect and also write the preference. In those
 * preferences -1 means off, and the preset preference also uses -2 for custom band levels saved as
 * a comma-separated string. Most calls go through tryIgnore, so a failure is logged and returns
 * false, 0, -1 or an empty string instead of throwing.
 */
package com.obsanix.hikiplayer.audio

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.util.Log
import com.obsanix.tools.preference.IntPreference
import com.obsanix.tools.preference.StringPreference
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.util.TextFormat

class AudioEffectsController(ctx: Context) : AudioEffects(ctx) {
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    /**
     * Preset id for user-set band levels, kept apart from the built-in presets (0 and up) and from
     * -1 (off).
     */
    private val customPresetId = -2

    private val presetPref = IntPreference(ctx, "eqPreset", -1)
    private val presetCustomPref = StringPreference(ctx, "eqPresetCustom", "")
    private val bassBoostPref = IntPreference(ctx, "bassBoost", -1)
    private val virtualizerPref = IntPreference(ctx, "virtualizer", -1)

    override fun attachMediaPlayer(mediaPlayer: MediaPlayer) {
        val audioSessionId = mediaPlayer.audioSessionId
        logd("init audioSessionId=$audioSessionId ")

        try {
            // The effect is created with priority 0. If creation or restoring fails, only this
            // effect is released and the player keeps the other two.
            equalizer = Equalizer(0, audioSessionId)
            val preset = presetPref.value
            // setEqualizerActive overwrites the stored preset with 0 or -1, so setPreset must run
            // after it to put the saved value back. For example, saved -2 is stored as 0, then
            // setPreset(-2) stores -2 again and loads the custom levels.
            setEqualizerActive(preset == customPresetId || preset >= 0)
            if (preset == customPresetId || preset >= 0) {
                setPreset(preset)
            }
        } catch (e: Exception) {
            releaseEqualizer()
        }
        try {
            bassBoost = BassBoost(0, audioSessionId)
            val boost = bassBoostPref.value
            // As with the equalizer, enabling first stores the effect's current strength, and the
            // following set call restores the saved one.
            setBassBoostActive(boost >= 0)
            if (boost >= 0) setBassBoostStrength(boost)
        } catch (e: Exception) {
            releaseBassBoost()
        }
        try {
            virtualizer = Virtualizer(0, audioSessionId)
            val strength = virtualizerPref.value
            setVirtualizerActive(strength >= 0)
            if (strength >= 0) setVirtualizerStrength(strength)
        } catch (e: Exception) {
            releaseVirtualizer()
        }
    }

    override fun release() {
        releaseEqualizer()
        releaseBassBoost()
        releaseVirtualizer()
    }

    override fun isEqualizerActive(): Boolean {
        // Returns false when the effect is missing, has been released or throws.
        return tryIgnore { equalizer?.enabled } ?: false
    }

    override fun isEqualizerHasControl(): Boolean {
        return tryIgnore { equalizer?.hasControl() } ?: false
    }

    override fun isBassBoostActive(): Boolean {
        return tryIgnore { bassBoost?.enabled } ?: false
    }

    override fun isBassBoostHasControl(): Boolean {
        return tryIgnore { bassBoost?.hasControl() } ?: false
    }

    override fun isVirtualizerActive(): Boolean {
        return tryIgnore { virtualizer?.enabled } ?: false
    }

    override fun isVirtualizerHasControl(): Boolean {
        return tryIgnore { virtualizer?.hasControl() } ?: false
    }

    override fun getNumberOfBands(): Int {
        return tryIgnore { equalizer?.numberOfBands?.toInt() } ?: 0
    }

    override fun getNumberOfPresets(): Int {
        return tryIgnore { equalizer?.numberOfPresets?.toInt() } ?: 0
    }

    /**
     * Read from preferences, not from the effect, so it still holds after release.
     */
    override val currentPreset: Int get() = presetPref.value
    override fun getBandLevel(band: Int): Int {
        return tryIgnore { equalizer?.getBandLevel(band.toShort())?.toInt() } ?: 0
    }

    override fun getCenterFreq(band: Int): Int {
        return tryIgnore { equalizer?.getCenterFreq(band.toShort())?.toInt() } ?: 0
    }

    override fun getPresetName(preset: Int): String {
        return tryIgnore { equalizer?.getPresetName(preset.toShort()) } ?: ""
    }

    override fun setEqualizerActive(active: Boolean) {
        tryIgnore {
            logd("setEqualizerActive active=$active")
            equalizer?.enabled = active
            // Enabling picks preset 0, and turning off stores -1.
            presetPref.value = if (active) 0 else -1
        }
    }

    override fun setBassBoostActive(active: Boolean) {
        tryIgnore {
            logd("setBassBoostActive active=$active")
            bassBoost?.enabled = active
            // Stores -1 when strength is not supported, so a saved strength is only kept if
            // setBassBoostStrength runs next.
            bassBoostPref.value = if (active) getBassBoostStrength() else -1
        }
    }

    override fun setVirtualizerActive(active: Boolean) {
        tryIgnore {
            logd("setVirtualizerActive active=$active")
            virtualizer?.enabled = active
            virtualizerPref.value = if (active) getVirtualizerStrength() else -1
        }
    }

    override val bandLevelRange: IntRange get() {
        equalizer?.let { equalizer ->
            val levelRange = equalizer.bandLevelRange
            // Needs at least a min and max with min <= max. For example, [-1500, 1500] gives
            // -1500..1500. With no equalizer or a bad array, it returns 0..0.
            if (levelRange != null && levelRange.size > 1 && levelRange[0] <= levelRange[1]) {
                return levelRange[0]..levelRange[1]
            }
        }
        return 0..0
    }

    override fun setBandLevels(bands: IntArray) {
        tryIgnore {
            // Only the first getNumberOfBands() values are saved. With 5 bands and input [300,
            // -200], it stores "300,-200" and sets bands 2 to 4 to 0. The preset preference is not
            // changed here.
            presetCustomPref.value = bands.take(getNumberOfBands()).joinToString(",")
            for (i in 0 until getNumberOfBands()) {
                equalizer?.setBandLevel(i.toShort(), (bands.getOrNull(i) ?: 0).toShort())
            }
        }
    }

    override fun setPreset(preset: Int) {
        tryIgnore {
            val numberOfBands = getNumberOfBands()
            // The id is stored before it is applied, so it is kept even if applying it fails.
            presetPref.value = preset
            // A built-in index must be below getNumberOfPresets(). An index of 7 with 5 presets
            // falls to the last branch.
            if (preset >= 0 && preset < getNumberOfPresets()) {
                equalizer?.usePreset(preset.toShort())
            } else if (preset == customPresetId) {
                val levels = presetCustomPref.value.split(",")
                for (i in 0 until numberOfBands) {
                    // A missing or unparsable entry sets that band to 0.
                    equalizer?.setBandLevel(i.toShort(), (levels.getOrNull(i)?.let { TextFormat.parseIntOrNull(it) } ?: 0).toShort())
                }
            } else {
                // Off (-1), or any other id, flattens every band to 0.
                for (i in 0 until numberOfBands) {
                    equalizer?.setBandLevel(i.toShort(), 0.toShort())
                }
            }
        }
    }

    override fun getBassBoostStrength(): Int {
        // -1 means no effect, strength not supported, or a failure, which is the same value the
        // preference uses for off.
        return tryIgnore { bassBoost?.let { if (it.strengthSupported) it.roundedStrength.toInt() else -1 } } ?: -1
    }

    override fun getVirtualizerStrength(): Int {
        return tryIgnore { virtualizer?.let { if (it.strengthSupported) it.roundedStrength.toInt() else -1 } } ?: -1
    }

    override fun setBassBoostStrength(strength: Int) {
        tryIgnore {
            bassBoost?.let { if (it.strengthSupported) it.setStrength(strength.toShort()) }
            // The value is stored even when the device cannot set the strength, so it can be
            // applied on a later attach.
            bassBoostPref.value = strength
        }
    }

    override fun setVirtualizerStrength(strength: Int) {
        tryIgnore {
            virtualizer?.let { if (it.strengthSupported) it.setStrength(strength.toShort()) }
            virtualizerPref.value = strength
        }
    }

    private fun releaseEqualizer() {
        logd("releaseEqualizer")
        // The disable step may fail on its own without stopping release. Clearing the field makes
        // later queries return their defaults.
        tryIgnore { equalizer?.enabled = false }
        equalizer?.release()
        equalizer = null
    }

    private fun releaseBassBoost() {
        logd("releaseBassBoost")
        tryIgnore { bassBoost?.enabled = false }
        bassBoost?.release()
        bassBoost = null
    }

    private fun releaseVirtualizer() {
        logd("releaseVirtualizer")
        tryIgnore { virtualizer?.enabled = false }
        virtualizer?.release()
        virtualizer = null
    }

    // Runs the block, reporting and swallowing any exception; yields null on failure.
    private inline fun <T> tryIgnore(block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
    }

    // Debug log prefixed with the calling class's simple name and the current thread's name.
    private inline fun logd(message: String) {
        if (LogCollector.enabled) {
            // Because logd is inline, the new Throwable's first frame is the calling method, so
            // its class name is used after the last dot.
            val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            val threadName = Thread.currentThread().name
            Log.d(LogCollector.tag, "$className $threadName $message")
        }
    }

}
