/*
 * Shared focus contract that lets callers register a state callback without real system focus
 * handling.
 */
package com.obsanix.hikiplayer.audio

open class AudioFocusListenerBase {
    var focusChangeAction: (FocusState) -> Unit = {}

    enum class FocusState {
        Lost,
        LostCanDuck,
        Gained
    }

    open fun requestFocus(request: Boolean) {
    }
}
