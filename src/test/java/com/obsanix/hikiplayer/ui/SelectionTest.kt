/*
 * One test of selection mode in the file browser with two wav files and a text file. It
 * long-presses to get the popup, selects a file, and checks the checked state and the toolbar
 * title count. It then checks how the contextual menu changes with a single audio file, a mixed
 * selection and a full selection. Last, the hardware Menu key must open and then close the toolbar
 * overflow.
 */
package com.obsanix.hikiplayer.ui

import android.os.Environment
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.widget.CheckedTextView
import android.widget.TextView
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SelectionTest : AppTest() {
    @Test
    fun longPressSelectTapSelectAllAndMenuKey() {
        val album = File(Environment.getExternalStorageDirectory(), "Album")
        wav(File(album, "a.wav"))
        wav(File(album, "b.wav"))
        // A non-audio file, so that a mixed selection drops the audio-only actions.
        File(album, "c.txt").writeText("c")
        val activity = startMain().get()
        val browser = list(activity, 0)
        val title = activity.findViewById<TextView>(R.id.toolbarTextTitle)
        tap(browser, "SD Card")
        tap(browser, "Album")

        row(browser, "a.wav").performLongClick()
        // The popup for an unselected audio file offers only these three actions.
        assertEquals(listOf("Replace", "Add", "Select"), popupItems())
        popup(browser, "a.wav", "Select")
        assertTrue((row(browser, "a.wav") as CheckedTextView).isChecked)
        // While selecting, the toolbar title shows the number of selected entries.
        assertEquals("1", title.text.toString())
        // With one audio file selected, the menu also offers Open as, Rename and Send.
        assertEquals(listOf("Replace", "Add", "Open as", "Cut", "Copy", "Rename", "Delete", "Properties", "Select all", "Send"), menuItems(activity))

        // In selection mode a plain tap toggles selection instead of opening the file, so the
        // count rises to 2.
        tap(browser, "c.txt")
        assertEquals("2", title.text.toString())
        // With the text file included, Open as, Rename and Send drop out.
        assertEquals(listOf("Replace", "Add", "Cut", "Copy", "Delete", "Properties", "Select all"), menuItems(activity))
        // Tapping a.wav again deselects it (count 1); Select all then takes all three entries.
        tap(browser, "a.wav")
        assertFalse((row(browser, "a.wav") as CheckedTextView).isChecked)
        menu(activity, R.string.actionSelectAll)
        assertEquals("3", title.text.toString())
        // Select all is hidden once every entry is selected.
        assertFalse(menuItems(activity).contains("Select all"))

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The first Menu key-up opens the overflow and the second closes it; frame() lets the
        // toolbar apply each change before it is checked.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        frame()
        assertTrue(toolbar.isOverflowMenuShowing)
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        frame()
        assertFalse(toolbar.isOverflowMenuShowing)
    }
}
