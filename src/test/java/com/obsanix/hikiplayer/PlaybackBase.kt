package com.obsanix.hikiplayer

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obsanix.hikiplayer.model.Player
import com.obsanix.hikiplayer.model.Track
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/** What the playback tests share: albums of WAV files, playing them, and moving the clock. */
abstract class PlaybackBase : AppTest() {
    protected val player get() = AppContainer.player
    protected val playlist get() = AppContainer.playlist
    /** The shadow of the MediaPlayer the app made last. */
    protected var mediaPlayer: ShadowMediaPlayer? = null

    @Before
    fun watchMediaPlayer() = ShadowMediaPlayer.setCreateListener { _, shadow -> mediaPlayer = shadow }

    /** Moves Robolectric's clock on by [ms]; the MediaPlayer shadow plays along. */
    protected fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle()
    }

    /** Moves the clock in 10 ms steps until [condition] holds. */
    protected fun until(condition: () -> Boolean) = waitFor { advance(10); condition() }

    /** A folder under filesDir with [count] WAV files, 1.wav, 2.wav, ..., of [seconds] each. */
    protected fun album(name: String, count: Int = 3, seconds: Int = 20): List<File> =
            (1..count).map { wav(File(app.filesDir, "music/$name/$it.wav"), seconds) }

    /** [file] with the tags Robolectric's MediaMetadataRetriever gives for it. */
    protected fun tagged(file: File, artist: String, album: String, title: String) = file.also {
        ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
        ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
        ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
    }

    /** Plays [file] with the files of [folders], as a tap on it in the browser does. */
    protected fun play(file: File, folders: List<File> = listOf(file.parentFile)) {
        AppContainer.model.playFiles(playlist.currentPlaylistFile, false, folders, Track(file))
        settle()
        until { player.state == Player.State.Playing }
    }

    /** The parent folder and name of the playing file, e.g. "a/2.wav". */
    protected val playing get() = player.currentTrack.file.let { "${it.parentFile.name}/${it.name}" }

    /** Hands [action] to the playback service, as a notification or widget button does. */
    protected fun send(action: String) {
        app.startService(PlayerIntents.createServiceIntent(app, action))
        host.runServices()
    }

    protected fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        host.runServices()
        idle()
    }

    protected fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
