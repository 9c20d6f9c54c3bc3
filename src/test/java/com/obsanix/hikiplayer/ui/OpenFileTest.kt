/*
 * Sends ACTION_VIEW intents for files and a folder to the main screen and checks what it does with
 * each: audio plays with its folder as playlist, images are shown on the second page among the
 * folder's images, text is shown as a document, and a folder is listed. A helper then covers a
 * cold start from another app's intent, holding the folder's background load on a TestScheduler to
 * set the order of that load against the service's creation and start.
 */
package com.obsanix.hikiplayer.ui

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.Fresh
import com.obsanix.hikiplayer.PlaybackBase
import com.obsanix.hikiplayer.PlaybackService
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Player
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class OpenFileTest : PlaybackBase() {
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
            // Paused around newIntent as a delivery to a running activity would be, then
            // background work settles and a frame is drawn.
            controller.pause()
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
            controller.resume()
            settle()
            frame()
        }

        open(song)
        waitFor { AppContainer.player.state == Player.State.Playing }
        assertEquals(song, AppContainer.player.currentTrack.file)
        // Only the folder's audio files make up the playlist, in name order.
        assertEquals(listOf(File(dir, "a.wav"), song), AppContainer.playlist.tracks.map { it.file })

        open(File(dir, "q.jpg"))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        // The image page lists only the folder's images.
        assertEquals(listOf(File(dir, "p.png"), File(dir, "q.jpg")), (list(activity, 1).adapter as FileListAdapter).items)

        open(File(dir, "t.txt"))
        assertEquals("text from another app", activity.findViewById<TextView>(R.id.textDocument).text.toString())
        open(File(dir, "p.png"))
        // Opening an image after text hides the document.
        assertFalse(activity.findViewById<View>(R.id.scrollDocument).isShown)
        assertEquals("p.png", activity.findViewById<TextView>(R.id.toolbarTextTitle).text.toString())

        open(dir)
        assertEquals(0, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals(listOf("a.wav", "b.wav", "p.png", "q.jpg", "t.txt"), rows(list(activity, 0)))
    }

    /**
     * After a session that played a/1.wav, a cold start opens a/2.wav from another app; the folder
     * has loaded before the service is created, or loads between its creation and its start
     * ([serviceFirst]).
     */
    private fun coldStartPlaysTheOpenedFile(serviceFirst: Boolean) {
        val files = album("a", seconds = 120)
        val main = startMain()
        play(files[0])
        // The first session is torn down fully, so the next start is cold, with only stored state
        // left from playing a/1.wav.
        main.pause().stop().destroy()
        host.stopService()

        Fresh.appContainer()
        val load = TestScheduler()
        // Work on the io scheduler waits until triggerActions, so the test decides when the folder
        // loads; the handler is reset right after setup so later io work is not held.
        RxJavaPlugins.setIoSchedulerHandler { load }
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(files[1]))).setup()
        RxJavaPlugins.reset()
        if (serviceFirst) {
            // The service exists before the load finishes, and is started after it with the intent
            // the activity sent.
            val service = Robolectric.buildService(PlaybackService::class.java).create()
            load.triggerActions()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        } else {
            load.triggerActions()
            settle()
            // The load and its results land first; then the pending service runs.
            host.runServices()
        }
        until { player.state == Player.State.Playing }
        // The opened file plays, not a/1.wav from the last session.
        assertEquals("a/2.wav", playing)
    }

    @Test
    fun coldStartPlaysAFileWhoseFolderLoadedBeforeTheService() = coldStartPlaysTheOpenedFile(false)

    @Test
    fun coldStartPlaysAFileWhoseFolderIsStillLoadingWhenTheServiceStarts() = coldStartPlaysTheOpenedFile(true)
}
