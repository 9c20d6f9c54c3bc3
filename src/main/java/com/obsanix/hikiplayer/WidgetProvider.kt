/*
 * Draws the home-screen widget for the current track from AppContainer's player, appearance and
 * model, and each subclass supplies one of three layouts. onUpdate and direct calls both go
 * through updateWidgets, which does nothing unless a widget of the calling class is placed. It
 * then builds one RemoteViews and pushes it to every instance of that class at once. The play and
 * skip buttons send prev, play/pause/stop and next actions to the service through pending intents,
 * while the cover and the text area open the main activity. AppContainer must be initialized
 * first, since its lazy members need the stored context.
 */
package com.obsanix.hikiplayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.hikiplayer.model.Player
import com.obsanix.tools.view.ViewUtils

/**
 * layoutId picks the layout to inflate, and only the 4x2 layout also fills in the album line.
 */
open class WidgetProvider(private val layoutId: Int) : AppWidgetProvider() {
    
    override fun onUpdate(ctx: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(ctx)
    }
    
    fun updateWidgets(ctx: Context) {
        // javaClass is the runtime subclass, so a Widget4x1 checks and later updates only 4x1
        // widgets and never the other sizes.
        if (AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, javaClass)).isNotEmpty()) {
            val res = ctx.resources
            val player = AppContainer.player
            val appearance = AppContainer.appearance
            val model = AppContainer.model
            val track = player.currentTrack
            val isPlaying = player.state == Player.State.Playing
            // While the default file is loaded, the widget shows the resource text instead of a
            // track title.
            val title = if (track.isDefaultFile) res.getString(R.string.widgetInitialText) else track.displayTitle
            val textColor = appearance.displayTextColor
            val iconColor = appearance.displayIconColor
            val iconSize = ViewUtils.dpToPx(res, AppConfig.defaultSize)
            // Shows pause while playing and play in any other state.
            val playPauseIcon = if (isPlaying) Icon.Pause else Icon.Play
            val pendingIntent = PendingIntent.getActivity(ctx, 0, PlayerIntents.createMainIntent(ctx), 0)
            // a recycled cover bitmap is left out
            val cover = model.cover?.bitmap?.takeUnless { it.isRecycled }
            val appWidgetManager = AppWidgetManager.getInstance(ctx)
            val componentName = ComponentName(ctx, javaClass)
            val rv = RemoteViews(ctx.packageName, layoutId)
            rv.setTextViewText(R.id.widgetTextTitle, title)
            rv.setTextViewText(R.id.widgetTextArtist, track.displayArtist)
            // Without a usable cover, the image view keeps what the layout defines.
            if (cover != null) {
                rv.setImageViewBitmap(R.id.widgetCover, cover)
            }
            rv.setTextColor(R.id.widgetTextTitle, textColor)
            rv.setTextColor(R.id.widgetTextArtist, textColor)
            // A null bitmap leaves that button with its layout image.
            Icon.Next.getBitmap(iconColor, iconSize)?.let { rv.setImageViewBitmap(R.id.widgetButtonNext, it) }
            Icon.Prev.getBitmap(iconColor, iconSize)?.let { rv.setImageViewBitmap(R.id.widgetButtonPrev, it) }
            playPauseIcon.getBitmap(iconColor, iconSize)?.let { rv.setImageViewBitmap(R.id.widgetButtonPlay, it) }
            val widgetBgColor = appearance.displayWidgetBgColor
            // The background color is passed with 4dp converted to pixels.
            ViewUtils.drawWidgetBackground(res, rv, widgetBgColor, ViewUtils.dpToPx(res, 4))
            // Only the 4x2 layout gets the album text set and made visible.
            if (layoutId == R.layout.widget4x2) {
                rv.setTextColor(R.id.widgetTextAlbum, textColor)
                rv.setTextViewText(R.id.widgetTextAlbum, track.displayAlbum)
                rv.setViewVisibility(R.id.widgetTextAlbum, View.VISIBLE)
            }
            rv.setOnClickPendingIntent(R.id.widgetCover, pendingIntent)
            rv.setOnClickPendingIntent(R.id.widgetViewMeta, pendingIntent)
            rv.setOnClickPendingIntent(R.id.widgetButtonPrev, PlayerIntents.createServicePendingIntent(ctx, PlayerIntents.actionPrev))
            rv.setOnClickPendingIntent(R.id.widgetButtonPlay, PlayerIntents.createServicePendingIntent(ctx, PlayerIntents.actionPlayPauseStop))
            rv.setOnClickPendingIntent(R.id.widgetButtonNext, PlayerIntents.createServicePendingIntent(ctx, PlayerIntents.actionNext))
            // Updating by ComponentName replaces the views of all placed widgets of this subclass
            // in one call.
            appWidgetManager.updateAppWidget(componentName, rv)
        }
    }
    
    /**
     * These three subclasses are the instances AppContainer.widgets lists, each fixed to one
     * layout.
     */
    class Widget4x2 : WidgetProvider(R.layout.widget4x2)
    class Widget4x1 : WidgetProvider(R.layout.widget4x1)
    class Widget2x2 : WidgetProvider(R.layout.widget2x2)
}
