package com.obsanix.hikiplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.TextView
import com.obsanix.hikiplayer.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Starts the program in Robolectric: App, then MainActivity (which starts PlaybackService),
 * opening the file or folder of -Dopen=PATH as an ACTION_VIEW intent; prints the toolbar title, the
 * playlist line and the player state, and writes the main window to -Dpng=FILE (target/main.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Launcher {
    @Test
    fun start() {
        val host = Host(RuntimeEnvironment.getApplication())
        val path = System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let { File(it).absoluteFile }
        val intent = path?.let {
            // the host's part: Robolectric's MediaPlayer needs the media info of the files it plays
            (if (it.isDirectory) it else it.parentFile).walk().filter { f -> f.isFile }.forEach { f -> Media.register(f) }
            Intent(Intent.ACTION_VIEW, Uri.fromFile(it))
        }
        // the native graphics look up their java.nio classes on first use, which is not safe on
        // several threads at once (the cover threads): have it happen here, as a device does at start
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        host.runServices()
        host.waitFor { !AppContainer.model.isUpdating }
        host.runServices()
        host.waitFor { !AppContainer.model.isUpdating && AppContainer.player.state != com.obsanix.hikiplayer.model.Player.State.Preparing }
        // the covers load on threads of their own
        repeat(50) {
            Thread.sleep(10)
            host.idle()
        }
        println("title:    " + activity.findViewById<TextView>(R.id.toolbarTextTitle).text)
        println("playlist: " + activity.findViewById<TextView>(R.id.toolbarTextPlaylist).text)
        println("player:   " + AppContainer.player)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/main.png").absoluteFile
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window:   $png")
    }
}
