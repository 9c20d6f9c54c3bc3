/*
 * Tests the lyrics pane of the main screen and LyricsActivity with real wav and text files under
 * Album. The lyrics path setting is a pattern in which <filename> becomes the track's base name,
 * taken inside the track's folder unless absolute. The lyrics button shows that file; Edit starts
 * LyricsActivity on it, or first asks to create it when it is missing. Edits are checked on disk
 * and, after the main screen resumes, in the text it shows.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.PlaybackBase
import com.obsanix.hikiplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class LyricsTest : PlaybackBase() {
    private val album = File(Environment.getExternalStorageDirectory(), "Album")

    /** Opens LyricsActivity with what the main screen started, edits the text and leaves. */
    private fun edit(started: Intent, text: String?) {
        val lyrics = Robolectric.buildActivity(LyricsActivity::class.java, started).setup().get()
        text?.let { lyrics.findViewById<EditText>(R.id.editLyrics).setText(it) }
        // Leaving by back is what writes the text, as the checks after it show; with null text the
        // loaded content is left as it was.
        lyrics.onBackPressed()
        assertTrue(lyrics.isFinishing)
    }

    @Test
    fun showEditAndCreateLyrics() {
        val one = wav(File(album, "one.wav"))
        val two = wav(File(album, "two.wav"))
        File(album, "one.txt").writeText("first verse")
        AppContainer.behavior.lyricsPath.value = "<filename>.txt"
        val main = startMain()
        val activity = main.get()
        play(one)

        activity.findViewById<View>(R.id.buttonLyrics).performClick()
        settle()
        assertEquals("first verse", activity.findViewById<TextView>(R.id.textDocument).text.toString())
        assertEquals("one.txt", activity.findViewById<TextView>(R.id.toolbarTextTitle).text.toString())
        assertTrue(menuItems(activity).contains("Edit"))
        menu(activity, R.string.actionEdit)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(File(album, "one.txt").path, started.data!!.path)
        // The main screen is paused while the editor runs and resumed afterwards, as on a device,
        // so it reloads the lyrics; settle lets that load finish.
        main.pause()
        edit(started, "first verse\nsecond verse")
        main.resume()
        settle()
        assertEquals("first verse\nsecond verse", File(album, "one.txt").readText())
        assertEquals("first verse\nsecond verse", activity.findViewById<TextView>(R.id.textDocument).text.toString())

        activity.findViewById<View>(R.id.buttonLyrics).performClick()
        settle()
        play(two)
        // an absolute pattern is taken as it stands, not inside the track's folder
        val lyricsDir = File(Environment.getExternalStorageDirectory(), "Lyrics")
        AppContainer.behavior.lyricsPath.value = "${lyricsDir.path}/<filename>.txt"
        activity.findViewById<View>(R.id.buttonLyrics).performClick()
        settle()
        menu(activity, R.string.actionEdit)
        // two.txt does not exist yet, so Edit asks first; OK creates it empty and starts the
        // editor.
        assertEquals("Create ${lyricsDir.path}/two.txt?", shadowOf(dialog()).message.toString())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(File(lyricsDir, "two.txt").exists())
        edit(shadowOf(app).nextStartedActivity, null)
        assertEquals("", File(lyricsDir, "two.txt").readText())
    }
}
