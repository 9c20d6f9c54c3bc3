/*
 * Robolectric tests of the settings screen. The screen is reached through the main toolbar's
 * Settings action; the recorded intent is used to build SettingsActivity, and the queue of started
 * activities is then cleared. Helpers lay out the settings RecyclerView by hand so rows can be
 * read and clicked by title prefix, and they simulate drags on the colour and size bars inside
 * editor dialogs. The tests cover root sections and Buy Pro, the appearance toggles and skins, and
 * colour and size editors with OK, reset and Cancel. Also covered are the typeface chooser on
 * large screens, skin icons after the main activity restarts, behavior settings read back by a
 * fresh container, the About rows, and the free-build album art prompt.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import com.obsanix.hikiplayer.Fresh
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Appearance
import com.obsanix.hikiplayer.model.Behavior
import com.obsanix.tools.widget.ColorPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

class SettingsActivityTest : AppTest() {
    /**
     * Getters, so each read goes to the current container and to the most recently shown alert
     * dialog.
     */
    private val appearance get() = AppContainer.appearance
    private val behavior get() = AppContainer.behavior
    private val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Under Robolectric the Settings action only records a start intent, so the test builds the
     * activity from that intent; clearing the queue afterwards means later nextStartedActivity
     * checks see only new starts.
     */
    private fun openSettings(main: MainActivity = startMain().get()): SettingsActivity {
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.string.actionSettings, 0)
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
                .also { shadowOf(app).clearNextStartedActivities() }
    }

    /** The rows the settings list shows, laid out anew. */
    private fun items(activity: SettingsActivity): List<View> {
        // The list is measured 320 px wide with an unspecified height and laid out 4000 px tall,
        // so every row exists as a child before it is read.
        val list = views(activity.window.decorView, RecyclerView::class.java).first()
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 320, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The first TextView of a row holds the title, followed by a newline and the summary when
     * there is one.
     */
    private fun text(row: View) = views(row, TextView::class.java).first().text.toString()

    private fun titles(activity: SettingsActivity) = items(activity).map { text(it).substringBefore("\n") }

    /**
     * Rows are matched by prefix, so a shortened title such as "Skip files shorter" still finds
     * its full row.
     */
    private fun click(activity: SettingsActivity, title: String) = items(activity).first { text(it).startsWith(title) }.performClick()

    private fun checked(activity: SettingsActivity, title: String) =
            views(items(activity).first { text(it).startsWith(title) }, CheckBox::class.java).first().isChecked

    /** Drags from the middle of [view] to its right end at height [y]. */
    private fun drag(view: View, y: Float) {
        // Down at the middle, then move and up at the right edge; y selects which bar inside the
        // view takes the drag.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to view.width / 2f, MotionEvent.ACTION_MOVE to view.width.toFloat(), MotionEvent.ACTION_UP to view.width.toFloat()))
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun <T : View> inDialog(type: Class<T>) = views(dialog.window!!.decorView, type).first()

    private fun sample() = views(dialog.window!!.decorView, TextView::class.java).first { it.id == R.id.textSample }

    /**
     * Registers a resolving activity for the intent; without it the app starts nothing, as the
     * first Buy Pro click shows.
     */
    private fun resolvable(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Other" } })

    @Test
    fun rootListsSectionsAndBuyProStartsTheMarket() {
        val settings = openSettings()
        assertEquals(listOf("Appearance", "Behavior", "About", "Buy Pro"), titles(settings))
        click(settings, "Buy Pro")
        // With no market app installed, Buy Pro must not start anything.
        assertNull(shadowOf(app).nextStartedActivity)
        resolvable(AppConfig.marketIntent)
        click(settings, "Buy Pro")
        assertEquals(AppConfig.marketIntent.data, shadowOf(app).nextStartedActivity.data)
        click(settings, "Behavior")
        assertEquals("Behavior", settings.supportActionBar!!.title)
        // Back inside a section returns to the root list without finishing; back at the root
        // finishes the activity.
        settings.onBackPressed()
        assertFalse(settings.isFinishing)
        assertEquals("Appearance", titles(settings).first())
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun appearanceTogglesAutoColorsAndChoosesSkin() {
        // An empty skin folder is enough for the skin list to offer "Night"; the finally block
        // removes the skins directory for other tests.
        File(AppConfig.skinsDir, "Night").mkdirs()
        try {
            val settings = openSettings()
            click(settings, "Appearance")
            assertTrue(checked(settings, "Use album art colors"))
            click(settings, "Use album art colors")
            // Both the stored preference and the checkbox must be off after the click.
            assertFalse(appearance.autoColorPref.value || checked(settings, "Use album art colors"))
            click(settings, "Skin")
            pick("Night")
            assertEquals("Night", appearance.skinPref.value)
            click(settings, "Skin")
            // The positive button of the skin chooser opens a Help dialog that names the image
            // files a skin can hold, play.png among them.
            answer(DialogInterface.BUTTON_POSITIVE)
            assertEquals("Help", shadowOf(dialog).title)
            assertTrue(shadowOf(dialog).message.contains("play.png"))
        } finally {
            AppConfig.skinsDir.deleteRecursively()
        }
    }

    @Test
    fun appearanceEditorsPreviewAndSaveOnOkResetAndCancel() {
        val settings = openSettings()
        click(settings, "Appearance")
        click(settings, "Use album art colors")
        // the value bar (the third) at its right end: the default grey becomes white
        click(settings, "Background")
        idle()
        val picker = inDialog(ColorPicker::class.java)
        // 88 dp down from the top of the picker hits the value bar; dragging it to the right end
        // gives this colour in both the preview and the saved setting.
        drag(picker, picker.resources.displayMetrics.density * 88)
        val white = 0xDDFFFFFF.toInt()
        assertEquals(white, (sample().background as ColorDrawable).color)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(white, appearance.displayBgColor)
        click(settings, "Background")
        // The neutral button resets the background to AppConfig.pressedColor.
        answer(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(AppConfig.pressedColor, appearance.bgColorPref.value)
        // the size bar at its right end: the largest text, dropped on Cancel
        click(settings, "Text")
        idle()
        // y = 1 px hits the size bar at the top of the dialog; its right end previews 36 sp text,
        // compared in pixels with a 0.1 tolerance.
        drag(inDialog(SizeBar::class.java), 1f)
        assertEquals(36 * app.resources.displayMetrics.scaledDensity, sample().textSize, 0.1f)
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Cancel discards the preview, so the stored size stays 16.
        assertEquals(16, appearance.textSizePref.value)
        // the seek bar has a size and no colour
        click(settings, "Seek bar")
        idle()
        // The seek bar editor hides the colour picker and only takes a size; its size bar at full
        // stores 64.
        assertFalse(inDialog(ColorPicker::class.java).isShown)
        drag(inDialog(SizeBar::class.java), 1f)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(64, appearance.seekSizePref.value)
    }

    @Test
    @Config(qualifiers = "large")
    fun textEditorChoosesTypefaceOnLargeScreens() {
        val settings = openSettings()
        click(settings, "Appearance")
        click(settings, "Text")
        val typeface = views(dialog.window!!.decorView, TextView::class.java).first { it.id == R.id.textTypeface }
        idle()
        assertTrue(typeface.isShown)
        typeface.performClick()
        // The typeface list opens in a popup window of its own, found as the last view the window
        // manager holds; item 1 is "Light".
        val popup = Shadow.extract<ShadowWindowManagerImpl>(settings.windowManager).views.last()
        val list = views(popup, ListView::class.java).first()
        list.performItemClick(list, 1, 1)
        assertEquals("Light", typeface.text.toString())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Appearance.MyTypeface.Light, appearance.textTypefacePref.value)
    }

    @Test
    fun visitingAppearanceRestartsMainWithTheSkinIcons() {
        val skin = File(AppConfig.skinsDir, "Red").apply { mkdirs() }
        try {
            val red = 0xFFFF0000.toInt()
            // An 8×8 image with every pixel red, so the play button's bitmap must hold only that
            // colour.
            val png = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, red) }
            ImageIO.write(png, "png", File(skin, "play.png"))
            val main = startMain()
            val settings = openSettings(main.get())
            click(settings, "Appearance")
            click(settings, "Skin")
            pick("Red")
            // Two backs leave Appearance and then close settings; pausing and resuming main after
            // a skin change makes it finish and start a new MainActivity.
            settings.onBackPressed()
            settings.onBackPressed()
            main.pause().resume()
            assertTrue(main.get().isFinishing)
            val restart = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component!!.className)
            val next = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
            assertFalse(next.isFinishing)
            // Collects the distinct pixel colours by mapping each index to (index % width, index /
            // width).
            fun colors(id: Int) = (next.findViewById<ImageButton>(id).drawable as BitmapDrawable).bitmap.let { b ->
                (0 until b.width * b.height).map { b.getPixel(it % b.width, it / b.width) }.toSet() }
            assertEquals(setOf(red), colors(R.id.buttonPlay))
            // no next.png in the skin: the drawn icon
            assertFalse(colors(R.id.buttonNext).contains(red))
        } finally {
            AppConfig.skinsDir.deleteRecursively()
        }
    }

    @Test
    fun behaviorSettingsAreStoredAndReadBack() {
        val settings = openSettings()
        click(settings, "Behavior")
        click(settings, "Lyrics path")
        assertTrue(shadowOf(dialog).message.toString().endsWith("<artist> <album> <title> <filename>"))
        // The path is entered with surrounding spaces and read back trimmed.
        answer(DialogInterface.BUTTON_POSITIVE, " lyrics/<filename>.lrc ")
        click(settings, "Cover download filename")
        answer(DialogInterface.BUTTON_POSITIVE, "folder")
        // Each toggle is clicked once, so the expected values after reload are the opposite of
        // each setting's state before the click.
        for (toggle in listOf("Show hidden files", "Skip files shorter", "Show tags in playlist", "Fade in and out"))
            click(settings, toggle)
        click(settings, "Last.fm")
        pick("ScrobbleDroid")
        // A fresh container reads every setting back from storage rather than from memory.
        Fresh.appContainer()
        assertEquals(listOf("lyrics/<filename>.lrc", "folder"), listOf(behavior.lyricsPath.value, behavior.coverDownloadFilename.value))
        assertEquals(listOf(true, false, false, false), listOf(behavior.showHiddenFiles, behavior.skipShortFiles, behavior.playlistTags, behavior.fadeInOut).map { it.value })
        assertEquals(Behavior.Scrobbling.ScrobbleDroid, behavior.scrobbling.value)
    }

    @Test
    fun aboutShowsNameVersionAndContacts() {
        val settings = openSettings()
        click(settings, "About")
        val rows = items(settings).map { text(it) }
        assertEquals("HikiPlayer\n\n1.0", rows[0])
        assertTrue(rows[1].startsWith("© ${Calendar.getInstance()[Calendar.YEAR]} Sam Example"))
        assertEquals("Email\n\ndeveloper@mail.example", rows[2])
        // The Email row needs a resolvable plain/text SEND intent; the started mail intent must
        // carry exactly one address.
        resolvable(Intent(Intent.ACTION_SEND).setType("plain/text"))
        click(settings, "Email")
        val mail = shadowOf(app).nextStartedActivity
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun freeBuildShowsBuyForAlbumArt() {
        // New playlist past six playlists: PlaylistsTest
        assertFalse(AppConfig.isPro)
        // In the free build, Download album art shows the Pro prompt titled with the action's name
        // instead of downloading.
        val main = startMain().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.string.actionDownloadAlbumart, 0)
        assertEquals("This feature is available in the Pro version.", shadowOf(dialog).message)
        assertEquals("Download album art", shadowOf(dialog).title)
    }
}
