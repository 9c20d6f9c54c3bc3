/*
 * Checks the main screen's first state: the app title in the toolbar, the root entries in the
 * first list, and the playback controls shown.
 */
package com.obsanix.hikiplayer.ui

import android.view.View
import android.widget.TextView
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startShowsToolbarRootAndControls() {
        val activity = startMain().get()
        assertEquals("HikiPlayer", activity.findViewById<TextView>(R.id.toolbarTextTitle).text.toString())
        val root = rows(list(activity, 0))
        // containsAll lets other root rows exist; the message prints the rows found when it fails.
        assertTrue(root.toString(), root.containsAll(listOf("Playlists", "SD Card", "File System")))
        for (id in listOf(R.id.buttonPrev, R.id.buttonPlay, R.id.buttonNext, R.id.seekPosition))
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
    }
}
