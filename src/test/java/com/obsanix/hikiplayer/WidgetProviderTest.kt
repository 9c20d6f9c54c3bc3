/*
 * Checks the home-screen widgets, the cover lookup and the colours taken from a cover with
 * Robolectric. Two shadows support this: WidgetHost passes updates made for a whole provider on to
 * each of its widget ids, and EmbeddedPictures serves embedded pictures from a map. Each test
 * builds albums with the PlaybackBase helpers, creates widgets or cover views and starts playback.
 * It then polls with until while loading and the service catch up, and only then asserts on widget
 * views, the model's cover or the appearance colours. The click helper idles and runs pending
 * services after each press, since widget buttons act through a service.
 */
package com.obsanix.hikiplayer

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.obsanix.hikiplayer.model.Player.State
import com.obsanix.hikiplayer.model.Track
import com.obsanix.hikiplayer.ui.CoverImageView
import com.obsanix.hikiplayer.ui.MainActivity
import com.obsanix.hikiplayer.ui.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

/** The launcher's part that Robolectric leaves out: views pushed to a provider reach its widgets. */
@Implements(AppWidgetManager::class)
class WidgetHost : ShadowAppWidgetManager() {
    /**
     * Looks up every id created for the provider and applies the views to each, so getViewFor(id)
     * returns what was last pushed; a provider with no widgets gets nothing.
     */
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}

@Config(shadows = [WidgetHost::class])
class WidgetProviderTest : PlaybackBase() {
    /**
     * A getter, so it is resolved from the current app at each use.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /** A PNG of vertical stripes of [colors]. */
    private fun image(file: File, vararg colors: Int) = file.also {
        it.parentFile.mkdirs()
        // A fixed 60 x 60 px canvas; the stripe widths below depend on that size.
        val bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        // The stripe index is x * colors.size / 60: with three colours, x 0..19 gets the first,
        // 20..39 the second and 40..59 the third; with one colour the whole image is that colour.
        for (x in 0 until 60) for (y in 0 until 60) bitmap.setPixel(x, y, colors[x * colors.size / 60])
        // PNG is lossless and ignores the quality value, so the pixels read back are exactly the
        // ones set.
        FileOutputStream(it).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    private fun view(id: Int) = widgets.getViewFor(id)

    private fun text(id: Int, view: Int) = view(id).findViewById<TextView>(view).text.toString()

    /**
     * Idles the main looper, then runs started services, so a press whose intent goes to a service
     * has taken effect before the test goes on.
     */
    private fun click(id: Int, view: Int) {
        view(id).findViewById<View>(view).performClick()
        idle()
        host.runServices()
    }

    @Test
    fun widgetsShowTheTrackAndTheirButtonsReachTheService() {
        // Every file gets the same artist and album and a numbered title: Song 1, Song 2, and so
        // on.
        val files = album("a").mapIndexed { i, file -> tagged(file, "Artist", "Album", "Song ${i + 1}") }
        image(File(files[0].parentFile, "cover.png"), Color.RED)
        // Creates one widget of each size; each call returns a list of ids and takes the first.
        val big = widgets.createWidgets(WidgetProvider.Widget4x2::class.java, R.layout.widget4x2, 1)[0]
        val wide = widgets.createWidgets(WidgetProvider.Widget4x1::class.java, R.layout.widget4x1, 1)[0]
        val small = widgets.createWidgets(WidgetProvider.Widget2x2::class.java, R.layout.widget2x2, 1)[0]
        // Before any playback the widgets show a prompt in place of a title.
        assertEquals("Tap to open the player", text(small, R.id.widgetTextTitle))
        startMain()
        play(files[0])
        // Widget updates arrive asynchronously, so the test polls until the small widget changes.
        until { text(small, R.id.widgetTextTitle) == "Song 1" }
        for (id in listOf(big, wide, small)) {
            assertEquals("Song 1 Artist", text(id, R.id.widgetTextTitle) + " " + text(id, R.id.widgetTextArtist))
            assertTrue(view(id).findViewById<ImageView>(R.id.widgetCover).drawable is BitmapDrawable)
            assertTrue(view(id).findViewById<ImageView>(R.id.widgetButtonPlay).drawable is BitmapDrawable)
        }
        assertEquals("Album", text(big, R.id.widgetTextAlbum))
        assertEquals(View.VISIBLE, view(big).findViewById<View>(R.id.widgetTextAlbum).visibility)

        // Each button comes from a different widget, but all of them drive the one player.
        click(wide, R.id.widgetButtonNext)
        until { playing == "a/2.wav" && text(big, R.id.widgetTextTitle) == "Song 2" }
        click(small, R.id.widgetButtonPrev)
        // Previous goes back a track here because it is pressed early in the track.
        until { playing == "a/1.wav" && player.state == State.Playing }
        click(big, R.id.widgetButtonPlay)
        until { player.state == State.Paused }
        click(big, R.id.widgetCover)
        // Tapping the cover starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(shadows = [WidgetHost::class, EmbeddedPictures::class])
    fun coverComesFromFolderNamesScansCoversFolderOrEmbeddedPicture() {
        val a = album("a", 1)
        // Folder a holds two images, and front.png must be chosen over back.png.
        image(File(a[0].parentFile, "back.png"), Color.GRAY)
        image(File(a[0].parentFile, "front.png"), Color.RED)
        val b = album("b", 1)
        // Folder b has no image at its top level, only one in a covers subfolder.
        image(File(b[0].parentFile, "covers/folder.png"), Color.GREEN)
        // Folder c has no image; its cover is a stored file in coversDir named after the artist
        // and album, with the colon written as an underscore: "Some: Artist" and "Album" give
        // Some_ Artist_Album.png.
        val c = tagged(album("c", 1)[0], "Some: Artist", "Album", "Title")
        val stored = image(File(AppConfig.coversDir, "Some_ Artist_Album.png"), Color.BLUE)
        val d = album("d", 1)[0]
        // Folder d has only an embedded picture, registered in the shadow's map under d's absolute
        // path.
        EmbeddedPictures.pictures[d.absolutePath] = image(File(app.cacheDir, "picture.png"), Color.YELLOW).readBytes()
        startMain()
        fun coverOf(file: File): String {
            // Each call plays the file within a playlist made of all four folders.
            play(file, listOf(a[0].parentFile, b[0].parentFile, c.parentFile, d.parentFile))
            // The cover loads after playback starts. The wait ends when the cover lies in the
            // file's folder (d's own path counts, since it contains its folder's path) or is the
            // stored file.
            until { AppContainer.model.cover.file.path.contains(file.parentFile.path) || AppContainer.model.cover.file == stored }
            return AppContainer.model.cover.file.path
        }
        assertEquals(File(a[0].parentFile, "front.png").path, coverOf(a[0]))
        assertEquals(File(b[0].parentFile, "covers/folder.png").path, coverOf(b[0]))
        assertEquals(stored.path, coverOf(c))
        // the track file itself stands for its embedded picture
        assertEquals(d.path, coverOf(d))
        // Deletes the stored cover so it does not remain in coversDir for later tests.
        stored.delete()
    }

    @Test
    fun coverViewsWaitingForOneTrackAllGetItsCover() {
        val track = Track(album("a", 1)[0])
        image(File(track.file.parentFile, "cover.png"), Color.RED)
        // Two separate views ask for the same track's cover at once; the test passes only if both
        // receive it, not just the first to ask.
        val views = List(2) { CoverImageView(app).apply { size = 60 } }
        views.forEach { AppContainer.coverLoader.loadCover(it, track) }
        until { views.all { it.cover?.file?.name == "cover.png" } }
    }

    @Test
    fun coverPaletteColoursControlsNotificationAndWidgets() {
        val files = album("a", 2)
        // Three stripes: a dark blue-grey, a light grey-blue and a red, one each for the
        // background, the text and the icons.
        image(File(files[0].parentFile, "cover.png"), Color.rgb(50, 60, 80), Color.rgb(170, 185, 200), Color.rgb(220, 40, 40))
        val wide = widgets.createWidgets(WidgetProvider.Widget4x1::class.java, R.layout.widget4x1, 1)[0]
        val activity = startMain().get()
        val appearance = AppContainer.appearance
        play(files[0])
        // Waits for the cover to load and for the automatic colours to move the icon colour away
        // from white.
        until { AppContainer.model.cover.file.name == "cover.png" && appearance.displayIconColor != Color.WHITE }
        settle()
        // dark muted background, light muted text, vibrant icons
        val colors = listOf(appearance.displayBgColor, appearance.displayTextColor, appearance.displayIconColor)
        // The background keeps alpha 0xdd; the text and icon colours are opaque.
        assertEquals(listOf(0xdd303850.toInt(), 0xffa8b8c8.toInt(), 0xffd82828.toInt()), colors)
        // The same three colours must reach the seek bar, the time text, the button bar's
        // background and the widget title.
        assertEquals(colors[2], activity.findViewById<SeekBar>(R.id.seekPosition).color)
        assertEquals(colors[1], activity.findViewById<TextView>(R.id.textTime).currentTextColor)
        assertEquals(colors[0], (activity.findViewById<View>(R.id.viewButtons).background as ColorDrawable).color)
        assertEquals(colors[1], view(wide).findViewById<TextView>(R.id.widgetTextTitle).currentTextColor)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // the cover as the notification's picture, which the system colours it from
        val picture = note.getLargeIcon().bitmap
        val cover = AppContainer.model.cover.bitmap!!
        // The top-right pixel lies in the red stripe, so matching it shows the notification
        // carries the cover itself.
        assertEquals(cover.getPixel(cover.width - 1, 0), picture.getPixel(picture.width - 1, 0))

        // without auto colours the set colours come back
        appearance.autoColorPref.value = false
        send(PlayerIntents.actionNext)
        // After the next track, the widget title must show textColorPref's value again.
        until { playing == "a/2.wav" && view(wide).findViewById<TextView>(R.id.widgetTextTitle).currentTextColor == appearance.textColorPref.value }
        assertEquals(Color.WHITE, appearance.displayIconColor)
    }
}

/** Robolectric's MediaMetadataRetriever with the pictures embedded in the files a test names. */
@Implements(MediaMetadataRetriever::class)
class EmbeddedPictures : ShadowMediaMetadataRetriever() {
    /**
     * The path of the last data source, used as the key for getEmbeddedPicture; it stays empty
     * until setDataSource is called.
     */
    private var path = ""

    /**
     * Records the path, then lets Robolectric's own shadow handle the call.
     */
    override fun setDataSource(path: String) {
        this.path = path
        super.setDataSource(path)
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = pictures[path]

    companion object {
        /**
         * Held in the companion, so every instance shares it; a test fills it before the code
         * under test creates a retriever.
         */
        val pictures = HashMap<String, ByteArray>()
    }
}
