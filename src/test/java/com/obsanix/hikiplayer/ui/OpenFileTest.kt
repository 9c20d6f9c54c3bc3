package com.obsanix.hikiplayer.ui

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Player
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class OpenFileTest : AppTest() {
    @Test
    fun viewIntentsPlayShowImagesAndShowText() {
        val dir = File(Environment.getExternalStorageDirectory(), "Downloads")
        wav(File(dir, "a.wav"))
        val song = wav(File(dir, "b.wav"))
        File(dir, "p.png").writeBytes(ByteArray(10))
        File(dir, "q.jpg").writeBytes(ByteArray(10))
        File(dir, "t.txt").writeText("text from another app")
        val controller = startMain()
        val activity = controller.get()
        fun open(file: File) {
            controller.pause()
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
            controller.resume()
            settle()
            frame()
        }

        open(song)
        waitFor { AppContainer.player.state == Player.State.Playing }
        assertEquals(song, AppContainer.player.currentTrack.file)
        assertEquals(listOf(File(dir, "a.wav"), song), AppContainer.playlist.tracks.map { it.file })

        open(File(dir, "q.jpg"))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals(listOf(File(dir, "p.png"), File(dir, "q.jpg")), (list(activity, 1).adapter as FileListAdapter).items)

        open(File(dir, "t.txt"))
        assertEquals("text from another app", activity.findViewById<TextView>(R.id.textDocument).text.toString())

        open(dir)
        assertEquals(0, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals(listOf("a.wav", "b.wav", "p.png", "q.jpg", "t.txt"), rows(list(activity, 0)))
    }
}
