/*
 * Drives playback on generated WAV albums through MainActivity's buttons, through intents and
 * through Playlist directly, moving Robolectric's clock forward by hand. The tests cover the
 * transport buttons, including hold-to-seek and taps on the seek bar, play-next, the repeat and
 * shuffle orders, skipping short files, cue-sheet tracks as ranges of one file, fades, and the
 * paused position coming back after a restart. PlaybackBase supplies play, until, advance, the
 * playing path written as folder/file, and the media player whose raw position and volume are
 * read.
 */
package com.obsanix.hikiplayer.model

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.Fresh
import com.obsanix.hikiplayer.PlaybackBase
import com.obsanix.hikiplayer.PlayerIntents
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Player.State
import com.obsanix.hikiplayer.ui.FileListAdapter
import com.obsanix.hikiplayer.ui.MainActivity
import com.obsanix.hikiplayer.ui.SeekBar
import com.obsanix.hikiplayer.util.FileTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class PlayerTest : PlaybackBase() {
    /**
     * Builds an event at x and half the view's height, with both times set to now, and dispatches
     * it straight to the view.
     */
    private fun touch(view: View, action: Int, x: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.height / 2f, 0))

    /** Holds [view] down for 1.5 s, then lets it go, which clicks it. */
    private fun hold(view: View) {
        // The button stays pressed while the clock runs, which the buttons treat as a hold; the
        // click then follows, as a real release would.
        view.isPressed = true
        advance(1500)
        view.isPressed = false
        view.performClick()
        idle()
    }

    @Test
    fun controlsPlayPauseSkipHoldAndSeek() {
        // Three 60-second tracks, as the "1:00" length below shows.
        val files = album("a", 3, 60)
        val activity = startMain().get()
        play(files[0])
        advance(3000)
        val pos = player.getCurrentPos()
        // The time text may trail the position by one second, so either formatting is accepted.
        assertTrue(text(activity, R.id.textTime), text(activity, R.id.textTime) in setOf(FileTypes.formatTime(pos), FileTypes.formatTime(pos - 1000)))
        assertEquals("1:00", text(activity, R.id.textLength))

        click(activity, R.id.buttonNext)
        until { playing == "a/2.wav" && player.state == State.Playing }
        // within the first 5 s previous goes back a track, later it restarts the track
        click(activity, R.id.buttonPrev)
        until { playing == "a/1.wav" && player.state == State.Playing }
        // Moves past the 5 s mark, so the next press on previous restarts the track.
        advance(6000)
        click(activity, R.id.buttonPrev)
        assertEquals("a/1.wav", playing)
        assertTrue(player.getCurrentPos() < 500)

        // held, next and previous seek 10 s a step and the release does not skip
        hold(activity.findViewById(R.id.buttonNext))
        val forward = player.getCurrentPos()
        // Starting near 0, a 1.5 s hold must have stepped forward at least twice.
        assertTrue(forward >= 20000)
        hold(activity.findViewById(R.id.buttonPrev))
        // Holding previous must move back at least 15 s from where the forward hold ended.
        assertTrue(player.getCurrentPos() <= forward - 15000)
        assertEquals("a/1.wav", playing)

        val seekBar = activity.findViewById<SeekBar>(R.id.seekPosition)
        // A tap at the middle of a 60 s track seeks to 30000 ms, give or take 500.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.width / 2f)
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.width / 2f)
        idle()
        assertEquals(30000f, player.getCurrentPos().toFloat(), 500f)

        click(activity, R.id.buttonPlay)
        until { player.state == State.Paused }
        click(activity, R.id.buttonPlay)
        until { player.state == State.Playing }
    }

    /** Long-clicks the playlist page row of [file] and picks [action] from its menu. */
    private fun contextAction(activity: MainActivity, file: File, action: Int) {
        val list = list(activity, 1)
        val adapter = list.adapter as FileListAdapter
        // The rows can hold items other than tracks, so the safe cast picks only the Track whose
        // file matches.
        val position = (0 until adapter.itemCount).first { (adapter.getItem(it) as? Track)?.file == file }
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        // The menu is the first ListView inside the latest popup, and items are matched by their
        // text against the action's string.
        val items = views(shadowOf(app).latestPopupWindow.contentView, ListView::class.java).first()
        val title = app.getString(action)
        val index = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == title }
        items.performItemClick(null, index, items.adapter.getItemId(index))
        idle()
    }

    @Test
    fun orderButtonsAndPlayNext() {
        val a = album("a", 3)
        val b = album("b", 2)
        val activity = startMain().get()
        play(a[0], listOf(a[0].parentFile, b[0].parentFile))
        // After a/1 plays, a/3 is set to play next; once it has played, the order goes on from its
        // place, so b/1 follows and a/2 is skipped.
        contextAction(activity, a[2], R.string.actionPlayNext)
        click(activity, R.id.buttonNext)
        until { playing == "a/3.wav" }
        click(activity, R.id.buttonNext)
        until { playing == "b/1.wav" }

        // Album with repeat: next wraps within the album; File: next plays the same file again
        click(activity, R.id.buttonRepeatMode)
        click(activity, R.id.buttonRepeat)
        assertEquals(Playlist.RepeatMode.Album, playlist.getRepeatMode())
        click(activity, R.id.buttonNext)
        // In Album mode, next stays inside album b and wraps from b/2 back to b/1.
        until { playing == "b/2.wav" }
        click(activity, R.id.buttonNext)
        until { playing == "b/1.wav" && player.state == State.Playing }
        click(activity, R.id.buttonRepeatMode)
        click(activity, R.id.buttonNext)
        // In File mode, next replays b/1.
        until { player.state == State.Playing }
        assertEquals("b/1.wav", playing)

        // All, repeat off, shuffle: each track once from the current one on, then the last one stops
        click(activity, R.id.buttonRepeatMode)
        click(activity, R.id.buttonRepeat)
        click(activity, R.id.buttonShuffle)
        // Starts the shuffle round on tracks[1], which is a/2.
        player.playTrack(playlist.tracks[1])
        until { playing == "a/2.wav" && player.state == State.Playing }
        val order = mutableListOf(playing)
        // Each of the four nexts waits for the path to change before recording it, so the set
        // below proves that every track came once.
        repeat(4) {
            click(activity, R.id.buttonNext)
            until { player.state == State.Playing && playing != order.last() }
            order += playing
        }
        assertEquals(setOf("a/1.wav", "a/2.wav", "a/3.wav", "b/1.wav", "b/2.wav"), order.toSet())
        // Gives the last track time to end; with repeat off, playback then stops.
        advance(21000)
        assertEquals(State.Stopped, player.state)
    }

    @Test
    fun queueOrderWrapShuffleAndPlayNext() {
        val a = album("a", 3)
        val b = album("b", 2)
        val folders = listOf(a[0].parentFile, b[0].parentFile)
        fun steps(forward: Boolean, count: Int) = (1..count).map {
            playlist.skip(forward)
            playlist.currentTrack.file.let { "${it.parentFile.name}/${it.nameWithoutExtension}" }
        }
        playlist.load(playlist.currentPlaylistFile, false, folders, Track(a[2]))
        // skip wraps from b/2 to a/1 whatever the repeat setting; only isLastTrack depends on
        // repeat being off.
        assertEquals(listOf("b/1", "b/2", "a/1"), steps(true, 3))
        assertEquals(listOf("b/2", "b/1"), steps(false, 2))
        assertTrue(!playlist.isLastTrack())
        assertEquals(listOf("b/2"), steps(true, 1))
        assertTrue(playlist.isLastTrack())
        playlist.setRepeat(true)
        assertTrue(!playlist.isLastTrack())

        playlist.setRepeatMode(Playlist.RepeatMode.Album)
        // Album mode keeps to album b, wrapping in both directions.
        assertEquals(listOf("b/1", "b/2", "b/1"), steps(true, 3))
        assertEquals(listOf("b/2"), steps(false, 1))
        playlist.setRepeatMode(Playlist.RepeatMode.File)
        // In File mode skip stays on b/2, and the track counts as unchanged.
        assertEquals(listOf("b/2", "b/2"), steps(true, 2))
        assertTrue(playlist.isTrackUnchanged())

        playlist.setRepeatMode(Playlist.RepeatMode.All)
        playlist.setShuffle(true)
        // Reloading with a/2 makes it the current track and the start of the shuffle round.
        playlist.load(playlist.currentPlaylistFile, false, folders, Track(a[1]))
        assertEquals("a/2.wav", playlist.currentTrack.file.let { "${it.parentFile.name}/${it.name}" })
        val round = steps(true, 4)
        assertEquals(setOf("a/1", "a/3", "b/1", "b/2"), round.toSet())
        // the next round starts again on the chosen track
        assertEquals(listOf("a/2"), steps(true, 1))
        // turning shuffle off keeps the track and goes on in order from it
        playlist.setShuffle(false)
        assertEquals(listOf("a/3"), steps(true, 1))

        playlist.load(playlist.currentPlaylistFile, false, folders, Track(a[0]))
        // tracks[3] is b/1; after it, the order goes on from its place and wraps to a/1.
        playlist.nextTrack = playlist.tracks[3]
        assertEquals(listOf("b/1", "b/2", "a/1"), steps(true, 3))
    }

    @Test
    fun shortFilesAreSkippedWhenSet() {
        val dir = File(app.filesDir, "music/a")
        // Tracks of 20, 3 and 20 s; the 3 s one is the short file.
        val files = listOf(20, 3, 20).mapIndexed { i, seconds -> wav(File(dir, "${i + 1}.wav"), seconds) }
        startMain()
        play(files[0])
        // Next from track 1 lands on track 3 because the short track 2 is passed over.
        send(PlayerIntents.actionNext)
        until { playing == "a/3.wav" && player.state == State.Playing }
        AppContainer.behavior.skipShortFiles.value = false
        // With the setting off, previous from track 3 reaches track 2.
        send(PlayerIntents.actionPrev)
        until { playing == "a/2.wav" && player.state == State.Playing }
    }

    /**
     * Builds a folder with a cue sheet. Cue times are mm:ss:frames, so 00:10:00 is 10000 ms. Track
     * 02 starts at its INDEX 01, not its INDEX 00. Track 03 has no title. Track 04 has its own
     * performer. The second FILE entry names encore.flac, but only encore.wav is created.
     */
    private fun cueAlbum(): File {
        val dir = File(app.filesDir, "music/live")
        wav(File(dir, "live.wav"), 30)
        wav(File(dir, "encore.wav"), 20)
        return File(dir, "live.cue").apply {
            writeText("""
                PERFORMER "Band"
                TITLE "Live: 100%"
                FILE "live.wav" WAVE
                  TRACK 01 AUDIO
                    TITLE "One"
                    INDEX 01 00:00:00
                  TRACK 02 AUDIO
                    TITLE "Two"
                    INDEX 00 00:09:50
                    INDEX 01 00:10:00
                  TRACK 03 AUDIO
                    INDEX 01 00:20:00
                FILE encore.flac WAVE
                  TRACK 04 AUDIO
                    PERFORMER "Guest"
                    TITLE "Four"
                    INDEX 01 00:00:00
            """.trimIndent())
        }
    }

    @Test
    fun cueSheetTracksAndPlaylistFile() {
        val cue = cueAlbum()
        val dir = cue.parentFile
        // Each track ends where the next one in the same file starts, and the last track of each
        // file has end -1. The untitled track becomes "Track 3", and the encore's file is
        // encore.wav.
        val expected = listOf("live.wav Band Live: 100% One 0 10000", "live.wav Band Live: 100% Two 10000 20000",
                "live.wav Band Live: 100% Track 3 20000 -1", "encore.wav Guest Live: 100% Four 0 -1")
        fun List<Track>.describe() = map { "${it.file.name} ${it.artist} ${it.album} ${it.title} ${it.startPos} ${it.endPos}" }
        assertEquals(expected, CueSheet(cue).tracks.describe())

        // the folder's cue sheet stands for the files it names
        playlist.load(playlist.currentPlaylistFile, false, listOf(dir), null)
        assertEquals(expected, playlist.tracks.describe())
        // a colon or percent sign in a field is encoded, so the line keeps its six fields
        assertEquals(listOf(dir.absolutePath, "live.wav:Band:Live%3A 100%25:One:0:10000", "live.wav:Band:Live%3A 100%25:Two:10000:20000",
                "live.wav:Band:Live%3A 100%25:Track 3:20000:-1", "encore.wav:Guest:Live%3A 100%25:Four:0:-1"), playlist.currentPlaylistFile.readLines())
        // Reading the written file back, with no folders, gives the same tracks, each marked as a
        // cue track.
        playlist.load(playlist.currentPlaylistFile, true, emptyList(), null)
        assertEquals(expected, playlist.tracks.describe())
        assertTrue(playlist.tracks.all { it.isCue })
    }

    @Test
    fun cueTracksPlayTheirRangesAndRunOn() {
        val cue = cueAlbum()
        startMain()
        AppContainer.model.playFiles(playlist.currentPlaylistFile, false, listOf(cue), CueSheet(cue).tracks[0])
        settle()
        until { player.state == State.Playing }
        // The duration is the track's 10 s range, not the file's 30 s.
        assertEquals("One" to 10000, player.currentTrack.title to player.duration)
        advance(10500)
        assertEquals("Two" to 10000, player.currentTrack.title to player.duration)
        advance(10000)
        // the same player runs on through the file: no new prepare, no seek
        assertEquals("Track 3" to 10000, player.currentTrack.title to player.duration)
        assertEquals(500f, player.getCurrentPos().toFloat(), 100f)
        assertEquals(20500f, mediaPlayer!!.currentPositionRaw.toFloat(), 100f)
        advance(10000)
        until { player.currentTrack.title == "Four" && player.state == State.Playing }
        // The encore has no end, so its duration is the full 20 s file.
        assertEquals(20000, player.duration)
    }

    @Test
    fun fadesInAndOutWhenSet() {
        val files = album("a")
        startMain()
        play(files[0])
        // The fade starts low and reaches full volume within about 1.3 s.
        val start = mediaPlayer!!.leftVolume
        advance(300)
        assertTrue(start < 0.3f && mediaPlayer!!.leftVolume > start + 0.2f)
        advance(1000)
        assertEquals(1f, mediaPlayer!!.leftVolume)
        send(PlayerIntents.actionPause)
        advance(100)
        // Pause fades out first: 100 ms later the state is still Playing and the volume is below
        // 1.
        assertTrue(player.state == State.Playing && mediaPlayer!!.leftVolume < 1f)
        until { player.state == State.Paused }
        assertEquals(0f, mediaPlayer!!.leftVolume)

        AppContainer.behavior.fadeInOut.value = false
        send(PlayerIntents.actionPlay)
        // With fading off, play and pause take effect at once.
        assertEquals(State.Playing to 1f, player.state to mediaPlayer!!.leftVolume)
        send(PlayerIntents.actionPause)
        assertEquals(State.Paused, player.state)
    }

    @Test
    fun savedPositionComesBackPausedAfterRestart() {
        val files = album("a")
        val main = startMain()
        play(files[1])
        advance(7000)
        send(PlayerIntents.actionPause)
        until { player.state == State.Paused }
        val saved = player.getCurrentPos().toFloat()
        // Tears down the activity and the service before Fresh.appContainer() is called.
        main.pause().stop().destroy()
        host.stopService()

        Fresh.appContainer()
        // the start action of the main screen restores the playlist's track once it is loaded
        startMain().pause().resume()
        host.runServices()
        until { player.state == State.Paused }
        assertEquals("a/2.wav", playing)
        // The restored position must be within 50 ms of the saved one; after resuming, 100 ms is
        // allowed.
        assertEquals(saved, player.getCurrentPos().toFloat(), 50f)
        send(PlayerIntents.actionPlayPause)
        until { player.state == State.Playing }
        assertEquals(saved, player.getCurrentPos().toFloat(), 100f)
    }
}
