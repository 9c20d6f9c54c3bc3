package com.obsanix.hikiplayer

import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obsanix.hikiplayer.ui.MainActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Base of the tests: a fresh AppContainer for each test (Robolectric keeps objects between tests)
 * and the [Host] that runs the app's services and threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var host: Host

    @Before
    fun freshApp() {
        Fresh.appContainer()
        host = Host(app)
    }

    protected fun idle() = host.idle()

    protected fun waitFor(condition: () -> Boolean) = host.waitFor(condition = condition)

    /** Waits until the model's background work is done. */
    protected fun settle() = waitFor { !AppContainer.model.isUpdating }

    protected fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        host.runServices()
        settle()
        return controller
    }

    /** Every view of [type] under [root], depth first. */
    protected fun <T : View> views(root: View, type: Class<T>): List<T> =
            (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
                    (if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), type) } else emptyList())

    /** The browser (page 0) or the playlist (page 1) of the main screen. */
    protected fun list(activity: MainActivity, page: Int): RecyclerView =
            views(activity.findViewById(R.id.pager), RecyclerView::class.java)[page]

    /** The texts of the rows the list shows. */
    protected fun rows(list: RecyclerView): List<String> =
            (0 until list.childCount).map { (list.getChildAt(it) as? TextView)?.text?.toString() ?: "" }

    /** A WAV file of [seconds] of silence, registered with Robolectric's MediaPlayer. */
    protected fun wav(file: File, seconds: Int = 10): File {
        file.parentFile.mkdirs()
        Media.writeWav(file, seconds)
        Media.register(file)
        return file
    }
}
