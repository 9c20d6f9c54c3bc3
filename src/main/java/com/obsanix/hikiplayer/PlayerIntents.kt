/*
 * Builds and launches the intents the app uses to open its screens, share or view files and drive
 * PlaybackService. Playback commands are plain action strings under the package prefix;
 * createServiceIntent attaches one to an explicit intent for PlaybackService, which
 * startPlaybackAction sends at once and createServicePendingIntent wraps for later delivery.
 * Launches that may find no handler go through AppUtils.startActivitySafely and return its Boolean
 * result, while the screen openers call startActivity directly.
 */
package com.obsanix.hikiplayer

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obsanix.hikiplayer.ui.EqualizerActivity
import com.obsanix.hikiplayer.ui.LyricsActivity
import com.obsanix.hikiplayer.ui.MainActivity
import com.obsanix.hikiplayer.ui.Menus
import com.obsanix.hikiplayer.ui.SettingsActivity
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.view.AppUtils
import java.io.File

object PlayerIntents {
    private const val PACKAGE_NAME = "com.obsanix.hikiplayer"

    val actionPlay: String = PACKAGE_NAME + ".play"
    val actionPause = PACKAGE_NAME + ".pause"
    val actionPlayPause = PACKAGE_NAME + ".playpause"
    /**
     * Evaluates to "com.obsanix.hikiplayer.playpause.stop"; every action is the package name plus
     * a suffix.
     */
    val actionPlayPauseStop = PACKAGE_NAME + ".playpause.stop"
    val actionStop = PACKAGE_NAME + ".stop"
    val actionPrev = PACKAGE_NAME + ".prev"
    val actionNext = PACKAGE_NAME + ".next"
    val actionStart = PACKAGE_NAME + ".start"

    fun openSettings(ctx: Context) {
        ctx.startActivity(Intent(ctx, SettingsActivity::class.java))
    }

    /**
     * Despite the name, this actually launches the store listing and returns whether the launch
     * succeeded.
     */
    fun isMarketAvailable(ctx: Context): Boolean = AppUtils.startActivitySafely(ctx, AppConfig.marketIntent)

    fun openLyrics(ctx: Context, lyricsFile: File) {
        ctx.startActivity(Intent(ctx, LyricsActivity::class.java).setData(Uri.fromFile(lyricsFile)))
    }

    fun shareFile(ctx: Context, file: File): Boolean {
        // Missing paths and directories return false before any intent is built.
        if (!file.exists() || !file.isFile) return false
        val intent = Intent(Intent.ACTION_SEND)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                .setType(FileTypes.mimeType(file))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        return AppUtils.startActivitySafely(ctx, intent)
    }

    fun openFileWithMime(ctx: Context, file: File, mime: String): Boolean {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; false
        // comes back when the launch does not go through.
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime)
        return AppUtils.startActivitySafely(ctx, intent)
    }

    fun openAlbumArt(activity: MainActivity) {
        // Without pro the Buy action runs instead of the album art screen.
        if (!AppConfig.isPro) {
            activity.performAction(Menus.Action.Buy)
        } else {
            // Referenced by name since the activity is not part of every build
            val intent = Intent().setComponent(ComponentName(activity, "com.obsanix.hikiplayer.ui.AlbumArtActivity"))
            // Request code 0; a failed launch shows the load error.
            if (!AppUtils.startActivityForResultSafely(activity, intent, 0)) {
                FileTypes.showLoadError(activity)
            }
        }
    }

    fun openEqualizer(activity: MainActivity) {
        if (DeviceUtils.hasGingerbread()) {
            activity.startActivity(Intent(activity, EqualizerActivity::class.java))
        } else {
            FileTypes.showLoadError(activity)
        }
    }

    /**
     * CLEAR_TOP brings an existing MainActivity forward by finishing activities above it, and
     * NEW_TASK allows the start from a service or notification context.
     */
    fun createMainIntent(ctx: Context): Intent =
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun openMain(ctx: Context) {
        ctx.startActivity(createMainIntent(ctx))
    }

    /**
     * Returns the started service's component, or null when it cannot be found.
     */
    fun startPlaybackAction(ctx: Context, action: String): ComponentName? = ctx.startService(createServiceIntent(ctx, action))

    fun createServiceIntent(ctx: Context, action: String): Intent =
            Intent(ctx, PlaybackService::class.java).setAction(action)

    fun createServicePendingIntent(ctx: Context, action: String): PendingIntent {
        // Request code and flags are both 0, but the action takes part in intent matching, so each
        // action yields its own PendingIntent rather than replacing another.
        return PendingIntent.getService(ctx, 0, createServiceIntent(ctx, action), 0)
    }
}
