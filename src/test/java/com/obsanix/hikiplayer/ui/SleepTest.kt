/*
 * A playback test of the sleep timer: it plays a wav, sets the timer through the sleep button and
 * a picked choice, then advances the main looper's clock. Choosing Off must cancel a 5-minute
 * timer, and a 10-minute timer must stop playback only after its time has passed.
 */
package com.obsanix.hikiplayer.ui

import android.os.Environment
import android.os.Looper
import android.view.View
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.PlaybackBase
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Player
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class SleepTest : PlaybackBase() {
    @Test
    fun sleepTimerStopsPlaybackAndOffCancelsIt() {
        val song = wav(File(Environment.getExternalStorageDirectory(), "Album/long.wav"), 1200)
        val activity = startMain().get()
        play(song)

        activity.findViewById<View>(R.id.buttonSleep).performClick()
        pick("5 minutes")
        // "5 minutes" is stored in milliseconds: 5 × 60 000 = 300 000.
        assertEquals(300000L, AppContainer.player.sleepDuration)
        activity.findViewById<View>(R.id.buttonSleep).performClick()
        pick("Off")
        // Six minutes pass the cancelled 5-minute mark, so playback must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertEquals(Player.State.Playing, AppContainer.player.state)

        activity.findViewById<View>(R.id.buttonSleep).performClick()
        pick("10 minutes")
        // At 9 minutes the 10-minute timer has not fired; 2 more minutes (11 in all) pass it, and
        // the player must be Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        assertEquals(Player.State.Playing, AppContainer.player.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(Player.State.Stopped, AppContainer.player.state)
    }
}
