/*
 * Robolectric UI tests that drive the main activity's file browser and playlist page and then
 * check both the views and the shared AppContainer state. Each test creates files under the Music
 * folder of external storage, starts the main activity and walks "SD Card" then "Music". Actions
 * go through long-press popups or the toolbar menu. The tests cover adding and removing a
 * favorite, replacing, adding and reordering tracks, and restoring the playlist after a rebuilt
 * container. The last test checks the free build's limit on new playlists and choosing a target
 * playlist for Add.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.widget.TextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.Fresh
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class PlaylistsTest : AppTest() {
    /**
     * Every test puts its folders and wav files beneath this directory, so the browser path is
     * always SD Card → Music → folder.
     */
    private val music = File(Environment.getExternalStorageDirectory(), "Music")
    /**
     * A getter rather than a stored value, so after Fresh.appContainer() it reads the rebuilt
     * container's playlist instead of the old one.
     */
    private val playlist get() = AppContainer.playlist

    @Test
    fun favoritesAddShowAndRemove() {
        File(music, "Jazz").mkdirs()
        val activity = startMain().get()
        val browser = list(activity, 0)
        tap(browser, "SD Card")
        tap(browser, "Music")
        // "Select" puts Jazz into the selection, so the toolbar's favorite action applies to it.
        popup(browser, "Jazz", "Select")
        menu(activity, R.string.actionFavorite)
        back(activity)
        back(activity)
        // After two back steps from Music the browser is expected to list Jazz as a row of its
        // own, which is where favorites show.
        assertTrue(rows(browser).contains("Jazz"))
        row(browser, "Jazz").performLongClick()
        assertTrue(popupItems().contains("Remove"))
        popup(browser, "Jazz", "Remove")
        assertFalse(rows(browser).contains("Jazz"))
        // Removing through the popup must also clear the stored favorites list, not only the
        // visible row.
        assertEquals(emptyList<File>(), AppContainer.behavior.favorites)
    }

    @Test
    fun addReplaceRemovePlayNextAndComeBack() {
        val a = wav(File(music, "A/1.wav"))
        val b = wav(File(music, "B/2.wav"))
        val c = wav(File(music, "B/3.wav"))
        val activity = startMain().get()
        val browser = list(activity, 0)
        tap(browser, "SD Card")
        tap(browser, "Music")
        // Replace on folder A swaps the playlist for A's files and starts playback; waitFor lets
        // the player reach Playing before the playlist is checked.
        popup(browser, "A", "Replace")
        waitFor { AppContainer.player.state == Player.State.Playing }
        assertEquals(listOf(a), playlist.tracks.map { it.file })
        popup(browser, "B", "Add")
        // Add appends folder B's files after A's, in order 2.wav then 3.wav.
        assertEquals(listOf(a, b, c), playlist.tracks.map { it.file })
        // The playlist file writes a folder path line followed by the names of its files: a, b and
        // c give "…/A", "1.wav", "…/B", "2.wav", "3.wav", each ending in a newline.
        assertEquals("${music.path}/A\n1.wav\n${music.path}/B\n2.wav\n3.wav\n", playlist.currentPlaylistFile.readText())

        // the playlist page: the covers, the album of the current track open below its own
        val tracks = list(activity, 1)
        // Switching the pager to page 1 and running a frame lays out the playlist list so its rows
        // can be clicked.
        activity.findViewById<android.support.v4.view.ViewPager>(R.id.pager).currentItem = 1
        frame()
        val albums = tracks.adapter as FileListAdapter
        // The adapter mixes folders and tracks: A's folder, then the current track (1.wav)
        // expanded below it, then B's folder still collapsed.
        assertEquals(listOf(a.parentFile, playlist.tracks[0], b.parentFile), albums.items)
        // Row 2 is B's folder; clicking it closes A's track and opens B's two tracks below B.
        at(tracks, 2).performClick()
        assertEquals(listOf(a.parentFile, b.parentFile) + playlist.tracks.drop(1), albums.items)
        // After the expansion, row 3 is track c (rows: A, B, b, c); "Play next" makes it the next
        // track even though it already follows b.
        popup(at(tracks, 3), "Play next")
        assertEquals(c, playlist.nextTrack.file)
        activity.findViewById<android.view.View>(R.id.buttonNext).performClick()
        waitFor { AppContainer.player.currentTrack.file == c && AppContainer.player.state == Player.State.Playing }
        // Row 2 is now track b; selecting it and removing leaves a and c.
        popup(at(tracks, 2), "Select")
        menu(activity, R.string.actionRemove)
        assertEquals(listOf(a, c), playlist.tracks.map { it.file })

        // the next start restores the playlist and its track
        activity.finish()
        // Finishing the activity, stopping the service and rebuilding the container imitates a
        // cold start, so the next assertions read only what was saved.
        host.stopService()
        Fresh.appContainer()
        startMain()
        assertEquals(listOf(a, c), playlist.tracks.map { it.file })
        assertEquals(c, playlist.currentTrack.file)
    }

    @Test
    fun newPlaylistsUntilTheFreeBuildsLimitAndAddingToAChosenOne() {
        val song = wav(File(music, "C/4.wav"))
        val activity = startMain().get()
        val browser = list(activity, 0)
        tap(browser, "Playlists")
        // Five playlists are made through the New playlist action, each named in the dialog's text
        // field.
        for (name in listOf("p1", "p2", "p3", "p4", "p5")) {
            menu(activity, R.string.actionNewPlaylist)
            answer(AlertDialog.BUTTON_POSITIVE, name)
        }
        // "default" comes first, then the new ones in creation order: six playlists in all.
        assertEquals(listOf("default", "p1", "p2", "p3", "p4", "p5"), rows(browser))
        // Tapping a playlist row makes it the current playlist.
        tap(browser, "p2")
        assertEquals("p2", playlist.currentPlaylistFile.name)

        // The free build is a precondition: the seventh playlist is refused with the Pro message.
        assertFalse(AppConfig.isPro)
        menu(activity, R.string.actionNewPlaylist)
        assertEquals("This feature is available in the Pro version.", shadowOf(dialog()).message.toString())
        // A fake activity with an ACTION_VIEW filter for the market scheme gives the dialog's
        // positive button something to start; the started intent's data must match
        // AppConfig.marketIntent.
        val market = ComponentName("org.example.market", "org.example.market.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        shadowOf(app.packageManager).addIntentFilterForActivity(market, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(AppConfig.marketIntent.data, shadowOf(app).nextStartedActivity.data)
        // The refused attempt leaves the count at six.
        assertEquals(6, AppContainer.playlist.playlists.size)

        // the current playlist is not the default one: Add asks which playlist takes the files
        back(activity)
        back(activity)
        tap(browser, "SD Card")
        tap(browser, "Music")
        tap(browser, "C")
        // Because the current playlist is p2, not the default, Add opens a chooser, and picking p4
        // sends the file there.
        popup(browser, "4.wav", "Select")
        menu(activity, R.string.actionAdd)
        pick("p4")
        // p4's file uses the same folder-line-then-names format.
        assertEquals("${music.path}/C\n4.wav\n", File(playlist.playlistsDir, "p4").readText())
        // Adding to a chosen playlist also makes it current.
        assertEquals("p4", playlist.currentPlaylistFile.name)
    }
}
