/*
 * Drives the main screen's toolbar: it builds one menu item per Action when constructed, decides
 * after each UI change which items are visible and what title, playlist label and navigation icon
 * to show, and runs the chosen action. Actions that need confirmation or input go through
 * showAlert, which records the alert in currentAlert and builds an AlertDialog. Every button press
 * or list pick in that dialog lands in one shared listener. The listener passes the typed text and
 * the pick index to handleAlert, then refreshes the activity and dismisses dialogs. Mutable fields
 * carry state between these steps: the open dialog, the edit box, the properties view, the pending
 * lyrics file and the last menu action.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obsanix.hikiplayer.EqualizerLauncher
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.app.Services
import com.obsanix.hikiplayer.config.PathTokens
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.hikiplayer.model.MediaItem
import com.obsanix.hikiplayer.util.FileOpener
import com.obsanix.tools.text.ObjectPrinter
import com.obsanix.tools.ui.AppInfo
import com.obsanix.tools.ui.ViewHelper
import com.obsanix.tools.util.FileNames
import com.obsanix.tools.util.Platform
import com.obsanix.tools.widget.ProgressWheel
import java.io.File
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Date

/**
 * All view lookups run in the constructor, so the toolbar must already contain the title,
 * playlist, icon and progress views, and the activity must contain the quick-replace image. A
 * missing id makes the non-null cast fail during construction.
 */
class MenuManager(private val activity: MainActivity, private val toolbar: Toolbar, private val pages: Pages) {

    private val res = toolbar.resources
    private val context = toolbar.context
    private val player = Services.player()
    private val playlist = Services.playlist()
    private val behavior = Services.behavior()
    private val appearance = Services.appearance()
    private val clipboard = Services.clipboard()
    /**
     * The format strings are read once. sizeFormat takes one formatted size, and containsFormat
     * takes the file count and then the directory count, in that order, as refreshTask passes
     * them.
     */
    private val sizeFormat = res.getString(R.string.dialogSize)
    private val containsFormat = res.getString(R.string.dialogContains)
    private val modifiedLabel = res.getString(R.string.dialogModified)
    /**
     * The icon size is converted from dp to pixels once. The three navigation drawables below are
     * rendered white at this size and are tinted with the accent colour in updateToolbar.
     */
    private val iconSize = ViewHelper.dp(res, PathTokens.iconSize())
    private val upIcon = BitmapDrawable(res, Icon.Up.getBitmap(Color.WHITE, iconSize))
    private val checkIcon = BitmapDrawable(res, Icon.Check.getBitmap(Color.WHITE, iconSize))
    private val homeIcon = BitmapDrawable(res, Icon.Home.getBitmap(Color.WHITE, iconSize))
    private val quickReplaceImage = activity.findViewById(R.id.mainImageQuickReplace) as ImageView
    private val titleText = toolbar.findViewById(R.id.toolbarTextTitle) as TextView
    private val playlistText = toolbar.findViewById(R.id.toolbarTextPlaylist) as TextView
    private val toolbarIcon = toolbar.findViewById(R.id.toolbarImageIcon) as ImageView
    private val titleView = toolbar.findViewById<View>(R.id.toolbarViewTitle)
    private val progressWheel = toolbar.findViewById(R.id.toolbarProgress) as ProgressWheel
    private val dateFormat = DateFormat.getDateTimeInstance()
    private val sizeDecimalFormat = DecimalFormat()
    /**
     * Holds the most recent dialog created by showAlert. refreshTask keeps running only while this
     * dialog is showing.
     */
    private var dialog: AlertDialog? = null
    private var propertiesView: TextView? = null
    /**
     * Replaced each time an editable alert opens. The shared click listener passes its text to
     * handleAlert as the name, or an empty string when it is null.
     */
    private var nameEdit: EditText? = null
    /**
     * Set by the LyricsEdit action. It is read both for the confirmation message and by
     * handleAlert when it creates the file.
     */
    private var lyricsFile: File? = null
    /**
     * Remembered so that the Buy alert can use the title of the action that led to it.
     */
    private var lastAction: Action? = null
    private var currentAlert: Alert? = null
    /**
     * Delay in milliseconds between properties refreshes, so the text updates about twice a
     * second.
     */
    private val updateDelay = 500L

    // Refreshes the properties text while the dialog is showing
    private val refreshTask = object : Runnable {
        override fun run() {
            // The task reposts itself only while the dialog is showing. Once the dialog is
            // dismissed, the next run does nothing and the chain stops.
            if (dialog?.isShowing == true) {
                propertiesView?.let {
                    val info = clipboard.info()
                    val sb = StringBuilder()
                    sb.append(info.name).append("\n\n")
                    // DecimalFormat uses the default locale's grouping, so in a US locale 1234567
                    // bytes prints as "1,234,567".
                    sb.append(String.format(sizeFormat, sizeDecimalFormat.format(info.size))).append("\n\n")
                    sb.append(String.format(containsFormat, info.fileCount, info.dirCount)).append("\n\n")
                    // A modified time of 0 is treated as unknown, and the date line is left empty.
                    sb.append(if (info.modified == 0L) "" else "$modifiedLabel\n${dateFormat.format(Date(info.modified))}")
                    it.text = sb.toString()
                }
                toolbar.postDelayed(this, updateDelay)
            }
        }
    }

    private val menuClickListener = object : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            // The menu item id is the action's string resource id, as assigned in init, so the
            // lookup compares it against each Action's id. An unknown id returns false, which
            // leaves the event unhandled here.
            val action = Action.values().firstOrNull { it.id == item.itemId }
            if (action != null) {
                lastAction = action
                performAction(action)
                // The selection is cleared only after the action has run, because the action
                // itself reads pages.selectedItems.
                if (action.clearsSelection) pages.clearSelections()
                activity.refreshUi()
                return true
            }
            return false
        }
    }

    /**
     * One listener serves the buttons and the list items. Buttons arrive as negative constants
     * (positive is -1, negative is -2), while list picks arrive as indexes starting at 0.
     */
    private val alertClickListener = DialogInterface.OnClickListener { dialogInterface, which ->
        val alert = currentAlert
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            dialogInterface.dismiss()
        } else {
            // If no alert is recorded, or handleAlert returns false, control falls through to the
            // failure message below.
            if (alert != null && handleAlert(alert, nameEdit?.text?.toString() ?: "", which)) {
                if (alert.clearsSelection) pages.clearSelections()
                activity.refreshUi()
                clipboard.info().isDirty = true
                dismissAlerts()
                return@OnClickListener
            }
            FileOpener.openFailed(context)
        }
        // Both the failure path and the cancel path reach here. They mark the clipboard info dirty
        // and close the dialogs, just as the success path does.
        clipboard.info().isDirty = true
        dismissAlerts()
    }

    init {
        PathTokens.styleProgress(progressWheel)
        ViewHelper.setBackground(titleView, PathTokens.titleColor(true))
        Action.values().forEach { action ->
            val item = toolbar.menu.add(0, action.id, 0, action.id)
            // Only actions that have an icon get an image and are always shown on the bar. The
            // other actions keep no icon and go to the overflow menu.
            action.icon?.let {
                val imageDrawable = BitmapDrawable(res, it.getBitmap(Color.WHITE, iconSize))
                item.setIcon(imageDrawable)
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        toolbar.setOnMenuItemClickListener(menuClickListener)
        titleView.setOnClickListener { activity.showPathDialog() }
        // The quick-replace image calls performAction directly. This skips the menu listener, so
        // lastAction is not updated and the selection is not cleared by it.
        quickReplaceImage.setOnClickListener {
            performAction(Action.Replace)
            activity.refreshUi()
        }
        // Explicit bounds let these drawables be tinted and drawn at iconSize.
        upIcon.setBounds(0, 0, iconSize, iconSize)
        checkIcon.setBounds(0, 0, iconSize, iconSize)
        homeIcon.setBounds(0, 0, iconSize, iconSize)
    }

    override fun toString(): String = ObjectPrinter.print(this, "lastAction=${lastAction}")

    /**
     * id is a string resource that doubles as the menu item id. An alert, if set, is shown by
     * performAction's fallback branch. clearsSelection is applied by the menu listener after the
     * action runs.
     */
    enum class Action(val id: Int, val icon: Icon?, val alert: Alert?, val clearsSelection: Boolean) {
        OpenAs(R.string.actionOpenAs, null, Alert.OpenAs, false),
        Paste(R.string.actionPaste, null, null, false),
        Cut(R.string.actionCut, null, null, true),
        Copy(R.string.actionCopy, null, null, true),
        Rename(R.string.actionRename, null, Alert.Rename, false),
        Delete(R.string.actionDelete, null, Alert.Delete, false),
        NewDir(R.string.actionNewDir, null, Alert.NewDir, false),
        NewFile(R.string.actionNewFile, null, Alert.NewFile, false),
        Playlists(R.string.actionPlaylists, Icon.Playlists, Alert.Playlists, false),
        DeletePlaylist(R.string.actionDeletePlaylist, null, Alert.DeletePlaylist, false),
        LyricsEdit(R.string.actionLyricsEdit, null, null, false),
        Properties(R.string.actionProperties, null, Alert.Properties, false),
        SelectAll(R.string.actionSelectAll, null, null, false),
        Find(R.string.actionFind, null, null, false),
        Send(R.string.actionSend, null, null, true),
        Favorite(R.string.actionFavorite, null, null, true),
        DownloadAlbumArt(R.string.actionDownloadAlbumart, null, null, false),
        Settings(R.string.actionSettings, null, null, false),
        // toolbar
        Add(R.string.actionAdd, Icon.Add, null, false),
        Replace(R.string.actionReplace, Icon.Replace, null, false),
        Remove(R.string.actionRemove, Icon.Remove, null, true),
    }

    /**
     * The button fields hold string resource ids, and 0 means the button is omitted. editable adds
     * a single-line text field. clearsSelection is applied only when handleAlert succeeds.
     */
    enum class Alert(
            val title: Int,
            val positiveButton: Int,
            val negativeButton: Int,
            val editable: Boolean,
            val clearsSelection: Boolean) {
        Rename(R.string.actionRename, PathTokens.okButton(), PathTokens.cancelButton(), true, true),
        Delete(R.string.actionDelete, PathTokens.okButton(), PathTokens.cancelButton(), false, true),
        DeletePlaylist(R.string.actionDelete, PathTokens.okButton(), PathTokens.cancelButton(), false, true),
        NewDir(R.string.actionNewDir, PathTokens.okButton(), PathTokens.cancelButton(), true, false),
        NewFile(R.string.actionNewFile, PathTokens.okButton(), PathTokens.cancelButton(), true, false),
        NewPlayList(R.string.actionNewPlaylist, PathTokens.okButton(), PathTokens.cancelButton(), true, false),
        /**
         * The positive button here is labelled as "new playlist" and reaches handleAlert as which
         * == -1.
         */
        Playlists(R.string.actionPlaylists, R.string.actionNewPlaylist, PathTokens.cancelButton(), false, false),
        /**
         * With no buttons, this alert is closed by picking an entry in its list.
         */
        AddToPlaylist(R.string.actionAdd, 0, 0, false, true),
        ReplacePlaylist(R.string.actionReplace, 0, 0, false, true),
        LyricsEdit(R.string.actionLyricsEdit, PathTokens.okButton(), PathTokens.cancelButton(), false, false),
        Properties(R.string.actionProperties, PathTokens.okButton(), 0, false, false),
        OpenAs(R.string.actionOpenAs, 0, 0, false, true),
        Buy(R.string.dialogPro, R.string.prefPro, PathTokens.cancelButton(), false, false),
        Sleep(R.string.dialogSleep, 0, PathTokens.cancelButton(), false, false),
        NoEqualizer(R.string.actionEqualizer, PathTokens.okButton(), 0, false, false)
    }

    /**
     * The dialog lists variants in declaration order, and handleAlert indexes values() by the
     * picked position. Reordering the entries therefore changes which MIME type each label opens.
     */
    enum class OpenAsVariant(val title: Int, val mime: String) {
        Text(R.string.actionOpenAsText, "text/*"),
        Image(R.string.actionOpenAsImage, "image/*"),
        Audio(R.string.actionOpenAsAudio, "audio/*"),
        Video(R.string.actionOpenAsVideo, "video/*"),
        Other(R.string.actionOpenAsOther, "application/*")
    }

    private fun openFile(file: File) {
        EqualizerLauncher.openFile(context, file)
    }

    private fun hasExistingFile() = pages.currentPath.isNotEmpty() && File(pages.currentPath).isFile
    private fun isPathEmpty() = pages.currentPath.isEmpty()
    /**
     * True when the current path is non-empty and is not a regular file, a directory path for
     * example. Most list-mode file actions require this.
     */
    private fun hasInvalidPath() = !hasExistingFile() && !isPathEmpty()
    private fun hasSelection() = pages.playListCount > 0
    private fun isSingleSelection() = pages.playListCount == 1
    private fun hasSelectedFiles() = pages.fileListCount > 0
    private fun isSingleFile() = pages.fileListCount == 1
    private fun isNoFolder() = pages.maxSelectedCount == 0
    private fun isSelectedFile() = selectedFile?.isFile ?: false
    private fun isSelectedDir() = selectedFile?.isDirectory ?: false
    /**
     * With nothing selected, writability is checked on the root directory "/".
     */
    private fun isWritable() = FileOpener.isWritable(selectedFile ?: File("/"))
    private fun isListMode() = pages.mode == Pages.Mode.Dir || pages.mode == Pages.Mode.Large
    private fun isAlbumMode() = pages.mode == Pages.Mode.Album || pages.mode == Pages.Mode.Large
    private fun isCoverMode() = pages.mode == Pages.Mode.Cover || pages.mode == Pages.Mode.Large
    /**
     * Casts the file-side adapter to DirAdapter, which throws if it is another type. An empty
     * selection counts as all in favorites.
     */
    private fun allInFavorites() = pages.selectedItems.all { (pages.getAdapter(false) as DirAdapter).isSelected(it) }
    /**
     * all() on an empty selection returns true.
     */
    private fun allAreDirs() = pages.selectedItems.all { it.file.isDirectory }
    /**
     * The first selected item stands in for the whole selection in the single-file checks.
     */
    private val selectedFile get() = pages.selectedItems.firstOrNull()?.file

    /**
     * Stores the alert in currentAlert before showing it, because the shared listener reads
     * currentAlert to decide what the user's press means.
     */
    fun showAlert(alert: Alert) {
        currentAlert = alert
        val builder = AlertDialog.Builder(context)
        // For Buy, the title is the triggering action's label, DownloadAlbumArt for example. It
        // falls back to the alert's own title when no action has been recorded.
        builder.setTitle(if (alert == Alert.Buy) lastAction?.id ?: alert.title else alert.title)

        val message = when (alert) {
            Alert.Buy -> res.getString(R.string.dialogPro)
            Alert.NoEqualizer -> res.getString(R.string.dialogFailed)
            Alert.DeletePlaylist -> String.format(res.getString(R.string.dialogConfirmDelete), Services.playlist().current().name)
            Alert.LyricsEdit -> String.format(res.getString(R.string.dialogConfirmCreate), lyricsFile?.absolutePath ?: "")
            Alert.Delete -> {
                val list = pages.selectedItems
                // A single item is named by its file name, and several items use a generic label.
                val name = if (list.size == 1) list.first().file.name else res.getString(R.string.dialogSelectedFiles)
                String.format(res.getString(R.string.dialogConfirmDelete), name)
            }
            else -> null
        }
        message?.let { builder.setMessage(it) }

        if (alert.positiveButton != 0) {
            builder.setPositiveButton(alert.positiveButton, alertClickListener)
        }
        if (alert.negativeButton != 0) {
            // The label comes from PathTokens.cancelButton() whatever nonzero value negativeButton
            // holds.
            builder.setNegativeButton(PathTokens.cancelButton(), alertClickListener)
        }
        if (alert.editable) {
            nameEdit = EditText(context)
            nameEdit!!.setSingleLine()
            if (alert == Alert.Rename) {
                val name = pages.selectedItem?.file?.name ?: ""
                nameEdit!!.setText(name)
                // Preselects the part of the name before the first dot. For "song.mp3" this
                // selects "song", for "a.b.c" it selects "a", and a name with no dot is selected
                // in full.
                val dotIndex = name.indexOf(".")
                nameEdit!!.setSelection(0, if (dotIndex < 0) name.length else dotIndex)
            }
            val frame = FrameLayout(context)
            val sz = ViewHelper.dp(res, 8)
            frame.setPadding(sz, 0, sz, 0)
            frame.addView(nameEdit!!)
            builder.setView(frame)
        }
        when (alert) {
            Alert.Playlists, Alert.AddToPlaylist, Alert.ReplacePlaylist -> {
                // handleAlert maps the picked index back through playlist.names(), so the list
                // shown here and the list read there must be the same.
                val list = playlist.names()
                builder.setItems(list.toTypedArray(), alertClickListener)
            }
            Alert.OpenAs -> {
                val names = OpenAsVariant.values().map { res.getString(it.title) }
                builder.setItems(names.toTypedArray(), alertClickListener)
            }
            Alert.Properties -> {
                val view = LayoutInflater.from(context).inflate(R.layout.scroll_text, null)
                builder.setView(view)
                propertiesView = view.findViewById(R.id.commonText) as TextView
                if (Platform.supportsSelection()) propertiesView?.let { it.customSelectionActionModeCallback = TextSelectionCallback(it) }
                // Loads the selection into the clipboard info first, then starts the refresh loop,
                // which fills the text view after 500 ms.
                Services.clipboard().load(pages.selectedItems)
                toolbar.postDelayed(refreshTask, updateDelay)
            }
            Alert.Sleep -> {
                // Eleven entries: index 0 is "off", and indexes 1 to 10 show the minutes from
                // getSleepMinutes. handleAlert receives the same index.
                val items = Array(11) {
                    if (it == 0)
                        res.getString(R.string.dialogOff)
                    else
                        String.format(res.getString(R.string.dialogMinutes), getSleepMinutes(it))
                }
                builder.setItems(items, alertClickListener)
            }
            else -> {
            }
        }
        dialog = builder.create()
        // Editable dialogs request the soft keyboard as soon as they open.
        if (alert.editable) dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog?.show()
    }

    /**
     * Decides menu item visibility from the page mode, the selection counts and the current path.
     * Actions not listed are hidden.
     */
    private fun isActionEnabled(action: Action): Boolean {
        return when (action) {
            Action.Settings, Action.DownloadAlbumArt
            -> isNoFolder()
            Action.Playlists -> isCoverMode() && isNoFolder()
            Action.Rename -> isListMode() && hasInvalidPath() && isSingleFile()
            Action.OpenAs, Action.Send -> isListMode() && hasInvalidPath() && isSingleFile() && isSelectedFile()
            Action.Favorite -> isListMode() && hasInvalidPath() && hasSelectedFiles() && allAreDirs()
            Action.NewDir, Action.NewFile -> isListMode() && hasInvalidPath() && isNoFolder()
            Action.Copy, Action.Cut -> isListMode() && hasInvalidPath() && hasSelectedFiles()
            Action.Paste -> isListMode() && hasInvalidPath() && isNoFolder() && clipboard.hasContent()
            // && binds tighter than ||. The action is enabled for selected files in list mode, or,
            // with nothing selected, in cover mode while the document mode is Image.
            Action.Delete -> isListMode() && hasInvalidPath() && hasSelectedFiles() || isCoverMode() && isNoFolder() && pages.docMode == Pages.DocMode.Image
            // Hidden when the current playlist's name equals its selected value.
            Action.DeletePlaylist -> isCoverMode() && isNoFolder() && playlist.current().name != playlist.current().selected
            Action.LyricsEdit -> isAlbumMode() && isSingleSelection() || isNoFolder() && !player.current().isRoot
            Action.Properties -> isListMode() && !hasExistingFile() && hasSelectedFiles() || isAlbumMode() && isSingleSelection()
            Action.Remove -> isListMode() && hasSelectedFiles() && allInFavorites() || isAlbumMode() && hasSelection()
            Action.Replace -> isListMode() && hasSelectedFiles() && !isSingleFile() && (!isPathEmpty() || allInFavorites())
            Action.Add -> isListMode() && hasSelectedFiles() && (!isPathEmpty() || allInFavorites()) && (isSelectedDir() || isWritable())
            // Visible only while some, but not all, items on one side are selected. For example, 3
            // of 10 playlist items qualifies, while 10 of 10 does not.
            Action.SelectAll -> (isListMode() || isAlbumMode()) && ((hasSelection() && pages.playListCount < pages.getAdapter(true).itemCount) || (hasSelectedFiles() && pages.fileListCount < pages.getAdapter(false).itemCount))
            else -> false
        }
    }

    /**
     * Recomputes every toolbar element from the current state. The caller must run it after any
     * change to the selection, mode or clipboard.
     */
    fun updateToolbar() {
        val mode = pages.mode
        val docMode = pages.docMode
        val busy = clipboard.isBusy()
        val count = pages.maxSelectedCount

        // Uses the same conditions as Add, plus a single selected file and an idle clipboard.
        pages.setQuickReplaceVisible(!busy && isListMode() && isSingleFile() && (!isPathEmpty() || allInFavorites()) && (isSelectedDir() || isWritable()))

        val playlistName = String.format(res.getString(R.string.mainPlaylist), playlist.current().name)
        // For the favorites album, the label shows the parent directory of the playing item.
        val name = if (pages.selectedAlbum == PathTokens.favorites())
            player.current().parentDir.name
        else
            pages.selectedAlbum.name

        // init colors
        val textColor = appearance.textColor()
        val accentColor = appearance.accentColor()
        val drawables = arrayOf(checkIcon, homeIcon, upIcon, titleView.background)
        ViewHelper.tintDrawables(accentColor, *drawables)

        // The title is chosen in this order: the folder name in cover document mode, then the
        // selection count (e.g. "3"), the album name, the playlist label, the current path, and
        // finally the app name.
        titleText.text = if (isCoverMode() && docMode != Pages.DocMode.None) pages.currentFolder.name
        else when {
            count > 0 -> count.toString()
            mode == Pages.Mode.Album -> name
            mode == Pages.Mode.Cover && docMode == Pages.DocMode.None -> playlistName
            pages.currentPath.isNotEmpty() -> pages.currentPath
            else -> AppInfo.name(context)
        }
        titleText.setTextColor(textColor)
        titleText.isSelected = true
        // The title opens the path dialog on click. It is disabled only in list mode at the empty
        // home path.
        titleView.isEnabled = pages.currentPath.isNotEmpty() || !isListMode()

        playlistText.setTextColor(textColor)
        // For example, the playlist label followed by " / Rock" when an album name exists.
        playlistText.text = playlistName + if (name.isNotEmpty()) " / $name" else ""
        playlistText.isSelected = true

        toolbarIcon.setImageDrawable(when {
            count > 0 -> checkIcon
            isListMode() && pages.currentPath.isEmpty() -> homeIcon
            else -> upIcon
        })
        ViewHelper.setVisible(mode == Pages.Mode.Large, playlistText)
        ViewHelper.setVisible(busy, progressWheel)

        // init toolbar
        toolbar.setContentInsetsAbsolute(0, 0)
        toolbar.setBackgroundColor(appearance.toolbarColor())
        progressWheel.setBarColor(accentColor)

        // enable buttons
        Action.values().forEach { action ->
            val item = toolbar.menu.findItem(action.id)
            if (item != null) {
                // Every item is hidden while the clipboard is busy.
                item.isVisible = !busy && isActionEnabled(action)
                // Multiplying the white icons by the accent colour yields the accent colour
                // itself.
                item.icon?.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
            }
        }
        ViewHelper.forEachView(toolbar) {
            if (it is ImageView) ViewHelper.tintImages(accentColor, it)
            it.background?.let { ViewHelper.tintDrawable(accentColor, it) }
        }
        activity.updateMenus()
    }

    /**
     * Indexes 1 to 7 give 5 times the index (3 gives 15 minutes). Index 8 gives 60, 9 gives 90, 10
     * gives 120, and any other index gives 0.
     */
    private fun getSleepMinutes(index: Int): Int {
        return when {
            1 <= index && index <= 7 -> 5 * index
            index == 7 -> 45
            index == 8 -> 60
            index == 9 -> 90
            index == 10 -> 120
            else -> 0
        }
    }

    /**
     * Returns whatever the chosen branch returns. The callers shown here ignore the result.
     */
    fun performAction(action: Action): Any? = when (action) {
        Action.Settings -> EqualizerLauncher.launch(context)
        Action.Copy, Action.Cut -> clipboard.copy(pages.selectedItems, action == Action.Cut)
        Action.Paste -> clipboard.paste(pages.currentPath)
        Action.SelectAll -> pages.notifyAdapter(pages.mode == Pages.Mode.Album)
        Action.Favorite -> behavior.toggleFavorites(pages.selectedItems)
        Action.Send -> pages.selectedItem?.file?.let { EqualizerLauncher.shareFile(context, it) }
        Action.Add, Action.Replace -> {
            // When the current playlist is also the selected one, items are added at once.
            // Otherwise the user is asked which playlist to use.
            if (playlist.current().selected == playlist.current().name) {
                clipboard.addToPlaylist(playlist.current().selected, pages.selectedItems, null, action == Action.Replace)
                pages.clearSelections()
            } else {
                showAlert(if (action == Action.Add) Alert.AddToPlaylist else Alert.ReplacePlaylist)
            }
        }
        // In album mode, the items are removed from the album. At the empty home path, they are
        // removed from favorites. Otherwise nothing happens.
        Action.Remove -> when {
            pages.mode == Pages.Mode.Album -> clipboard.removeFromAlbum(pages.selectedItems)
            pages.currentPath.isEmpty() -> behavior.removeFavorites(pages.selectedItems)
            else -> Unit
        }
        Action.LyricsEdit -> {
            // Resolves the lyrics path from the selected item, or from the playing item when
            // nothing is selected. A null path reports failure, a missing file asks for
            // confirmation, and an existing file opens.
            lyricsFile = (pages.selectedItem ?: player.current())
                    ?.resolvePath(behavior.lyricsTemplate().value, false)
            val file = lyricsFile
            if (file == null)
                FileOpener.openFailed(context)
            else if (!file.exists())
                showAlert(Alert.LyricsEdit)
            else
                openFile(file)
        }
        Action.DownloadAlbumArt -> when {
            // Users without pro get the Buy alert, and a missing launcher reports failure.
            // Otherwise this branch does nothing.
            !PathTokens.isPro() -> showAlert(Alert.Buy)
            !EqualizerLauncher.isAvailable(activity) -> FileOpener.openFailed(context)
            else -> Unit
        }
        else -> action.alert?.let { showAlert(it) }
    }

    /**
     * Returns true on success. false makes the shared listener show the failure message.
     */
    private fun handleAlert(alert: Alert, text: String, which: Int): Boolean = when (alert) {
        Alert.Buy -> EqualizerLauncher.isPurchased(context)
        Alert.Sleep -> {
            // Converts minutes to milliseconds. Pick 8 gives 60 minutes, which is 3,600,000 ms,
            // and pick 0 ("off") gives 0.
            player.setSleepTimer(getSleepMinutes(which) * 60000L)
            true
        }
        // The new name is resolved against the current path, so the entered text is a relative
        // name.
        Alert.NewDir -> FileNames.createDir(File(pages.currentPath, text))
        Alert.NewFile -> FileNames.createFile(File(pages.currentPath, text))
        Alert.NewPlayList -> FileNames.createFile(File(playlist.folder(), text))
        Alert.Rename -> pages.selectedItem?.let { FileNames.rename(it.file, text) } ?: false
        // which indexes OpenAsVariant in the same order the dialog listed them.
        Alert.OpenAs -> pages.selectedItem?.let { pages.openItem(it, OpenAsVariant.values()[which].mime, true) } ?: false
        Alert.Delete -> {
            val items = when {
                // In image document mode with nothing selected, the current folder is deleted.
                // Otherwise, in cover mode with nothing selected, the current playlist file is.
                pages.docMode == Pages.DocMode.Image && isNoFolder() -> listOf(MediaItem(pages.currentFolder))
                isCoverMode() && isNoFolder() -> listOf(MediaItem(File(playlist.folder(), playlist.current().name)))
                else -> pages.selectedItems
            }
            clipboard.delete(items)
            // When the deleted items lie in the playlist folder, the current playlist's name is
            // reset to its selected value and that playlist is selected again.
            if (items.isNotEmpty() && items.first().parentDir == playlist.folder()) {
                playlist.current().name = playlist.current().selected
                playlist.select(playlist.current().name)
            }
            true
        }
        Alert.DeletePlaylist -> {
            playlist.delete()
            true
        }
        Alert.ReplacePlaylist, Alert.AddToPlaylist -> {
            // getOrNull turns an out-of-range pick into false, which the listener reports as a
            // failure.
            playlist.names().getOrNull(which)?.let {
                clipboard.addToPlaylist(it, pages.selectedItems, null, alert == Alert.ReplacePlaylist)
                true
            } ?: false
        }
        Alert.Playlists -> {
            if (which == -1) {
                // create new playlist
                showAlert(if (PathTokens.isPro() || playlist.names().size < 6) Alert.NewPlayList else Alert.Buy)
            } else {
                playlist.names().getOrNull(which)?.let {
                    playlist.select(it)
                }
            }
            true
        }
        Alert.LyricsEdit -> {
            lyricsFile?.let {
                // Creates a missing parent directory, and creates the file only if the parent then
                // exists as a directory. The file is opened either way.
                if (!it.parentFile.exists()) FileNames.createDir(it.parentFile)
                if (it.parentFile.exists() && it.parentFile.isDirectory) FileNames.createFile(it)
                openFile(it)
                true
            } ?: false
        }
        else -> true
    }

    /**
     * Uses each Alert's ordinal as a dialog id for removeDialog. Each failure is logged and
     * ignored, so the loop still reaches every alert.
     */
    fun dismissAlerts() {
        Alert.values().forEach {
            try {
                activity.removeDialog(it.ordinal)
            } catch (ex: Exception) {
                println("wtf $ex")
                Log.e("CommonUtils", "tryIgnore $ex")
            }
        }
    }
}
