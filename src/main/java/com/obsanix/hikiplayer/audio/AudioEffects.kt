/*
 * Defines a base audio-effects object whose every method is a no-op or returns a neutral value, so
 * callers can use it when no real effects are available. Subclasses override the open members to
 * drive real equalizer, bass boost and virtualizer effects. No state is kept here, and no call
 * order is required.
 */
package com.obsanix.hikiplayer.audio

import android.content.Context
import android.media.MediaPlayer
import com.obsanix.tools.util.TextFormat

@Suppress("unused")
open class AudioEffects(ctx: Context) {

    open fun release() {
    }

    open fun isEqualizerActive() = false

    open fun isEqualizerHasControl() = false

    open fun isBassBoostActive() = false

    open fun isBassBoostHasControl() = false

    open fun isVirtualizerActive() = false

    open fun isVirtualizerHasControl() = false

    /**
     * A single-value range of 0, so any level range computed from it has no span.
     */
    open val bandLevelRange: IntRange
        get() = IntRange(0, 0)

    open fun getNumberOfBands() = 0

    /**
     * -1 lies outside every preset index, which fits getNumberOfPresets returning 0.
     */
    open val currentPreset: Int
        get() = -1

    open fun getNumberOfPresets() = 0

    open fun setEqualizerActive(active: Boolean) {
    }

    open fun setBassBoostActive(active: Boolean) {
    }

    open fun setVirtualizerActive(active: Boolean) {
    }

    open fun setPreset(preset: Int) {
    }

    open fun setBassBoostStrength(@Suppress("UNUSED_PARAMETER") strength: Int) {
    }

    /**
     * -1 matches the currentPreset convention for a value that is not available.
     */
    open fun getBassBoostStrength(): Int {
        return -1
    }

    open fun getVirtualizerStrength(): Int {
        return -1
    }

    open fun setVirtualizerStrength(@Suppress("UNUSED_PARAMETER") strength: Int) {
    }

    open fun getBandLevel(@Suppress("UNUSED_PARAMETER") band: Int): Int {
        return 0
    }

    open fun getCenterFreq(@Suppress("UNUSED_PARAMETER") band: Int): Int {
        return 0
    }

    open fun setBandLevels(@Suppress("UNUSED_PARAMETER") bands: IntArray) {
    }

    open fun getPresetName(@Suppress("UNUSED_PARAMETER") preset: Int): String {
        return ""
    }

    open fun attachMediaPlayer(@Suppress("UNUSED_PARAMETER") mediaPlayer: MediaPlayer) {
    }

    /**
     * Builds the text through the open getters, so it reports a subclass's live effect state
     * rather than these defaults.
     */
    override fun toString(): String {
        return TextFormat.toStringWithFields(this,
                "isEqualizerActive=" + isEqualizerActive(),
                "isEqualizerHasControl=" + isEqualizerHasControl(),
                "isBassBoostActive=" + isBassBoostActive(),
                "isBassBoostHasControl=" + isBassBoostHasControl(),
                "isVirtualizerActive=" + isVirtualizerActive(),
                "isVirtualizerHasControl=" + isVirtualizerHasControl(),
                "currentPreset=" + currentPreset,
                "bassBoostStrength=" + getBassBoostStrength(),
                "virtualizerStrength=" + getVirtualizerStrength()
        )
    }
}
