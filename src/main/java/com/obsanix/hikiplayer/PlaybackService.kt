/*
 * Runs media playback as a started service that connects the shared player, queue and playlist to
 * a media session, a media notification and home-screen widgets. Start intents, media-button
 * intents and the noisy broadcast all go through one session callback into the player. The
 * player's state-change action then adjusts audio focus and the noisy receiver and calls update().
 * update() sends scrobble broadcasts and loads the cover before updateSessionState() publishes
 * playback state, metadata, widgets and the notification. Audio focus changes pause, resume or
 * fade the player, using player.focusLost as the flag shared with the session callback.
 */
package com.obsanix.hikiplayer

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.obsanix.hikiplayer.audio.AudioFocusListenerBase.FocusState
import com.obsanix.hikiplayer.model.Behavior
import com.obsanix.hikiplayer.model.Player
import com.obsanix.tools.util.LogCollector

class PlaybackService : Service() {
  private val queue = AppContainer.model
  private val player = AppContainer.player
  private val playlist = AppContainer.playlist
  private val behavior = AppContainer.behavior
  private val appearance = AppContainer.appearance

  private val audioFocusListener = AppContainer.audioFocusListener
  /**
   * Tracks whether noisyReceiver is registered, so it is registered and unregistered at most once
   * each, since unregistering a receiver that is not registered throws.
   */
  private var noisyReceiverRegistered = false
  private val noisyReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      logDebug { "noisy.onReceive ${intent?.action}" }
      // Unplugging headphones goes through onPause(), which clears player.focusLost and pauses, so
      // playback does not move to the speaker.
      if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) sessionCallback.onPause()
    }
  }

  /**
   * Mirrors the last setForegroundState call, so updateSessionState calls startForeground only
   * when moving into the foreground.
   */
  private var foreground: Boolean = false

  private val widgetProviders = AppContainer.widgets

  private val notificationId = 121212

  private val notificationManager by lazy { NotificationManagerCompat.from(this) }
  private val mediaSession by lazy {
    MediaSessionCompat(this, AppConfig.appName, mediaButtonReceiver, mediaButtonReceiverPendingIntent).apply {
      setCallback(sessionCallback)
      setFlags(3)
    }
  }
  private val mediaButtonReceiver by lazy {
    ComponentName(packageName, MediaButtonReceiver::class.java.name)
  }
  private val mediaButtonReceiverPendingIntent: PendingIntent by lazy {
    PendingIntent.getBroadcast(this, 0, Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver), PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * False after an actionPlayPauseStop or actionStop start; a paused player then deactivates the
   * session, and updateSessionState removes the notification.
   */
  private var keepSession: Boolean = true

  /**
   * False from onCreate to the first start when the activity has loaded, or is loading, the folder
   * of a file it opened: that start plays the opened track instead of restoring the saved one.
   */
  private var restore = true

  override fun onBind(intent: Intent?): IBinder? = resolveBinder(intent)

  /**
   * Acts only when the value changes from the current registration, so repeated calls with the
   * same value do nothing.
   */
  private fun setNoisyReceiverRegistered(value: Boolean) {
    if (value && noisyReceiverRegistered.not()) {
      registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    } else if (value.not() && noisyReceiverRegistered) {
      unregisterReceiver(noisyReceiver)
    }
    noisyReceiverRegistered = value
  }

  private fun setForegroundState(value: Boolean) {
    foreground = value
    if (foreground) {
      startForeground(notificationId, buildNotification())
    } else {
      // Removes the notification along with the foreground state only when the session is
      // inactive; an active session keeps it shown as an ordinary notification.
      stopForeground(mediaSession.isActive.not())
    }
  }

  @Suppress("UNUSED_PARAMETER")
  fun resolveBinder(intent: Intent?): Nothing? {
    return null
  }

  override fun onCreate() {
    logDebug { "onCreate" }
    super.onCreate()

    // player.focusLost is read before it is overwritten, so wasDucked holds the state from the
    // previous focus change. It is set only when focus is lost while playing, and a later Gained
    // resumes or fades back only in that case.
    audioFocusListener.focusChangeAction = {
      val wasDucked = player.focusLost
      logDebug { "focusChange wasDucked=$wasDucked it=$it" }
      player.focusLost = (it == FocusState.Lost || it == FocusState.LostCanDuck) && player.state == Player.State.Playing
      when {
        // Example: while playing, LostCanDuck sets focusLost and fades down. The next Gained sees
        // wasDucked true and the player still Playing, so it fades up. After Lost, the player
        // pauses, and Gained resumes it.
        it == FocusState.Gained && wasDucked && player.state == Player.State.Paused -> player.resume()
        it == FocusState.Gained && wasDucked && player.state == Player.State.Playing -> player.fade(true) { }
        it == FocusState.Lost && player.state == Player.State.Playing -> player.pause()
        it == FocusState.LostCanDuck && wasDucked.not() && player.state == Player.State.Playing -> player.fade(false) { }
        else -> Unit
      }
    }

    // Stopped abandons audio focus, while Paused keeps it and only stops listening for noisy
    // output; every handled state then refreshes the session through update().
    player.stateChangeAction = {
      logDebug { "stateChange ${player.state}" }
      when (player.state) {
        Player.State.Stopped -> {
          audioFocusListener.requestFocus(false)
          setNoisyReceiverRegistered(false)
          update()
        }
        Player.State.Paused -> {
          setNoisyReceiverRegistered(false)
          update()
        }
        Player.State.Playing -> {
          audioFocusListener.requestFocus(true)
          setNoisyReceiverRegistered(true)
          update()
        }
        else -> {
        }
      }
    }

    // Loads the saved playlist file when the service is created, unless an opened file's folder
    // takes its place.
    restore = !queue.isUpdating && playlist.tracks.isEmpty()
    if (restore) queue.playFiles(playlist.currentPlaylistFile, true, emptyList(), null)
  }

  override fun onDestroy() {
    logDebug { "onDestroy" }
    super.onDestroy()

    playlist.clear()
    player.release()
    // Replacing the action with a no-op makes any focus change after destruction do nothing to the
    // released player.
    audioFocusListener.focusChangeAction = { }
    mediaSession.release()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    logDebug { "onStartCommand action=${intent?.action}" }
    if (intent != null) {
      // A stopped player is started first, and play gets true only for actionStart that restores.
      if (player.state == Player.State.Stopped)
        player.play(intent.action == PlayerIntents.actionStart && restore)
      // Only the first start after onCreate can see restore as false; every later start with a
      // stopped player plays without the restore flag unless it is actionStart.
      restore = true
      keepSession = intent.action != PlayerIntents.actionPlayPauseStop && intent.action != PlayerIntents.actionStop
      when (intent.action) {
        Intent.ACTION_MEDIA_BUTTON -> {
          // The media-button key event is dispatched to sessionCallback through the session.
          MediaButtonReceiver.handleIntent(mediaSession, intent)
        }
        PlayerIntents.actionStart -> {
          // The player was already started above if stopped, so this start only republishes the
          // session and notification.
          update()
        }
        PlayerIntents.actionNext -> {
          sessionCallback.onSkipToNext()
        }
        PlayerIntents.actionPrev -> {
          sessionCallback.onSkipToPrevious()
        }
        PlayerIntents.actionPlay -> {
          sessionCallback.onPlay()
        }
        PlayerIntents.actionPause, PlayerIntents.actionStop -> {
          sessionCallback.onPause()
        }
        PlayerIntents.actionPlayPause, PlayerIntents.actionPlayPauseStop -> {
          when {
            // A paused or stopped player is resumed, so the toggle never stops playback by itself;
            // actionPlayPauseStop differs only by clearing keepSession.
            player.state == Player.State.Playing -> sessionCallback.onPause()
            else -> sessionCallback.onPlay()
          }
        }
      }
    }
    // If the system kills the service, it is not recreated until the next explicit start.
    return android.app.Service.START_NOT_STICKY
  }

  /**
   * Called from the player's state-change action and from actionStart. While playing or paused
   * without an error, the session state is published from the cover-load callback, so the metadata
   * carries the newly applied cover; otherwise it is published at once.
   */
  fun update() {
    logDebug { "update player.state=${player.state} isKeepSession=$keepSession" }
    val isPlaying = player.state == Player.State.Playing
    val isPaused = player.state == Player.State.Paused
    val track = player.currentTrack
    if (player.error.not() && (isPlaying || isPaused)) {
      if (behavior.scrobbling.value != Behavior.Scrobbling.Off) {
        // Duration is sent in seconds, for example 215000 ms becomes 215; a null intent sends
        // nothing.
        behavior.scrobbling.value.getIntent(this@PlaybackService, track.artist, track.album, track.title, player.duration / 1000L, isPlaying, playlist.isTrackUnchanged())?.also {
          sendBroadcast(it)
        }
      }
      queue.loadCover {
        appearance.applyPalette(queue.cover)
        updateSessionState()
      }
    } else {
      updateSessionState()
    }
  }

  private val sessionCallback = object : MediaSessionCompat.Callback() {
    override fun onPlayFromMediaId(text: String?, extras: Bundle?) {
    }

    override fun onPlayFromSearch(text: String?, extras: Bundle?) {
    }

    override fun onSkipToNext() {
      player.skipTrack(true)
    }

    override fun onSkipToPrevious() {
      player.skipTrack(false)
    }

    override fun onRewind() {
      player.seekRelative(false)
    }

    override fun onFastForward() {
      player.seekRelative(true)
    }

    override fun onSeekTo(pos: Long) {
      player.seekTo(pos.toInt())
    }

    override fun onStop() {
      logDebug { "onStop" }
      onPause()
    }

    override fun onPause() {
      logDebug { "onPause" }
      // Clearing focusLost stops a later Gained focus change from resuming or fading after an
      // explicit pause or play.
      player.focusLost = false
      player.pause()
    }

    override fun onPlay() {
      logDebug { "onPlay" }
      player.focusLost = false
      player.resume()
    }
  }

  private fun updateSessionState() {
    val track = player.currentTrack
    val isPlaying = player.state == Player.State.Playing
    val isPaused = player.state == Player.State.Paused
    widgetProviders.forEach { it.updateWidgets(this@PlaybackService) }
    val cover = queue.cover
    // A recycled bitmap cannot be drawn, so it is replaced by null.
    val bitmap = cover.bitmap?.let { if (it.isRecycled) null else cover.bitmap }
    mediaSession.setPlaybackState(with (PlaybackStateCompat.Builder()) {
      // A stopped player is reported as paused, since only Playing maps to STATE_PLAYING.
      setState(if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED, player.getCurrentPos().toLong(), 1.0f)
      setActions(560L)
      build()
    })
    mediaSession.setMetadata(MediaMetadataCompat.Builder().apply {
      putString("android.media.metadata.ARTIST", track.artist)
      putString("android.media.metadata.ALBUM", track.album)
      putString("android.media.metadata.TITLE", track.title)
      putLong("android.media.metadata.DURATION", player.duration.toLong())
      putBitmap("android.media.metadata.ALBUM_ART", bitmap)
    }.build())
    // This reads as isPlaying || (isPaused && keepSession): a pause caused by actionStop leaves
    // the session inactive.
    mediaSession.isActive = isPlaying || isPaused && keepSession

    // Order matters: playing enters the foreground and then reposts the notification. A paused
    // active session reposts it, then leaves the foreground while keeping it. A paused inactive
    // session leaves the foreground with removal, and cancel also covers the case where it was
    // never in the foreground.
    if (isPlaying && foreground.not()) setForegroundState(true)
    if (mediaSession.isActive) notificationManager.notify(notificationId, buildNotification())
    if (isPlaying.not()) setForegroundState(false)
    if (isPlaying.not() && mediaSession.isActive.not()) notificationManager.cancel(notificationId)

    // The error flag is consumed once here, after update() has skipped scrobbling and cover
    // loading for it, and the queue is disabled.
    if (player.error) {
      player.error = false
      queue.isEnabled = false
    }

    queue.refreshViews()
  }

  /**
   * Action indices are 0 previous, 1 play/pause and 2 next, so the compact view shows play/pause
   * and next. Both swiping the notification away and its cancel button send actionStop, which
   * clears keepSession and pauses; the resulting Paused update deactivates the session and cancels
   * the notification.
   */
  private fun buildNotification(): Notification {
    val track = player.currentTrack
    val pIntentStop = PlayerIntents.createServicePendingIntent(this@PlaybackService, PlayerIntents.actionStop)
    val isPlaying = player.state == Player.State.Playing
    val builder = NotificationCompat.Builder(this@PlaybackService)
      .addAction(R.drawable.ic_prev, resources.getString(R.string.actionPrev), PlayerIntents.createServicePendingIntent(this@PlaybackService, PlayerIntents.actionPrev))
      .addAction(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play, resources.getString(if (isPlaying) R.string.actionPause else R.string.actionPlay), PlayerIntents.createServicePendingIntent(this@PlaybackService, PlayerIntents.actionPlayPause))
      .addAction(R.drawable.ic_next, resources.getString(R.string.actionNext), PlayerIntents.createServicePendingIntent(this@PlaybackService, PlayerIntents.actionNext))
      .setStyle(android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2).setCancelButtonIntent(pIntentStop).setShowCancelButton(true).setMediaSession(mediaSession.sessionToken))
      .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setContentIntent(PendingIntent.getActivity(this@PlaybackService, 0, PlayerIntents.createMainIntent(this@PlaybackService), 0))
      .setContentText(track.displayArtist)
      .setContentTitle(track.displayTitle)
      .setSmallIcon(R.drawable.ic_status)
      .setWhen(0L)
      .setDeleteIntent(pIntentStop)
      .setOnlyAlertOnce(true)
    // AppContainer.model is the same object held in queue, so this is the cover loaded by
    // update().
    val bitmap = AppContainer.model.cover.bitmap
    return builder.setLargeIcon(if (bitmap != null && bitmap.isRecycled.not()) bitmap else null).build()
  }
}

// Logs with the calling class's simple name and the current thread's name when logging is enabled
private inline fun logDebug(message: () -> String) {
  // The message lambda is evaluated only when logging is enabled, so disabled logs cost no string
  // building.
  if (LogCollector.enabled) {
    val text = message()
    // Because logDebug is inline, the first stack frame is the caller, so
    // "com.obsanix.hikiplayer.PlaybackService" becomes "PlaybackService".
    val className = Throwable().stackTrace.firstOrNull()?.className?.takeLastWhile { it != '.' }
    Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} $text")
  }
}
