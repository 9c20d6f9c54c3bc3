package com.obsanix.hikiplayer

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.obsanix.hikiplayer.ui.MainActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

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

    /** Lets the clock run a little, so that views lay out again. */
    protected fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    protected fun waitFor(condition: () -> Boolean) = host.waitFor(condition = condition)

    /** Waits until the model's background work is done. */
    protected fun settle() {
        waitFor { !AppContainer.model.isUpdating }
        idle()
    }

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

    /** The row of the list that shows [text]. */
    protected fun row(list: RecyclerView, text: String): View =
            (0 until list.childCount).map { list.getChildAt(it) }.first { (it as? TextView)?.text?.toString() == text }

    /** Taps the row that shows [text], then lets the app finish what the tap started. */
    protected fun tap(list: RecyclerView, text: String) {
        row(list, text).performClick()
        settle()
        frame()
    }

    protected fun back(activity: MainActivity) {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
        frame()
    }

    /** Runs an item of the main screen's toolbar menu, as a tap on it does. */
    protected fun menu(activity: MainActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        settle()
        frame()
    }

    /** The titles of the toolbar menu items the main screen shows. */
    protected fun menuItems(activity: MainActivity): List<String> = activity.findViewById<Toolbar>(R.id.toolbar).menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /** The list of the popup (context) menu shown last. */
    private fun popupList() = shadowOf(app).latestPopupWindow.contentView.let { views(it, ListView::class.java).first() }

    protected fun popupItems(): List<String> = popupList().adapter.let { adapter -> (0 until adapter.count).map { (adapter.getItem(it) as MenuItem).title.toString() } }

    /** The view of the list's item at [position], scrolled into sight. */
    protected fun at(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        frame()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Long-presses the row that shows [text], then picks [item] from the context menu. */
    protected fun popup(list: RecyclerView, text: String, item: String) = popup(row(list, text), item)

    protected fun popup(row: View, item: String) {
        row.performLongClick()
        val popup = popupList()
        popup.performItemClick(popup, popupItems().indexOf(item), 0)
        settle()
        frame()
    }

    /** The alert dialog shown last; [answer] clicks its button or list item. */
    protected fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    protected fun answer(button: Int, text: String? = null) {
        val dialog = dialog()
        text?.let { views(dialog.window!!.decorView, EditText::class.java).first().setText(it) }
        dialog.getButton(button).performClick()
        settle()
        frame()
    }

    protected fun pick(item: String) {
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.map { it.toString() }.indexOf(item))
        settle()
        frame()
    }

    /** A WAV file of [seconds] of silence, registered with Robolectric's MediaPlayer. */
    protected fun wav(file: File, seconds: Int = 10): File {
        file.parentFile.mkdirs()
        Media.writeWav(file, seconds)
        Media.register(file)
        return file
    }
}
