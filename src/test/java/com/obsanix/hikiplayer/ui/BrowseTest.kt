/*
 * Walks the browser page of MainActivity over real folders under external storage. It checks the
 * rows listed, the toolbar title, back-key navigation, and what a tap does for tracks, text files,
 * images and playlists. The EjectedVolume shadow adds a null entry to getExternalFilesDirs, and
 * the first test runs with it so the root list is built with a volume missing. tap, rows, row,
 * list, frame and settle come from AppTest.
 */
package com.obsanix.hikiplayer.ui

import android.os.Environment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.KeyEvent
import android.widget.TextView
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.io.File

/** A device with a second storage volume that is ejected: its external files dir comes back null. */
@Implements(className = "android.app.ContextImpl")
class EjectedVolume : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(*super.getExternalFilesDirs(type), null)
}

class BrowseTest : AppTest() {
    @Test
    @Config(shadows = [EjectedVolume::class])
    fun browseFoldersCueSheetsAndBack() {
        val music = File(Environment.getExternalStorageDirectory(), "Music")
        wav(File(music, "Album/01 One.wav"))
        File(music, "Album/.hidden.wav").writeText("")
        // A cue sheet covering 01 One.wav, with two tracks, Intro and Main.
        File(music, "Album/set.cue").writeText("FILE \"01 One.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Main\"\n    INDEX 01 00:04:00\n")
        File(music, "Empty").mkdirs()
        val controller = startMain()
        val activity = controller.get()
        val browser = list(activity, 0)
        val title = activity.findViewById<TextView>(R.id.toolbarTextTitle)

        tap(browser, "SD Card")
        tap(browser, "Music")
        // Music's rows are its folders, in name order.
        assertEquals(listOf("Album", "Empty"), rows(browser))
        tap(browser, "Album")
        assertEquals(music.path + "/Album", title.text.toString())
        // The hidden file is left out while showHiddenFiles is off; the cue sheet is listed beside
        // the file it covers.
        assertEquals(listOf("01 One.wav", "set.cue"), rows(browser))
        AppContainer.behavior.showHiddenFiles.value = true
        // updateView lists the rows again with the new setting, and frame lets them draw.
        activity.updateView()
        frame()
        assertEquals(listOf(".hidden.wav", "01 One.wav", "set.cue"), rows(browser))

        tap(browser, "set.cue")
        // Opening the cue sheet lists its track titles.
        assertEquals(listOf("Intro", "Main"), rows(browser))
        // Clicking the toolbar title goes back up to the folder holding the cue sheet.
        activity.findViewById<android.view.View>(R.id.toolbarViewTitle).performClick()
        frame()
        assertEquals(listOf(".hidden.wav", "01 One.wav", "set.cue"), rows(browser))

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        frame()
        tap(browser, "Empty")
        assertEquals(listOf("Folder is empty"), rows(browser))
        // An empty folder shows a single placeholder row, which is disabled.
        assertFalse(browser.getChildAt(0).isEnabled)

        // Three backs climb to the root, and a fourth at the root changes nothing: the title is
        // the app name and the activity stays open. Only onBackPressed at the root finishes it.
        for (i in 1..4) activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals("HikiPlayer", title.text.toString())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapsPlayOpenAndChoosePlaylists() {
        val album = File(Environment.getExternalStorageDirectory(), "Album")
        wav(File(album, "01 One.wav"))
        val two = wav(File(album, "02 Two.wav"))
        File(album, "cover.png").writeBytes(ByteArray(0))
        File(album, "notes.txt").writeText("liner notes")
        val activity = startMain().get()
        val browser = list(activity, 0)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        tap(browser, "SD Card")
        tap(browser, "Album")

        // Tapping a track plays it with its folder's two tracks as the playlist; cover.png and
        // notes.txt are not added.
        tap(browser, "02 Two.wav")
        waitFor { AppContainer.player.state == Player.State.Playing }
        assertEquals(two, AppContainer.player.currentTrack.file)
        assertEquals(2, AppContainer.playlist.tracks.size)
        // compoundDrawables[2] is the right-hand drawable, which marks the playing row.
        assertTrue((row(browser, "02 Two.wav") as TextView).compoundDrawables[2] != null)
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        frame()
        assertTrue("the current track's folder is marked", (row(browser, "Album") as TextView).compoundDrawables[2] != null)
        tap(browser, "Album")

        // A text file opens in the document view, and back hides it again.
        tap(browser, "notes.txt")
        assertEquals("liner notes", activity.findViewById<TextView>(R.id.textDocument).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrollDocument).visibility)
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scrollDocument).visibility)

        // An image opens on page 1, with its name as the title.
        tap(browser, "cover.png")
        assertEquals(1, pager.currentItem)
        assertEquals("cover.png", activity.findViewById<TextView>(R.id.toolbarTextTitle).text.toString())

        // A playlist file in the same format: a folder line, then file names.
        File(AppContainer.playlist.playlistsDir, "mix").writeText(album.path + "\n01 One.wav\n")
        pager.currentItem = 0
        for (i in 1..3) activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        frame()
        tap(browser, "Playlists")
        // Choosing a playlist makes it current and loads its one track.
        tap(browser, "mix")
        assertEquals("mix", AppContainer.playlist.currentPlaylistFile.name)
        assertEquals(listOf(File(album, "01 One.wav")), AppContainer.playlist.tracks.map { it.file })
    }
}
