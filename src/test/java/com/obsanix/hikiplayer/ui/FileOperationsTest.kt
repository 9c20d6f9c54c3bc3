/*
 * Tests the file browser's actions on real files under a Files folder on external storage: copy,
 * cut, paste, rename, delete, new folder and file, properties, open as and send. Each test writes
 * its tree, opens the main screen, walks into folders by tapping rows of the first list, selects
 * rows through the long-press popup and runs menu actions, then answers the dialog an action
 * shows. Results are checked on disk, in the browser's rows, and in the intents that Robolectric
 * records as started.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.widget.EditText
import android.widget.TextView
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class FileOperationsTest : AppTest() {
    private val root = File(Environment.getExternalStorageDirectory(), "Files")

    /**
     * Starts at the root list, enters SD Card, then each named folder in turn.
     */
    private fun open(vararg path: String): MainActivity {
        val activity = startMain().get()
        tap(list(activity, 0), "SD Card")
        for (name in path) tap(list(activity, 0), name)
        return activity
    }

    /**
     * The first name is selected from its popup; later names are tapped while selection is on,
     * which adds them.
     */
    private fun select(activity: MainActivity, vararg names: String) {
        popup(list(activity, 0), names.first(), "Select")
        for (name in names.drop(1)) tap(list(activity, 0), name)
    }

    @Test
    fun copyCutPasteRenameDeleteAndCreate() {
        File(root, "a/song.txt").apply { parentFile.mkdirs(); writeText("la") }
        File(root, "b").mkdirs()
        File(root, "a2").mkdirs()
        val activity = open("Files", "a")
        val browser = list(activity, 0)

        select(activity, "song.txt")
        menu(activity, R.string.actionCopy)
        back(activity)
        tap(browser, "b")
        menu(activity, R.string.actionPaste)
        select(activity, "song.txt")
        menu(activity, R.string.actionCopy)
        // Pasting song.txt into b, which already holds a song.txt, gives song - copy.txt, with the
        // suffix put before the extension.
        menu(activity, R.string.actionPaste)
        assertEquals(listOf("song - copy.txt", "song.txt"), rows(browser))

        select(activity, "song - copy.txt")
        menu(activity, R.string.actionRename)
        val name = views(dialog().window!!.decorView, EditText::class.java).first()
        // The rename field opens with the name up to its extension selected, from index 0.
        assertEquals("song - copy" to 0, name.text.substring(name.selectionStart, name.selectionEnd) to name.selectionStart)
        answer(AlertDialog.BUTTON_POSITIVE, "renamed.txt")
        assertEquals(listOf("renamed.txt", "song.txt"), rows(browser))

        select(activity, "renamed.txt")
        menu(activity, R.string.actionDelete)
        assertEquals("Delete renamed.txt?", shadowOf(dialog()).message.toString())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("song.txt"), rows(browser))

        menu(activity, R.string.actionNewDir)
        answer(AlertDialog.BUTTON_POSITIVE, "new")
        menu(activity, R.string.actionNewFile)
        answer(AlertDialog.BUTTON_POSITIVE, "note.txt")
        assertEquals(listOf("new", "note.txt", "song.txt"), rows(browser))

        back(activity)
        select(activity, "a")
        menu(activity, R.string.actionCut)
        tap(browser, "a")
        menu(activity, R.string.actionPaste)
        assertFalse("a folder is not pasted into itself", File(root, "a/a").exists())
        assertTrue(File(root, "a/song.txt").exists())
        select(activity, "song.txt")
        menu(activity, R.string.actionCut)
        back(activity)
        tap(browser, "b")
        menu(activity, R.string.actionPaste)
        assertFalse(File(root, "a/song.txt").exists())
        // b already holds song.txt, so the moved file is named song - copy.txt, and a no longer
        // has it.
        assertEquals(listOf("new", "note.txt", "song - copy.txt", "song.txt"), rows(browser))

        back(activity)
        select(activity, "a")
        menu(activity, R.string.actionCopy)
        tap(browser, "a2")
        menu(activity, R.string.actionPaste)
        assertTrue("a folder is pasted into a sibling whose name begins with its own", File(root, "a2/a").isDirectory)
    }

    @Test
    fun deleteShownImagePropertiesOpenAsAndSend() {
        File(root, "pics/x.png").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)) }
        File(root, "pics/y.png").writeBytes(ByteArray(50))
        File(root, "pics/sub/z.txt").apply { parentFile.mkdirs(); writeText("z") }
        val activity = open("Files")
        val browser = list(activity, 0)

        select(activity, "pics")
        menu(activity, R.string.actionProperties)
        // The totals are counted in the background, so the dialog text is awaited; 100 + 50 + 1
        // bytes give 151, over x.png, y.png and sub/z.txt, with sub the one folder.
        waitFor { shadowOf(dialog()).view.findViewById<TextView>(R.id.textScroll).text.contains("Files: 3") }
        assertEquals("${root.path}/pics\n\nSize: 151 bytes\nFiles: 3\nFolders: 1", shadowOf(dialog()).view.findViewById<TextView>(R.id.textScroll).text.toString())
        answer(AlertDialog.BUTTON_POSITIVE)

        tap(browser, "pics")
        tap(browser, "x.png")
        // Tapping an image shows it, with its name as title, and Delete then removes that shown
        // file.
        assertEquals("x.png", activity.findViewById<TextView>(R.id.toolbarTextTitle).text.toString())
        menu(activity, R.string.actionDelete)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(root, "pics/x.png").exists())

        // another app that views and takes every file
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("file"); addDataType("*/*") })
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        back(activity)
        tap(browser, "sub")
        select(activity, "z.txt")
        menu(activity, R.string.actionOpenAs)
        pick("Image")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "image/*", opened.action to opened.type)
        assertEquals(File(root, "pics/sub/z.txt").path, opened.data!!.path)
        select(activity, "z.txt")
        menu(activity, R.string.actionSend)
        val sent = shadowOf(app).nextStartedActivity
        // Send uses the file's own type, text/plain for .txt.
        assertEquals(Intent.ACTION_SEND to "text/plain", sent.action to sent.type)
        // OK with no type picked opens nothing
        shadowOf(app).clearNextStartedActivities()
        select(activity, "z.txt")
        menu(activity, R.string.actionOpenAs)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
