/*
 * Walks the main screen through places and selections and checks the options menu titles, in
 * order, for each one. Album is made a favorite so it shows in the root list, then loaded as the
 * playlist so the second page has tracks; while nothing is selected, the common items end each
 * menu.
 */
package com.obsanix.hikiplayer.ui

import android.os.Environment
import android.support.v4.view.ViewPager
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Track
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class MenuRulesTest : AppTest() {
    @Test
    fun menuShowsTheActionsThatFitWhereTheUserIs() {
        val album = File(Environment.getExternalStorageDirectory(), "Album")
        val song = wav(File(album, "a.wav"))
        File(album, "p.png").writeBytes(ByteArray(10))
        AppContainer.behavior.addFavorites(listOf(album))
        val activity = startMain().get()
        val browser = list(activity, 0)
        val common = listOf("Download album art", "Settings")
        assertEquals(common, menuItems(activity))
        popup(browser, "Album", "Select")
        // A selected favorite in the root gets playlist actions and none of the common ones.
        assertEquals(listOf("Replace", "Add", "Remove", "Properties", "Select all"), menuItems(activity))

        back(activity)
        tap(browser, "Playlists")
        assertEquals(listOf("New playlist") + common, menuItems(activity))
        back(activity)
        tap(browser, "Album")
        assertEquals(listOf("New folder", "New file") + common, menuItems(activity))
        popup(browser, "a.wav", "Select")
        menu(activity, R.string.actionCopy)
        // Copy ends the selection and puts Paste ahead of the folder actions.
        assertEquals(listOf("Paste", "New folder", "New file") + common, menuItems(activity))

        tap(browser, "p.png")
        // An image shown from the folder offers Delete ahead of the common items.
        assertEquals(listOf("Delete") + common, menuItems(activity))
        back(activity)
        // Loading the album into the current playlist and redrawing fills the second page, list 1,
        // with its tracks.
        AppContainer.model.playFiles(AppContainer.playlist.currentPlaylistFile, false, listOf(album), Track(song))
        settle()
        activity.updateView()
        frame()
        val tracks = list(activity, 1)
        popup(at(tracks, 1), "Select")
        assertEquals(listOf("Remove", "Properties", "Select all"), menuItems(activity))
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 0
        frame()
        // With the track still selected, page 0 offers Play next.
        assertEquals(listOf("Play next", "Select all"), menuItems(activity))
    }
}
