/*
 * Drives PlaybackService end to end in Robolectric: each test starts the main screen and plays an
 * album of WAV files. It then steers the service through service intents, the notification's
 * pending intents, a media-button broadcast, audio focus callbacks and the noisy broadcast.
 * MediaButtonBridge is installed as MediaController's shadow for this class, so a controller's
 * dispatch reaches the session kept in its companion. The test must set that session before
 * sending a key. Private fields expose the service's session and metadata, and until moves the
 * clock in steps because the state changes arrive later.
 */
package com.obsanix.hikiplayer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import com.obsanix.hikiplayer.model.Behavior
import com.obsanix.hikiplayer.model.Player.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController

/**
 * The system's part that Robolectric leaves out for media buttons: what a session's controller
 * dispatches reaches the session, as the media session service passes it on.
 */
@Implements(MediaController::class)
class MediaButtonBridge : ShadowMediaController() {
    /**
     * Wraps the key event in an ACTION_MEDIA_BUTTON intent and hands it to the session's private
     * dispatchMediaButton as coming from this package; the event is always reported as handled.
     */
    @Implementation
    protected fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
        // session must already hold the test's MediaSession: invoking an instance method with a
        // null receiver throws.
        MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo::class.java, Intent::class.java)
                .apply { isAccessible = true }
                .invoke(session, MediaSessionManager.RemoteUserInfo("com.obsanix.hikiplayer", 0, 0), Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event))
        return true
    }

    companion object {
        var session: MediaSession? = null
    }
}

@Config(shadows = [MediaButtonBridge::class])
class PlaybackServiceTest : PlaybackBase() {
    /**
     * Read anew on each access, so the until loops see notifications appear, change and go.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Looks for a declared field with this name on the object's class, then on each superclass in
     * turn, so private fields of a base class are found too; the first match is read, and
     * NoSuchFieldException ends the search when no class has it.
     */
    private fun field(obj: Any, name: String): Any? {
        var type: Class<*>? = obj.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { return it.apply { isAccessible = true }.get(obj) }
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }

    /**
     * Reads the service's lazy mediaSession delegate; asking for its value builds the session if
     * the service has not done so yet.
     */
    private fun session(service: PlaybackService) = (field(service, "mediaSession\$delegate") as Lazy<*>).value as MediaSessionCompat

    /**
     * Reads mImpl, then its mMetadata: the metadata the service last set on the session.
     */
    private fun metadata(session: MediaSessionCompat) = field(field(session, "mImpl")!!, "mMetadata") as MediaMetadataCompat

    /**
     * Acts as the system firing the pending intent: the wrapped intent is started as a service,
     * then the host delivers it to PlaybackService.
     */
    private fun tap(intent: PendingIntent) {
        app.startService(shadowOf(intent).savedIntent)
        host.runServices()
    }

    @Test
    fun sessionNotificationAndIntentsDriveTheService() {
        // Three 20 s files tagged Song 1 to Song 3, so the titles tell the tracks apart.
        val files = album("a").mapIndexed { i, file -> tagged(file, "Artist", "Album", "Song ${i + 1}") }
        startMain()
        // startMain already delivered the pending start, so this returns the existing service,
        // which must exist.
        val service = host.runServices()!!
        play(files[0])
        send(PlayerIntents.actionNext)
        // the session and the notification follow once the track's cover is loaded
        until { notifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE) == "Song 2" }

        val session = session(service)
        assertTrue(session.isActive)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.controller.playbackState.state)
        // The duration comes from the WAV header: 20 s at 8000 bytes a second gives 160000 data
        // bytes, and 160000 * 1000 / 8000 = 20000 ms.
        assertEquals("Song 2 Artist Album 20000", metadata(session).run {
            "${getString(MediaMetadataCompat.METADATA_KEY_TITLE)} ${getString(MediaMetadataCompat.METADATA_KEY_ARTIST)} " +
                    "${getString(MediaMetadataCompat.METADATA_KEY_ALBUM)} ${getLong(MediaMetadataCompat.METADATA_KEY_DURATION)}"
        })
        var note = notifications.single()
        assertEquals("Song 2 / Artist", "${note.extras.getString(Notification.EXTRA_TITLE)} / ${note.extras.getString(Notification.EXTRA_TEXT)}")
        // The taps below rely on this order: index 1 is the play/pause slot, whose title turns to
        // Play when paused, and index 0 is Previous.
        assertEquals(listOf("Previous", "Pause", "Next"), note.actions.map { it.title.toString() })
        assertFalse(shadowOf(service).isForegroundStopped)

        // paused from the notification: still shown, no longer in the foreground
        tap(note.actions[1].actionIntent)
        until { player.state == State.Paused && notifications.single().actions[1].title == "Play" }
        note = notifications.single()
        assertTrue(shadowOf(service).isForegroundStopped && session.isActive)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.controller.playbackState.state)
        tap(note.actions[0].actionIntent)
        until { playing == "a/1.wav" && player.state == State.Playing }

        // media buttons come through the receiver and the session
        MediaButtonBridge.session = session.mediaSession as MediaSession
        // The receiver hands the key to the service, whose controller dispatch reaches the bridge;
        // idle lets the broadcast run and runServices delivers the start it causes.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(app, MediaButtonReceiver::class.java))
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)))
        idle()
        host.runServices()
        until { playing == "a/2.wav" && player.state == State.Playing }

        // dismissing the notification stops: paused, the session ends and the notification goes
        tap(notifications.single().deleteIntent)
        until { player.state == State.Paused && notifications.isEmpty() }
        assertFalse(session.isActive)

        // After the dismissal the service still answers intents, and play resumes the same track.
        send(PlayerIntents.actionPlay)
        until { player.state == State.Playing }
        send(PlayerIntents.actionPlayPause)
        until { player.state == State.Paused }
        // PlayPauseStop plays from Paused; from Playing, below, it pauses and also removes the
        // notification.
        send(PlayerIntents.actionPlayPauseStop)
        until { player.state == State.Playing }
        send(PlayerIntents.actionPrev)
        until { playing == "a/1.wav" && player.state == State.Playing }
        send(PlayerIntents.actionPlayPauseStop)
        until { player.state == State.Paused && notifications.isEmpty() }
        // actionStart does not resume a paused player; the check runs right after delivery, with
        // no clock moved.
        send(PlayerIntents.actionStart)
        assertEquals(State.Paused, player.state)
    }

    /**
     * The listener of the last focus request; calling it acts as the system reporting a focus
     * change.
     */
    private val focus get() = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener

    @Test
    fun unpluggedHeadphonesAndFocusLossPause() {
        val files = album("a")
        startMain()
        play(files[0])
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        until { player.state == State.Paused }
        send(PlayerIntents.actionPlay)
        until { player.state == State.Playing }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        until { player.state == State.Paused }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        until { player.state == State.Playing }
        // a loss that follows a duckable one pauses as well
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        until { player.state == State.Paused }
    }

    @Test
    fun focusGainResumesOnlyWhatTheLossPaused() {
        val files = album("a")
        startMain()
        play(files[0])
        advance(1500)
        // a duckable loss fades down and keeps playing, the gain fades back up
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        advance(500)
        // Half a second into the duck the left volume is 0.2 while the state stays Playing; 1500
        // ms after the gain it is back at 1.
        assertEquals(State.Playing to 0.2f, player.state to mediaPlayer!!.leftVolume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        advance(1500)
        assertEquals(1f, mediaPlayer!!.leftVolume)

        // paused by the user, a loss and a gain leave it paused
        send(PlayerIntents.actionPause)
        until { player.state == State.Paused }
        // The user had paused, so the gain finds nothing to resume, checked 500 ms later.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        advance(500)
        assertEquals(State.Paused, player.state)

        // paused by a loss, then played and paused by the user: the gain leaves it paused
        send(PlayerIntents.actionPlay)
        until { player.state == State.Playing }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        until { player.state == State.Paused }
        send(PlayerIntents.actionPlay)
        until { player.state == State.Playing }
        send(PlayerIntents.actionPause)
        until { player.state == State.Paused }
        // The user's play and pause came after the loss's pause, so this gain leaves it paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        advance(500)
        assertEquals(State.Paused, player.state)
    }

    @Test
    fun scrobblingSendsTheChosenAppsBroadcast() {
        val files = album("a").mapIndexed { i, file -> tagged(file, "Artist", "Album", "Song ${i + 1}") }
        // Each broadcast of this action as its extras, sorted by key and written key=value joined
        // by commas, so a whole broadcast compares as one string.
        fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }
                .map { intent -> intent.extras!!.let { e -> e.keySet().sorted().joinToString { "$it=${e.get(it)}" } } }
        val sls = "com.adam.aslfms.notify.playstatechanged"
        val droid = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS"
        AppContainer.behavior.scrobbling.value = Behavior.Scrobbling.SLS
        startMain()
        play(files[0])
        send(PlayerIntents.actionNext)
        until { playing == "a/2.wav" && player.state == State.Playing }
        // duration is in seconds here, 20, unlike the session's 20000 ms.
        val song2 = "album=Album, app-name=HikiPlayer, app-package=com.obsanix.hikiplayer, artist=Artist, duration=20, state=0, track=Song 2"
        assertEquals(song2, sent(sls).last())
        send(PlayerIntents.actionPause)
        until { player.state == State.Paused }
        // The pause leaves the last SLS broadcast as it was after Next.
        assertEquals(song2, sent(sls).last())

        AppContainer.behavior.scrobbling.value = Behavior.Scrobbling.ScrobbleDroid
        send(PlayerIntents.actionPlay)
        until { player.state == State.Playing }
        send(PlayerIntents.actionPause)
        until { player.state == State.Paused }
        // Exactly two ScrobbleDroid broadcasts, one per change after the switch: none was sent
        // while SLS was chosen.
        assertEquals(listOf("album=Album, artist=Artist, playing=true, secs=20, track=Song 2",
                "album=Album, artist=Artist, playing=false, secs=20, track=Song 2"), sent(droid))

        AppContainer.behavior.scrobbling.value = Behavior.Scrobbling.Off
        // With scrobbling off, playing adds no broadcast of any action.
        val count = shadowOf(app).broadcastIntents.size
        send(PlayerIntents.actionPlay)
        until { player.state == State.Playing }
        assertEquals(count, shadowOf(app).broadcastIntents.size)
    }
}
