/*
 * Plays the playlist's current track through one reused Android MediaPlayer and tracks progress in
 * a small state machine (Stopped, Preparing, Playing, Paused) whose setter fires
 * stateChangeAction. Load requests go through initPlay, which either resets and asynchronously
 * prepares the player or, for back-to-back cue items in one file, keeps it running.
 * PlayerListener.onPrepared then starts, pauses or seeks the player. A Handler runs the timed
 * work: volume fade steps, the sleep timer, loop checks and synthetic completion for cue tracks.
 * Outward positions are relative to the track's startPos, while MediaPlayer positions are absolute
 * within the file.
 */
package com.obsanix.hikiplayer.model

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.util.Log
import com.obsanix.hikiplayer.audio.AudioEffects
import com.obsanix.tools.preference.IntPreference
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.util.TextFormat

/**
 * Player main logic.
 */
class Player(ctx: Context, private val behavior: Behavior, private val playlist: Playlist, private val audioEffects: AudioEffects) {
    /**
     * Message codes handled by PlayerHandler; each timed behaviour is cancelled by removing
     * messages with its code.
     */
    private val completionMessage = 1
    private val fadeInMessage = 2
    private val fadeOutMessage = 3
    private val sleepMessage = 4
    private val loopCheckMessage = 5
    private val initPlayMessage = 6
    /**
     * Interval in ms between loop-range checks.
     */
    private val loopDelay = 100L
    /**
     * Partial wake lock keeps the CPU running during playback. It is not reference counted, so one
     * release frees it however many acquires came before. It is null if the power service is
     * missing, and every use goes through safe calls.
     */
    private val wakeLock: PowerManager.WakeLock? = (ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.name)?.apply {
        setReferenceCounted(false)
    }
    /**
     * Persisted position in ms relative to track start. pause saves it, onPrepared restores it,
     * and initPlay zeroes it unless a restore is pending.
     */
    val playbackPosition = IntPreference(ctx, "playbackPosition", 0)
    var currentTrack = Track()
        private set
    /**
     * Every assignment calls stateChangeAction, even when the value does not change.
     */
    var state = State.Stopped
        set(value) {
            field = value
            stateChangeAction()
        }
    var error = false
    var focusLost = false
    /**
     * Sleep timer in ms. Setting it cancels any pending sleep message, and a positive value
     * schedules one that fades out, pauses and stops; zero or negative disables it.
     */
    var sleepDuration: Long = 0
        set(value) {
            field = value
            handler.removeMessages(sleepMessage)
            if (field > 0) {
                handler.sendEmptyMessageDelayed(sleepMessage, field)
            }
        }
    var stateChangeAction: () -> Unit = {}
    /**
     * Set in onPrepared; it reads as 0 while Stopped even though the field keeps its last value.
     */
    var duration = 0
        get() = if (state == State.Stopped) 0 else field
    private var mediaPlayer: MediaPlayer? = null
    private val handler = PlayerHandler()
    private val listener = PlayerListener()
    /**
     * True when play(restore = true) asked to come back paused at the saved position instead of
     * starting.
     */
    private var restoreState = false
    /**
     * Set only by the synthetic completion message, so initPlay knows the previous cue item ran to
     * its end.
     */
    private var completed = false
    private var nextCueItemInSameFlac = false
    /**
     * Track-relative start and end of a loop; -1 in either slot disables looping.
     */
    private var loopRange = Pair(-1, -1)
    private var onFadeEndAction: () -> Unit = {}
    /**
     * Range 0..1, applied equally to both channels of the current player.
     */
    private var volume = 1f
        set(value) {
            field = value
            mediaPlayer?.let {
                it.setVolume(volume, volume)
            }
        }

    /**
     * Subtracts startPos from the absolute player position. For example, a cue track starting at
     * 60000 with the player at 75000 gives 15000. Returns 0 when not Playing or Paused, for the
     * default file, or when there is no player.
     */
    fun getCurrentPos(): Int {
        return if ((state == State.Playing || state == State.Paused) && !currentTrack.isDefaultFile) mediaPlayer?.currentPosition?.minus(currentTrack.startPos) ?: 0 else 0
    }

    /**
     * Player thread handler.
     */
    inner class PlayerHandler : Handler() {
        /**
         * Messages run on the Looper of the thread that created the Player, because the
         * no-argument Handler constructor binds to it.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                initPlayMessage -> initPlay()
                // Synthetic end-of-track for cue items, which end before the file does; completed
                // lets initPlay continue into the next item in place.
                completionMessage -> {
                    completed = true
                    mediaPlayer?.let { listener.onCompletion(it) }
                }
                // Fades out, then clears the timer, pauses without a second fade and stops, which
                // resets the player.
                sleepMessage -> fade(false) {
                    sleepDuration = 0
                    pause(false)
                    stop()
                }
                fadeInMessage -> {
                    // Step of +0.01 every 10 ms; starting from 0.1 as play() does, this takes
                    // about 90 steps.
                    volume += .01f
                    if (volume < 1f) {
                        sendEmptyMessageDelayed(fadeInMessage, 10)
                    } else {
                        volume = 1f
                    }
                }
                fadeOutMessage -> {
                    // Step of -0.05 every 10 ms: about 20 steps from 1 down to silence, or 16 down
                    // to 0.2.
                    volume -= .05f
                    // When focusLost is set the fade stops at 0.2 instead of silence.
                    val endVolume = if (focusLost) .2f else 0f
                    if (volume > endVolume) {
                        sendEmptyMessageDelayed(fadeOutMessage, 10)
                    } else {
                        volume = endVolume
                    }
                    // With fading disabled, volume jumps straight to the end value so
                    // onFadeEndAction runs on this first message.
                    if (!behavior.fadeInOut.value) {
                        volume = endVolume
                    }
                    if (volume <= endVolume) {
                        onFadeEndAction()
                    }
                }
                loopCheckMessage -> {
                    // Both ends must be set. Once the relative position passes the end, it seeks
                    // back to the start and schedules the next check loopDelay ms later.
                    if (loopRange.first != -1 && loopRange.second != -1) {
                        if (getCurrentPos() > loopRange.second) {
                            seekTo(loopRange.first)
                            sendEmptyMessageDelayed(loopCheckMessage, loopDelay)
                        }
                    }
                }
            }
        }
    }

    /**
     * MediaPlayer event listener.
     */
    inner class PlayerListener : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        /**
         * Reached both from MediaPlayer after prepareAsync and directly from initPlay for
         * same-file cue continuation.
         */
        override fun onPrepared(mp: MediaPlayer) {
            mediaPlayer = mp
            // For example, startPos 60000 and endPos 180000 give 120000; endPos -1 with a 240000
            // ms file gives 180000.
            duration = (if (currentTrack.endPos < 0) mp.duration else currentTrack.endPos) - currentTrack.startPos
            if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} onPrepared isRestoreState=$restoreState isNextCueItemInSameFlac=$nextCueItemInSameFlac duration=$duration")
            if (duration < 5000 && behavior.skipShortFiles.value) {
                // Leaves Preparing, which onCompletion and skipTrack would otherwise ignore.
                state = State.Playing
                onCompletion(mp)
            } else {
                // Persists the playlist position before playback begins.
                playlist.saveTrackPref()
                try {
                    // The player is already playing at the boundary, so only the completion timer
                    // is re-armed; there is no seek or restart.
                    if (nextCueItemInSameFlac) {
                        scheduleCompletion()
                        state = State.Playing
                    } else {
                        if (restoreState) {
                            state = State.Paused
                        } else {
                            play()
                        }
                        val position = playbackPosition.value
                        // seekTo acts only in Playing or Paused, which is why the state is set
                        // first. A saved value outside 0..duration falls back to 0.
                        seekTo(if (position in 0..duration) position else 0)
                    }
                    // Cleared only on success; on failure stop() clears the same flags.
                    restoreState = false
                    nextCueItemInSameFlac = false
                    completed = false
                } catch (e: Exception) {
                    error = true
                    stop()
                    if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} play error=$e")
                }
            }
        }

        override fun onCompletion(mp: MediaPlayer) {
            if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} onCompletion $completed")
            // Acts only while Playing: it stops after the last track and otherwise advances
            // forward. Completions in any other state are ignored.
            if (state == State.Playing && playlist.isLastTrack()) {
                stop()
            } else if (state == State.Playing && !playlist.isLastTrack()) {
                skipTrack(true)
            }
        }

        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} onError what=$what extra=$extra state=$state")
            // Returning false makes MediaPlayer also call onCompletion; by then the state is
            // Stopped, so that call does nothing.
            error = true
            stop()
            return false
        }
    }

    /**
     * Player states.
     */
    enum class State {
        Stopped,
        Playing,
        Paused,
        Preparing,
    }

    fun isAudioEffectActive(): Boolean {
        return audioEffects.isEqualizerActive() || audioEffects.isBassBoostActive() || audioEffects.isVirtualizerActive()
    }

    /**
     * Show player state for debugging.
     */
    override fun toString(): String {
        return TextFormat.toStringWithFields(this, "isError=$error", "state=$state", "volume=$volume", "duration=$duration", "sleepDuration=$sleepDuration", "player=${mediaPlayer != null}", "player.audioSessionId=${mediaPlayer?.audioSessionId}", "playbackPosition=${playbackPosition.value}", "getCurrentPos=${getCurrentPos()}", "currentTrack=${currentTrack}")
    }

    /**
     * Effects are released before and re-attached after so they bind to the player's audio
     * session. The player is created once and then reused. The default placeholder track is never
     * started.
     */
    fun play(restore: Boolean) {
        setAudioEffectsEnabled(false) // Call before and after create MediaPlayer instance.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer().apply {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setOnCompletionListener(listener)
                setOnErrorListener(listener)
                setOnPreparedListener(listener)
            }
        }
        setAudioEffectsEnabled(true)
        if (!playlist.currentTrack.isDefaultFile) {// displayed first default track
            restoreState = restore
            initPlay()
        }
    }

    fun pause() {
        pause(true)
    }

    fun seekRelative(forward: Boolean) {
        // Jumps 10 s and clamps to 0..duration; for example, going back from 5000 gives 0.
        seekTo((getCurrentPos() + 10000 * (if (forward) 1 else -1)).coerceIn(0, duration))
    }

    /**
     * Acquire/release WakeLock.
     */
    private fun updateWakeLock(acquire: Boolean) {
        if (acquire) {
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire()
            }
        } else {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
    }

    /**
     * Enable/disable equalizer, bass boost and virtualizer
     */
    private fun setAudioEffectsEnabled(enabled: Boolean) {
        if (enabled) {
            mediaPlayer?.let { mediaPlayer ->
                audioEffects.attachMediaPlayer(mediaPlayer)
            }
        } else {
            audioEffects.release()
        }
    }

    /**
     * Posts instead of calling initPlay directly, and drops any pending request first, so rapid
     * selections collapse into one load.
     */
    fun playTrack(track: Track) {
        if (track != playlist.currentTrack) {
            playlist.playTrack(track)
        }
        handler.removeMessages(initPlayMessage)
        handler.sendEmptyMessage(initPlayMessage)
    }

    /**
     * Init current track.
     * If current and last tracks is in same FLAC file and last track completed, continue playing without player restart.
     */
    private fun initPlay() {
        // Ignored while Preparing, because the player is mid prepareAsync.
        if (state != State.Preparing) {
            val lastTrack = currentTrack
            currentTrack = playlist.currentTrack
            if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} initPlay isRestoreState=$restoreState currentTrack=${currentTrack.file.absolutePath}")
            if (currentTrack.isDefaultFile) {
                // First default track.
                stop()
            } else {
                if (!restoreState) {
                    playbackPosition.value = 0
                }
                try {
                    // Does nothing without a player. Continuation needs the previous cue item to
                    // have ended naturally and the new one to start exactly where it ended in the
                    // same file, e.g. end 180000 followed by start 180000.
                    mediaPlayer?.let { player ->
                        nextCueItemInSameFlac = completed
                                && lastTrack.isCue
                                && currentTrack.isCue
                                && lastTrack.file == currentTrack.file
                                && lastTrack.endPos == currentTrack.startPos
                        if (nextCueItemInSameFlac) {
                            listener.onPrepared(player)
                        } else {
                            // reset is needed before setDataSource under MediaPlayer's state
                            // rules.
                            player.reset()
                            player.setDataSource(currentTrack.file.absolutePath)
                            player.prepareAsync()
                            state = State.Preparing
                            if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} initPlay prepareAsync")
                        }
                    }
                } catch (e: Exception) {
                    error = true
                    stop()
                    if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} initPlay error=$e")
                }
            }
        }
    }

    /**
     * Going back more than 5 s into a track restarts it; otherwise the playlist moves and the new
     * track loads. Ignored while Preparing.
     */
    fun skipTrack(forward: Boolean) {
        if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} next forward=$forward")
        if (state != State.Preparing) {
            if (getCurrentPos() > 5000 && !forward) {
                seekTo(0)
            } else {
                playlist.skip(forward)
                initPlay()
            }
        }
    }

    /**
     * Schedule track completion with known duration for cue tracks.
     */
    private fun scheduleCompletion() {
        // Delay is the time left in the track: duration 120000 at position 30000 fires after 90000
        // ms. Non-cue tracks and cue tracks without an end rely on MediaPlayer's own completion.
        handler.removeMessages(completionMessage)
        if (currentTrack.isCue && currentTrack.endPos != -1) {
            handler.sendEmptyMessageDelayed(completionMessage, (duration - getCurrentPos()).toLong())
        }
    }

    private fun pause(fade: Boolean) {
        if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} pause fade=$fade")
        // The position is saved first. With fading, the recursive call runs after the fade-out,
        // and it does nothing if the state has left Playing by then.
        if (state == State.Playing) {
            playbackPosition.value = getCurrentPos()
            if (behavior.fadeInOut.value && fade) {
                fade(false) {
                    pause(false)
                }
            } else {
                state = State.Paused
                mediaPlayer?.pause()
                // play() re-arms completion on resume.
                handler.removeMessages(completionMessage)
                updateWakeLock(false)
            }
        }
    }

    fun resume() {
        // From Stopped, restoreState is already false, so initPlay zeroes the saved position and
        // the track starts over; from Paused, playback continues in place.
        when (state) {
            State.Stopped -> initPlay()
            State.Paused -> play()
            else -> {
            }
        }
    }

    fun seekTo(position: Int) {
        if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} seekTo position=$position")
        mediaPlayer?.let { player ->
            if ((state == State.Playing || state == State.Paused) && !currentTrack.isDefaultFile) {
                // Reschedules completion because the remaining time changed. The call does nothing
                // unless Playing or Paused.
                player.seekTo(currentTrack.startPos + position)
                scheduleCompletion()
            }
        }
    }

    fun fade(fadeIn: Boolean, onEndAction: () -> Unit) {
        if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} fade $fadeIn")
        // Only one fade runs at a time: pending steps in either direction are dropped and the
        // earlier callback is replaced.
        onFadeEndAction = onEndAction
        handler.removeMessages(fadeInMessage)
        handler.removeMessages(fadeOutMessage)
        handler.sendEmptyMessage(if (fadeIn) fadeInMessage else fadeOutMessage)
    }

    /**
     * Release player and detach all listeners.
     */
    fun release() {
        // The callback is cleared first so stop() notifies nobody, and effects are released before
        // the player.
        stateChangeAction = {}
        handler.removeCallbacksAndMessages(null)
        stop()
        setAudioEffectsEnabled(false)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun play() {
        if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} startPlayback")
        // On a fresh start the state is still Preparing, so getCurrentPos returns 0 and the timer
        // covers the whole duration until the seek in onPrepared re-arms it.
        scheduleCompletion()
        state = State.Playing
        if (behavior.fadeInOut.value) {
            // Fade-in starts at 0.1 and rises to 1.
            volume = .1f
            fade(true) {
            }
        } else {
            volume = 1f
        }
        mediaPlayer?.start()
        updateWakeLock(true)
    }

    private fun stop() {
        if (LogCollector.enabled) Log.d(LogCollector.tag, "${Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')} ${Thread.currentThread().name} stop")
        // reset returns the player to idle for reuse. The pending sleep and initPlay messages are
        // left in place.
        mediaPlayer?.reset()
        handler.removeMessages(fadeInMessage)
        handler.removeMessages(fadeOutMessage)
        handler.removeMessages(completionMessage)
        handler.removeMessages(loopCheckMessage)
        completed = false
        nextCueItemInSameFlac = false
        restoreState = false
        state = State.Stopped
        updateWakeLock(false)
    }
}
