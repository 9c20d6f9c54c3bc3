/*
 * Drives a player's on-screen control panel: a seek bar with time labels, prev/play/next buttons,
 * and two toggle buttons that each open a group of three extra buttons in place of prev/play/next.
 * Clicks change player or playlist state or call the constructor's callbacks, then call
 * selectView. selectView records the open group in activeView, shows or hides the transport
 * buttons, recolors everything through refreshButtons, and spreads or collapses each group with
 * applyMargins. An open group closes itself through autoHideTask 4 seconds after the last
 * interaction. While setUpdating(true) is in effect, seekRepeatTask reposts itself to keep
 * progress current and to seek while next or prev is held.
 */
package com.obsanix.hikiplayer.ui

import android.animation.LayoutTransition
import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v4.graphics.ColorUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.PlayerIntents
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.hikiplayer.model.Player
import com.obsanix.hikiplayer.model.Playlist
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.view.ViewUtils

/**
 * All views come from viewContent, which must contain every id looked up below, and all delayed
 * work is posted to that view's message queue.
 */
class PlayerControls(
    private val viewContent: ViewGroup,
    private val eqClickAction: () -> Unit,
    private val sleepClickAction: () -> Unit,
    private val lyricsClickAction: () -> Unit,
) {


    private val context = viewContent.context
    private val resources = viewContent.resources
    /**
     * Shared player, playlist and appearance objects; refreshButtons and refreshProgress read
     * their current state on every call instead of caching it.
     */
    private val player = AppContainer.player
    private val playlist = AppContainer.playlist
    private val appearance = AppContainer.appearance

    private val seekBar = viewContent.findViewById(R.id.seekPosition) as SeekBar
    private val timeText = viewContent.findViewById(R.id.textTime) as TextView
    private val lengthText = viewContent.findViewById(R.id.textLength) as TextView
    private val buttonsView = viewContent.findViewById(R.id.viewButtons) as ViewGroup
    private val playbackButton = viewContent.findViewById(R.id.buttonPlayback) as ImageButton
    private val extrasButton = viewContent.findViewById(R.id.buttonExtras) as ImageButton
    private val prevButton = viewContent.findViewById(R.id.buttonPrev) as ImageButton
    private val nextButton = viewContent.findViewById(R.id.buttonNext) as ImageButton
    private val playButton = viewContent.findViewById(R.id.buttonPlay) as ImageButton
    private val repeatModeButton = viewContent.findViewById(R.id.buttonRepeatMode) as ImageButton
    private val repeatButton = viewContent.findViewById(R.id.buttonRepeat) as ImageButton
    private val shuffleButton = viewContent.findViewById(R.id.buttonShuffle) as ImageButton
    private val eqButton = viewContent.findViewById(R.id.buttonEq) as ImageButton
    private val lyricsButton = viewContent.findViewById(R.id.buttonLyrics) as ImageButton
    private val sleepButton = viewContent.findViewById(R.id.buttonSleep) as ImageButton

    /**
     * Icons are rendered white at this size and recolored later with tintImageViews, so these
     * drawables are built once and swapped in on each refresh.
     */
    private val iconSize = ViewUtils.dpToPx(resources, AppConfig.defaultSize)
    private val playIcon = BitmapDrawable(resources, Icon.Play.getBitmap(Color.WHITE, iconSize))
    private val pauseIcon = BitmapDrawable(resources, Icon.Pause.getBitmap(Color.WHITE, iconSize))
    private val repeatAllIcon = BitmapDrawable(resources, Icon.RepeatAll.getBitmap(Color.WHITE, iconSize))
    private val repeatFolderIcon = BitmapDrawable(resources, Icon.RepeatFolder.getBitmap(Color.WHITE, iconSize))
    private val repeatFileIcon = BitmapDrawable(resources, Icon.RepeatFile.getBitmap(Color.WHITE, iconSize))

    /**
     * Null, playbackButton or extrasButton; selectView is the only writer and only ever stores one
     * of those two buttons.
     */
    private var activeView: View? = null
    /**
     * Last flag passed to selectView; the posted tasks reuse it, so closing or reopening a group
     * keeps the same lyrics-button tint.
     */
    private var updating = false
    /**
     * True from a seek step made while next or prev is held until skipTrack handles the next
     * click.
     */
    private var suppressPlayback = false

    /**
     * Closes any open group; scheduleAction posts it 4 seconds after the last interaction.
     */
    private val autoHideTask = Runnable { selectView(updating) }
    /**
     * Opens the named group one posted step after the other group was closed, so closing and
     * opening happen as two separate passes.
     */
    private val playbackPressTask = Runnable { selectView(updating, playbackButton) }
    private val extrasPressTask = Runnable { selectView(updating, extrasButton) }
    // Refreshes the progress and, while next/prev is held down, seeks instead of skipping tracks
    private val seekRepeatTask = object : Runnable {
        override fun run() {
            refreshProgress()
            val isDirForward: Boolean? = when {
                nextButton.isPressed -> true
                prevButton.isPressed -> false
                else -> null
            }
            if (isDirForward != null) {
                // Set before seeking so the click delivered on release is ignored by skipTrack.
                suppressPlayback = true
                player.seekRelative(isDirForward)
            }
            // Reposts itself every 1000 ms when no skip button is held and every 500 ms while one
            // is, so holding next for two seconds gives about four seek steps.
            viewContent.postDelayed(this, if (isDirForward == null) 1000L else 500L)
        }
    }

    /**
     * Each read calls PlayerIntents.startPlaybackAction with the play/pause/stop action; the play
     * button's listener reads it only for that call.
     */
    private val componentName: ComponentName?
        get() = PlayerIntents.startPlaybackAction(context, PlayerIntents.actionPlayPauseStop)

    init {
        val dotIcon = Icon.Dot.getBitmap(Color.WHITE, iconSize)
        playbackButton.setImageBitmap(dotIcon)
        extrasButton.setImageBitmap(dotIcon)
        // Starting icon only; refreshButtons replaces it with the drawable for the current repeat
        // mode.
        repeatModeButton.setImageBitmap(Icon.RepeatAll.getBitmap(Color.WHITE, iconSize))
        repeatButton.setImageBitmap(Icon.Repeat.getBitmap(Color.WHITE, iconSize))
        shuffleButton.setImageBitmap(Icon.Shuffle.getBitmap(Color.WHITE, iconSize))
        eqButton.setImageBitmap(Icon.Equalizer.getBitmap(Color.WHITE, iconSize))
        lyricsButton.setImageBitmap(Icon.Lyrics.getBitmap(Color.WHITE, iconSize))
        sleepButton.setImageBitmap(Icon.Sleep.getBitmap(Color.WHITE, iconSize))
        prevButton.setImageBitmap(Icon.Prev.getBitmap(Color.WHITE, iconSize))
        nextButton.setImageBitmap(Icon.Next.getBitmap(Color.WHITE, iconSize))
        // The row's children get button backgrounds whose ripple color refreshButtons sets on each
        // refresh.
        ViewUtils.forEachChild(buttonsView) { child ->
            ViewUtils.setBackgroundCompat(child, AppConfig.createButtonBackground(true))
        }
        ViewUtils.setBackgroundCompat(playbackButton, AppConfig.createButtonBackground(true))
        ViewUtils.setBackgroundCompat(extrasButton, AppConfig.createButtonBackground(true))

        // Both skip buttons go through skipTrack, so the click that ends a held seek does not also
        // skip.
        nextButton.setOnClickListener { skipTrack(true) }
        prevButton.setOnClickListener { skipTrack(false) }
        // A long press shows the button's String tag as a toast and restarts the auto-hide timer;
        // a button without a String tag returns false, leaving the long press unconsumed.
        for (button in arrayOf(repeatButton, repeatModeButton, shuffleButton, eqButton, lyricsButton, sleepButton)) {
            button.setOnLongClickListener {
                val msg = it.tag as? String
                if (msg != null) {
                    scheduleAction(autoHideTask, true)
                    ViewUtils.showToastText(context, msg)
                }
                msg != null
            }
        }
        playButton.setOnClickListener { componentName }
        // Each toggle changes the playlist, redraws with the same group still open through
        // selectView(updating, activeView), and restarts the auto-hide timer.
        repeatModeButton.setOnClickListener {
            playlist.setRepeatMode(nextRepeatMode())
            selectView(updating, activeView)
            scheduleAction(autoHideTask, true)
        }
        repeatButton.setOnClickListener {
            playlist.setRepeat(!playlist.isRepeat())
            selectView(updating, activeView)
            scheduleAction(autoHideTask, true)
        }
        shuffleButton.setOnClickListener {
            playlist.setShuffle(!playlist.isShuffle())
            selectView(updating, activeView)
            scheduleAction(autoHideTask, true)
        }
        lyricsButton.setOnClickListener {
            lyricsClickAction()
            scheduleAction(autoHideTask, true)
        }
        sleepButton.setOnClickListener {
            sleepClickAction()
            scheduleAction(autoHideTask, true)
        }
        // Unlike lyrics and sleep, the equalizer click does not restart the auto-hide timer.
        eqButton.setOnClickListener { eqClickAction() }
        // Clicking the open toggle closes its group; clicking the other one opens it, through the
        // close-then-open path in selectView.
        playbackButton.setOnClickListener { view ->
            selectView(updating, if (activeView === view) null else view)
        }
        extrasButton.setOnClickListener { view ->
            selectView(updating, if (activeView === view) null else view)
        }

        // Starts at 0 of 1 until the first refreshProgress replaces max with the track duration.
        seekBar.progress = 0
        seekBar.max = 1
        lengthText.typeface = appearance.typeface
        timeText.typeface = appearance.typeface
        seekBar.layoutParams.height = ViewUtils.dpToPx(resources, appearance.seekSizePref.value)
        // Seeks the player only when the value change arrives while the bar is not pressed.
        seekBar.onValueChangeAction = {
            if (!seekBar.isPressed) {
                player.seekTo(seekBar.progress)
            }
        }
        // Zero stagger and start delays let buttons appear and the row shift at once when a group
        // opens or closes.
        if (DeviceUtils.supportsLayoutTransition()) {
            buttonsView.layoutTransition?.apply {
                setStagger(LayoutTransition.APPEARING, 0)
                setStartDelay(LayoutTransition.APPEARING, 0)
                setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
            }
        }
    }

    /**
     * Cycles All, Album, File and back to All; the when covers every RepeatMode value, so it needs
     * no else.
     */
    private fun nextRepeatMode(): Playlist.RepeatMode {
        return when (playlist.getRepeatMode()) {
            Playlist.RepeatMode.All -> Playlist.RepeatMode.Album
            Playlist.RepeatMode.Album -> Playlist.RepeatMode.File
            Playlist.RepeatMode.File -> Playlist.RepeatMode.All
        }
    }

    private fun skipTrack(toNext: Boolean) {
        // The flag is cleared after every click, so only the first click after a held seek is
        // ignored.
        if (!suppressPlayback) {
            player.skipTrack(toNext)
        }
        suppressPlayback = false
    }

    /**
     * Every call with autoHide true passes autoHideTask, so removing it before posting restarts
     * the 4-second timer instead of stacking copies. With autoHide false, any pending copy of the
     * task is dropped and it is posted to run on the next pass of the queue.
     */
    private fun scheduleAction(runnable: Runnable, autoHide: Boolean) {
        viewContent.removeCallbacks(runnable)
        if (autoHide) {
            viewContent.postDelayed(autoHideTask, 4_000)
        } else {
            viewContent.post(runnable)
        }
    }

    /**
     * Returns false after closing an open group and true when none was open, so the caller can
     * tell whether the call did anything.
     */
    fun dismissOverlay(): Boolean {
        return if (activeView != null) {
            selectView(updating)
            false
        } else {
            true
        }
    }

    fun setUpdating(updating: Boolean) {
        if (LogCollector.enabled) {
            val message = "setUpdating $updating"
            // The first stack frame is this method's own, so className becomes the simple class
            // name after the last dot.
            val className = Throwable().stackTrace.firstOrNull()?.className?.takeLastWhile { it != '.' }
            Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} $message")
        }
        // Removing before posting keeps a single seekRepeatTask chain; passing false ends the
        // chain after the removal.
        viewContent.removeCallbacks(seekRepeatTask)
        if (updating) viewContent.post(seekRepeatTask)
    }

    /**
     * With the extras group open, selecting playbackButton closes it now and posts
     * playbackPressTask, which calls back with playbackButton and so reaches the third branch. Any
     * other selection, including null or a non-toggle view, closes the group.
     */
    fun selectView(updating: Boolean, selected: View? = null) {
        when {
            selected === playbackButton && activeView === extrasButton -> {
                activeView = null
                scheduleAction(playbackPressTask, false)
            }
            selected === extrasButton && activeView === playbackButton -> {
                activeView = null
                scheduleAction(extrasPressTask, false)
            }
            selected === playbackButton || selected === extrasButton -> {
                activeView = selected
                scheduleAction(autoHideTask, true)
            }
            else -> {
                activeView = null
            }
        }
        this.updating = updating
        // Prev, play and next are visible only while no group is open.
        ViewUtils.setVisible(activeView == null, prevButton, playButton, nextButton)
        refreshButtons()
        // The repeat group spreads out only while the playback group is open, and the eq group
        // only while the extras group is open; otherwise each stays collapsed.
        applyMargins(activeView == null || activeView === extrasButton, true, repeatModeButton, repeatButton, shuffleButton)
        applyMargins(activeView == null || activeView === playbackButton, false, eqButton, lyricsButton, sleepButton)
    }

    fun refreshProgress() {
        // Skipped while the bar is pressed, so a drag in progress is not overwritten by the
        // player's position.
        if (!seekBar.isPressed) {
            val duration = player.duration
            seekBar.max = duration
            lengthText.text = FileTypes.formatTime(duration)
            val position = player.getCurrentPos()
            seekBar.progress = position
            timeText.text = FileTypes.formatTime(position)
        }
    }

    private fun refreshButtons() {
        val sleepEnabled = player.sleepDuration > 0
        val eqEnabled = player.isAudioEffectActive()
        val backgroundColor = appearance.displayBgColor
        val textColor = appearance.displayTextColor
        val iconColor = appearance.displayIconColor
        // Each toggle's dot gets the icon color only while its own group is open, and color 0
        // otherwise.
        val playbackColor = if (activeView === playbackButton) iconColor else 0
        val extrasColor = if (activeView === extrasButton) iconColor else 0
        lengthText.setTextColor(textColor)
        timeText.setTextColor(textColor)
        seekBar.color = iconColor
        ViewUtils.forEachChild(buttonsView) { view ->
            ViewUtils.setRippleColor(iconColor, view.background)
        }
        // The else branch covers All.
        val repeatModeIcon = when (playlist.getRepeatMode()) {
            Playlist.RepeatMode.File -> repeatFileIcon
            Playlist.RepeatMode.Album -> repeatFolderIcon
            else -> repeatAllIcon
        }
        repeatModeButton.setImageDrawable(repeatModeIcon)
        playButton.setImageDrawable(if (player.state == Player.State.Playing) pauseIcon else playIcon)
        ViewUtils.tintImageViews(iconColor, prevButton, nextButton, playButton, repeatModeButton)
        ViewUtils.setRippleColor(iconColor, playbackButton.background, extrasButton.background)
        ViewUtils.tintImageViews(playbackColor, playbackButton)
        ViewUtils.tintImageViews(extrasColor, extrasButton)
        // Toggles that are off are drawn dimmed. Lyrics follows the updating flag, sleep follows a
        // positive sleepDuration, and eq follows an active audio effect.
        ViewUtils.tintImageViews(dimColor(iconColor, playlist.isRepeat()), repeatButton)
        ViewUtils.tintImageViews(dimColor(iconColor, playlist.isShuffle()), shuffleButton)
        ViewUtils.tintImageViews(dimColor(iconColor, updating), lyricsButton)
        ViewUtils.tintImageViews(dimColor(iconColor, sleepEnabled), sleepButton)
        ViewUtils.tintImageViews(dimColor(iconColor, eqEnabled), eqButton)
        seekBar.setBackgroundColor(backgroundColor)
        buttonsView.setBackgroundColor(backgroundColor)
    }

    // Disabled toggles are drawn with a third of the color's alpha
    private fun dimColor(color: Int, enabled: Boolean): Int {
        // For an opaque color, alpha 255 becomes 85; integer division rounds down, so alpha 2
        // becomes 0.
        return if (!enabled) ColorUtils.setAlphaComponent(color, Color.alpha(color) / 3) else color
    }

    // Lays out a group of three buttons either collapsed into a cluster or spread out in a row
    private fun applyMargins(collapsed: Boolean, spaceAtStart: Boolean, view0: View, view1: View, view2: View) {
        // gap is 8 dp in pixels, and max comes from the itemSizeMax dimension in pixels.
        val gap = ViewUtils.dpToPx(resources, 8)
        val max = resources.getDimensionPixelSize(R.dimen.itemSizeMax)
        // For example, with itemSizeMax = 96 px in the first state: m = 32, m1 = 32 and m3 = 16.
        // view0 is pulled up by 32 and view1 and view2 pushed down by 32, and m2 overlaps view1
        // leftward by three times 8 dp. In the other state m1 = m2 = 0. With spaceAtStart, m = 96 and
        // m3 = 0; without it, m = 0 and m3 = 96, so the spare space moves to the opposite side.
        val m: Int = if (collapsed) max / 3 else if (spaceAtStart) max else 0
        val m1: Int = if (collapsed) max / 3 else 0
        val m2: Int = if (collapsed) -gap * 3 else 0
        val m3: Int = if (collapsed) max / 6 else if (spaceAtStart) 0 else max
        // Weight 0 keeps the three buttons at their own width in the cluster; weight 1 shares the
        // row's spare width among them when spread.
        ViewUtils.setWeight(if (collapsed) 0.0f else 1.0f, view0, view1, view2)
        (view0.layoutParams as LinearLayout.LayoutParams).apply { setMargins(m, -m1, 0, 0) }
        (view1.layoutParams as LinearLayout.LayoutParams).apply { setMargins(m2, m1, 0, 0) }
        (view2.layoutParams as LinearLayout.LayoutParams).apply { setMargins(0, m1, m3, 0) }
    }
}
