/*
 * Turns system audio-focus callbacks into the three FocusState values and passes them to
 * focusChangeAction, which the base class provides. requestFocus(true) registers the listener for
 * music playback, and requestFocus(false) releases it.
 */
package com.obsanix.hikiplayer.audio

import android.content.Context
import android.media.AudioManager

class AudioFocusListener(ctx: Context) : AudioFocusListenerBase() {

    /**
     * The safe cast gives null if the service is missing, and then both focus calls do nothing.
     */
    private val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Any focus code other than the four handled here is ignored, so focusChangeAction never sees
     * it.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener {
        when (it) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> focusChangeAction(FocusState.LostCanDuck)
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> focusChangeAction(FocusState.Lost)
            AudioManager.AUDIOFOCUS_GAIN -> focusChangeAction(FocusState.Gained)
            else -> {
                // Do nothing
            }
        }
    }

    override fun requestFocus(request: Boolean) {
        if (request) {
            audioManager?.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            // Abandoning needs the same listener instance that was registered, which is why it is
            // kept in a field.
            audioManager?.abandonAudioFocus(focusChangeListener)
        }
    }
}
