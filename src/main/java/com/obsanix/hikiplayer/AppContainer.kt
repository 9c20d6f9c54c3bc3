/*
 * Holds the app's shared objects, each built lazily on first read from the Context stored by
 * initialize. initialize must run before any lazy member is read, because their builders use ctx
 * and reading the unset lateinit field throws. The members form a chain: player needs behavior,
 * playlist and audioEffects, and model needs playlist, player and coverLoader.
 */
package com.obsanix.hikiplayer

import android.content.Context
import com.obsanix.hikiplayer.audio.AudioEffects
import com.obsanix.hikiplayer.audio.AudioEffectsController
import com.obsanix.hikiplayer.audio.AudioFocusListener
import com.obsanix.hikiplayer.audio.AudioFocusListenerBase
import com.obsanix.hikiplayer.model.Appearance
import com.obsanix.hikiplayer.model.Behavior
import com.obsanix.hikiplayer.model.Player
import com.obsanix.hikiplayer.model.Playlist
import com.obsanix.hikiplayer.model.PlaylistController
import com.obsanix.hikiplayer.util.CoverLoader
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.view.ViewUtils

object AppContainer {
    
    /**
     * Set only by initialize and read by every lazy builder.
     */
    private lateinit var ctx: Context
    
    val coverLoader = CoverLoader()
    val widgets by lazy { listOf(WidgetProvider.Widget4x2(), WidgetProvider.Widget4x1(), WidgetProvider.Widget2x2()) }
    /**
     * Chosen by device support at first read and kept for the life of the process.
     */
    val audioFocusListener by lazy { if (DeviceUtils.hasAudioFocusSupport()) AudioFocusListener(ctx) else AudioFocusListenerBase() }
    /**
     * Like audioFocusListener, the controller or the base AudioEffects is picked once, on first
     * read.
     */
    val audioEffects by lazy { if (DeviceUtils.hasAudioEffectsSupport()) AudioEffectsController(ctx) else AudioEffects(ctx) }
    val behavior by lazy { Behavior(ctx) }
    val appearance by lazy { Appearance(ctx) }
    val playlist by lazy { Playlist(ctx, behavior) }
    val player by lazy { Player(ctx, behavior, playlist, audioEffects) }
    // the width limit is 360dp or the screen width, whichever is smaller
    val model by lazy { PlaylistController(playlist, player, coverLoader, { Math.min(ViewUtils.dpToPx(ctx.resources, 360), ctx.resources.displayMetrics.widthPixels) }) }
    
    /**
     * Call this before reading any lazy member. It also tags collected logs with the app name and
     * leaves log collection off.
     */
    fun initialize(ctx: Context) {
        this.ctx = ctx
        LogCollector.tag = AppConfig.appName
        LogCollector.enabled = false
    }
}
