/*
 * Builds and drives the main screen's toolbar (title texts, icon, progress wheel and action menu),
 * plus a popup menu for list rows and the alert dialogs that actions open. Each action is an
 * Action entry whose string resource id is also its menu item id; selectActionById maps a click
 * back to the entry and hands it to performAction. performAction either acts at once on the file
 * list or playlist list selection, or calls showDialog, which records the action in
 * lastAlertAction so dialogListener can later pass the button or item and the typed text to
 * executeDialogAction. update recomputes the texts, colours and item visibility from
 * isActionEnabled and the location and selection properties. showContextMenu must set
 * selectedIndex and isFileList before the popup is built, because the popup filter and the
 * row-based properties read them.
 */
package com.obsanix.hikiplayer.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.MenuItemCompat
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.PlayerIntents
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.hikiplayer.model.Track
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.view.AppUtils
import com.obsanix.tools.view.ViewUtils
import com.obsanix.tools.widget.ProgressWheel

import java.io.File
import java.text.DateFormat
import java.text.DecimalFormat

/**
 * The field initializers below look up the toolbar and its children through activity, so its
 * layout must already be set; a missing toolbar id makes the cast to Toolbar throw during
 * construction.
 */
class Menus(private val activity: MainActivity, private val ui: MainView) {
    private val host: MainActivity = activity
    private val res = host.resources

    private val fileOperations = AppContainer.model
    private val player = AppContainer.player
    private val playlist = AppContainer.playlist
    private val behavior = AppContainer.behavior
    private val appearance = AppContainer.appearance

    /**
     * Shown as the title icon when nothing is selected, unless the playlist context is at its
     * root; setArrowProgress moves it.
     */
    private val arrowDrawable = DrawerArrowDrawable(activity)
    /**
     * Pixel size of the menu icons and the check icon, converted from AppConfig.defaultSize in dp.
     */
    private val iconSize = ViewUtils.dpToPx(res, AppConfig.defaultSize)

    /**
     * Last action picked from the toolbar or popup; showDialog uses it as the Buy dialog's title.
     */
    private var lastAction: Action? = null
    /**
     * Action whose dialog was last opened; dialogListener dispatches on it when a button or item
     * is chosen.
     */
    private var lastAlertAction: Action? = null
    /**
     * Lyrics file resolved by Edit, kept so the Edit confirmation dialog can create and open it
     * later.
     */
    private var editFile: File? = null
    /**
     * Which list the last popup was opened on: true for the file list, false for the playlist
     * list.
     */
    private var isFileList = false
    /**
     * Dialog last created by showDialog; selectActionById and updateInfoTask check whether it is
     * still showing.
     */
    private var dialog: AlertDialog? = null

    /**
     * Every Action is added to the toolbar menu once here; afterwards update only changes each
     * item's visibility and tint.
     */
    private val toolbar = (activity.findViewById(R.id.toolbar) as Toolbar).apply {
        addMenuItems(menu, Action.values().toList())
        setOnMenuItemClickListener { selectActionById(it.itemId) }
    }

    /**
     * Replaces the arrow icon while anything is selected; update recolours it through
     * setRippleColor.
     */
    private val checkIcon = BitmapDrawable(res, Icon.Check.getBitmap(Color.WHITE, iconSize)).apply {
        setBounds(0, 0, iconSize, iconSize)
    }

    private val titleText = toolbar.findViewById(R.id.toolbarTextTitle) as TextView
    private val playlistText = toolbar.findViewById(R.id.toolbarTextPlaylist) as TextView
    private val iconImage = toolbar.findViewById(R.id.toolbarImageIcon) as ImageView

    /**
     * Outside the playlist context with folder mode off, a click turns folder mode on; otherwise
     * it goes up one level.
     */
    private val viewTitle = toolbar.findViewById<View>(R.id.toolbarViewTitle).apply {
        ViewUtils.setBackgroundCompat(this, AppConfig.createButtonBackground(true))
        setOnClickListener { if (!ui.isPlaylistContext && !ui.isFolder) ui.isFolder = true else ui.goUp() }
    }

    private val progressWheel = (toolbar.findViewById(R.id.toolbarProgress) as ProgressWheel).apply { AppConfig.styleProgressWheel(this) }
    private val dateFormat = DateFormat.getDateTimeInstance()
    /**
     * Formats stats.totalSize in the properties text.
     */
    private val durationFormat = DecimalFormat()

    /**
     * This view and dialogLayout below are reused by every dialog, so showDialog detaches them
     * from their previous parent before setView.
     */
    private val viewInfoAlert = LayoutInflater.from(host).inflate(R.layout.scroll_text, null)
    private val infoText = viewInfoAlert.findViewById(R.id.textScroll) as TextView
    private val nameInput = EditText(host).apply { setSingleLine() }

    private val dialogLayout = FrameLayout(host).apply {
        val padding = ViewUtils.dpToPx(res, 8)
        setPadding(padding, 0, padding, 0)
        addView(nameInput)
    }

    // Refreshes the properties text while the dialog stays open
    private val updateInfoTask = object : Runnable {
        // Reschedules itself every 500 ms while dialog is showing, rereading the stats each time
        // so later changes appear; the loop ends the first time it finds no dialog showing.
        override fun run() {
            if (dialog?.isShowing == true) {
                infoText.text = res.getString(
                        R.string.dialogProperties,
                        fileOperations.stats.name,
                        durationFormat.format(fileOperations.stats.totalSize),
                        fileOperations.stats.fileCount,
                        fileOperations.stats.dirCount
                )
                toolbar.postDelayed(this, 500)
            }
        }
    }

    /**
     * Serves every button and list item of every dialog. For setItems lists, which is the item
     * index (0 and up); for buttons it is the button constant.
     */
    private val dialogListener = DialogInterface.OnClickListener { di, which: Int ->
        val action = lastAlertAction
        when {
            // BUTTON_NEGATIVE is -2, so no list item index can match it.
            which == AlertDialog.BUTTON_NEGATIVE -> di.dismiss()
            // No recorded action, or a handler returning false, shows the load error; success
            // clears the selection.
            action == null || !executeDialogAction(action, nameInput.text?.toString() ?: "", which) -> FileTypes.showLoadError(host)
            else -> ui.clearSelection()
        }
        // Set after any answer, Cancel included, and also for dialogs that started no scan.
        fileOperations.stats.isCancelled = true
        dismissDialogs()
    }

    // Position the context menu was opened for
    private var selectedIndex = -1

    override fun toString(): String = TextFormat.toStringWithFields(
            this,
            "lastAction=$lastAction",
            "lastAlertAction=$lastAlertAction",
            "docFile=${getDocFile()}",
            "quickPlsItem=${ui.playlistList().getItem(selectedIndex)}"
    )

    // Dialog ids are the action ordinals
    fun dismissDialogs() {
        // Managed dialog ids are Action ordinals; a failure on one id is logged and the loop goes
        // on to the rest.
        Action.values().forEach { action ->
            try {
                activity.removeDialog(action.ordinal)
            } catch (e: Exception) {
                println("wtf $e")
                Log.e("CommonUtils", "tryIgnore $e")
            }
        }
    }

    /**
     * These properties are recomputed on every read from ui, the two lists and AppContainer
     * objects; nothing is cached. AppConfig.emptyFile as currentDir marks the root.
     */
    private val isFileCurrent: Boolean get() = !isAtRoot && ui.currentDir.isFile
    private val isAtRoot: Boolean get() = ui.currentDir == AppConfig.emptyFile
    /**
     * True only when currentDir is none of: a file, the root, the playlists directory.
     */
    private val isDirectoryCurrent: Boolean get() = !isFileCurrent && !isAtRoot && !isPlaylistsDir
    private val isPlaylistsDir: Boolean get() = ui.currentDir == playlist.playlistsDir
    private val isLyricsOpen: Boolean get() = fileOperations.folder != AppConfig.emptyFile && fileOperations.folder == ui.getLyricsFile()
    private val hasNoSelection: Boolean get() = !hasFileSelection && !hasPlaylistSelection
    /**
     * A cue track or an audio file counts as playable; false when the context row is not a Track.
     */
    private val isPlaylistItemPlayable: Boolean get() = indexedItem?.let { it.isCue || FileTypes.isAudioFile(it.file) } ?: false
    private val hasPlaylistSelection: Boolean get() = ui.playlistList().selectedCount > 0
    private val isSinglePlaylistSelected: Boolean get() = ui.playlistList().selectedCount == 1
    /**
     * True unless folder mode is on outside the playlist context.
     */
    private val isNotRootOrPlaylist: Boolean get() = !ui.isFolder || ui.isPlaylistContext
    private val isIndexedFavorite: Boolean get() = indexedFile?.let { behavior.isFavorite(it) } ?: false
    private val hasFileSelection: Boolean get() = ui.fileList().selectedCount > 0
    private val isSingleFileSelected: Boolean get() = ui.fileList().selectedCount == 1
    private val hasCurrentFileSelection: Boolean get() = selectedFile?.isFile ?: false
    private val hasCurrentDirSelection: Boolean get() = selectedFile?.isDirectory ?: false
    private val isSelectedFilePlayable: Boolean get() = selectedFile?.let { FileTypes.isMediaFile(it) } ?: false
    /**
     * all() on an empty selection is true, so these two hold with nothing selected; every caller
     * pairs them with hasFileSelection.
     */
    private val allFavorites: Boolean get() = ui.fileList().selectedItems.all { it is File && behavior.isFavorite(it) }
    private val allDirectories: Boolean get() = ui.fileList().selectedItems.all { it is File && it.isDirectory }
    private val isBrowserVisible: Boolean get() = ui.isFolder || ui.isPlaylistContext
    /**
     * Takes the first selected entry only; single-file actions also require isSingleFileSelected.
     */
    private val selectedFile: File? get() = ui.fileList().firstSelectedItem as? File
    private val selectedFiles: List<File> get() = ui.fileList().selectedItems.filterIsInstance<File>()
    /**
     * The indexed* properties read the row at selectedIndex from the last popup, not the
     * selection, and give null when that row holds another type.
     */
    private val indexedFile: File? get() = ui.fileList().getItem(selectedIndex) as? File
    private val selectedItem: Track? get() = ui.playlistList().firstSelectedItem as? Track
    private val selectedItems: List<Track> get() = ui.playlistList().selectedItems.filterIsInstance<Track>()
    private val indexedItem: Track? get() = ui.playlistList().getItem(selectedIndex) as? Track
    private val indexedPlaylistFile: File? get() = ui.playlistList().getItem(selectedIndex) as? File

    /**
     * action.id serves as both item id and title resource. Only actions with an icon are shown as
     * always visible; the others go to the overflow menu.
     */
    private fun addMenuItems(menu: Menu, list: List<Action>) {
        list.forEach { action ->
            val item = menu.add(0, action.id, 0, action.id)
            action.icon?.also {
                item.setIcon(BitmapDrawable(res, it.getBitmap(Color.WHITE, iconSize)))
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    // Maps an item of the sleep dialog to minutes; item 0 turns the timer off
    private fun sleepIndexToMinutes(index: Int) = when (index) {
        in 1..6 -> index * 5
        // Items 1 to 6 give 5 to 30 in steps of 5 (3 gives 15); 7 to 10 give 45, 60, 90 and 120;
        // any other index, a negative button value included, gives 0.
        7 -> 45
        8 -> 60
        9 -> 90
        10 -> 120
        else -> 0
    }

    /**
     * File the title names and a no-selection Delete removes: fileOperations.folder in file path
     * mode, the playlist list's current folder in directory path mode, else the root marker.
     */
    private fun getDocFile(): File = when {
        ui.isFileCurrentPath -> fileOperations.folder
        ui.isDirectoryCurrentPath -> ui.playlistList().currentFolder
        else -> AppConfig.emptyFile
    }

    /**
     * Returns false for an id that matches no Action, so the menu can go on handling it; true once
     * an action has run.
     */
    private fun selectActionById(id: Int): Boolean {
        // Linear search by string resource id, so each Action needs its own id.
        val action = Action.values().firstOrNull { it.id == id }
        return when {
            action == null -> false
            else -> {
                lastAction = action
                performAction(action)
                // Runs after performAction because the actions read the current selection;
                // clearing it first would leave them with nothing selected. A dialog reads it
                // again when answered and clears it on success; Select and Select all make it.
                if (dialog?.isShowing == true || action == Action.Select || action == Action.SelectAll) ui.refresh() else ui.clearSelection()
                true
            }
        }
    }

    /**
     * DrawerArrowDrawable takes 0 (three bars) to 1 (arrow).
     */
    fun setArrowProgress(progress: Float) {
        arrowDrawable.progress = progress
    }

    /**
     * Returns whatever the toolbar show or hide call returns, typed as Any.
     */
    fun toggleOverflowMenu(): Any = if (toolbar.isOverflowMenuShowing) toolbar.hideOverflowMenu() else toolbar.showOverflowMenu()

    /**
     * selectedIndex stays set after the popup closes, so the indexed* properties keep pointing at
     * this row until the next popup.
     */
    fun showContextMenu(view: View, selected: Int, isFileList: Boolean) {
        selectedIndex = selected
        this.isFileList = isFileList
        // When no action qualifies for this row, no popup is shown.
        val items = Action.values().filter { isPopupAction(it) }
        when {
            items.isNotEmpty() -> PopupMenu(host, view, Gravity.RIGHT).apply {
                addMenuItems(menu, items)
                setOnMenuItemClickListener { selectActionById(it.itemId) }
                show()
            }
        }
    }

    fun showDialog(action: Action) {
        // Recorded before the dialog exists so dialogListener dispatches to this action.
        lastAlertAction = action
        with(AlertDialog.Builder(host)) {
            // The Buy dialog takes the title of the action that led to it, for example NewPlaylist
            // when the playlist limit is reached.
            setTitle(if (action == Action.Buy) lastAction?.id ?: action.id else action.id)
            when (action) {
                // One selected file is named in the message; any other count, zero included
                // (deleting the doc file), uses the generic text.
                Action.Delete -> setMessage(res.getString(
                        R.string.dialogConfirmDelete,
                        selectedFiles.let {
                            when (it.size) {
                                1 -> it.first().name
                                else -> res.getString(R.string.dialogSelectedFiles)
                            }
                        }
                ))
                Action.Edit -> setMessage(res.getString(R.string.dialogConfirmCreate, editFile?.absolutePath ?: ""))
                Action.Buy -> setMessage(action.id)
                else -> {
                }
            }
            // Sleep, Replace and Add get no positive button because picking an item is the answer;
            // Properties gets no Cancel, leaving OK alone.
            if (action == Action.Buy) {
                setPositiveButton(R.string.prefPro, dialogListener)
            } else if (action != Action.Sleep && action != Action.Replace && action != Action.Add) {
                setPositiveButton(AppConfig.okText, dialogListener)
            }
            if (action != Action.Properties) {
                setNegativeButton(AppConfig.cancelText, dialogListener)
            }
            when (action) {
                // Eleven items: index 0 is Off and 1 to 10 go through sleepIndexToMinutes, so an
                // item's index is the which later passed to executeDialogAction.
                Action.Sleep -> setItems((0..10).map {
                    if (it == 0) {
                        res.getString(R.string.dialogOff)
                    } else {
                        res.getString(R.string.dialogMinutes, sleepIndexToMinutes(it))
                    }
                }.toTypedArray(), dialogListener)
                // Starts a scan of the selected files or describes the first selected track, then
                // lets updateInfoTask fill the text.
                Action.Properties -> {
                    ViewUtils.removeFromParent(viewInfoAlert)
                    setView(viewInfoAlert)
                    when {
                        hasFileSelection -> fileOperations.scanFiles(selectedFiles)
                        hasPlaylistSelection -> selectedItem?.also { fileOperations.describeTrack(it) }
                    }
                    // Posted rather than run, so the first run comes after show() below and finds
                    // the dialog showing.
                    toolbar.post(updateInfoTask)
                }
                Action.NewDir, Action.NewFile, Action.NewPlaylist, Action.Rename -> {
                    ViewUtils.removeFromParent(dialogLayout)
                    setView(dialogLayout)
                    when {
                        // Pre-fills the name and selects up to the first dot: "song.mp3" selects
                        // "song", "a.b.mp3" selects "a", a name without a dot is selected whole
                        // and ".nomedia" gets an empty selection.
                        action == Action.Rename -> (selectedFile?.name ?: "").let {
                            nameInput.setText(it)
                            it.indexOf(".").let { pos -> nameInput.setSelection(0, if (pos < 0) it.length else pos) }
                        }
                        else -> nameInput.setText("")
                    }
                }
                // Item positions follow playlist.playlists, which executeDialogAction indexes by
                // which; the list must keep its order until the answer.
                Action.Add, Action.Replace -> setItems(playlist.playlists.map { it.name }.toTypedArray(), dialogListener)
                Action.OpenAs -> setItems(OpenAsType.values().map { res.getString(it.title) }.toTypedArray(), dialogListener)
                else -> {
                }
            }
            dialog = create().apply {
                when (action) {
                    // Raises the soft keyboard for the dialogs that take typed text.
                    Action.NewDir, Action.NewFile, Action.NewPlaylist, Action.Rename -> window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                    else -> {
                    }
                }
                show()
            }
        }
    }

    /**
     * isFileList decides which list the context menu belongs to: the file list when true, the
     * playlist list when false. Select in performAction follows the same rule.
     */
    private fun isPopupAction(action: Action) = when {
        // Add and Replace are offered only on file rows.
        action == Action.Add || action == Action.Replace -> isFileList
        action == Action.Select -> isFileList || isPlaylistItemPlayable
        action == Action.PlayNext -> !isFileList && isPlaylistItemPlayable
        // On file rows, only favourites at the root; on playlist rows, only rows holding a File
        // rather than a Track.
        action == Action.Remove -> if (isFileList) isAtRoot && isIndexedFavorite else indexedPlaylistFile != null
        else -> false
    }

    /**
     * Decides toolbar visibility only; Find, Select, Buy and Sleep fall to false and never show in
     * the toolbar.
     */
    private fun isActionEnabled(action: Action) = when (action) {
        Action.Settings, Action.DownloadAlbumArt -> hasNoSelection
        Action.Rename -> isBrowserVisible && isDirectoryCurrent && isSingleFileSelected
        Action.OpenAs, Action.Send -> isBrowserVisible && isDirectoryCurrent && isSingleFileSelected && hasCurrentFileSelection
        Action.Favorite -> isBrowserVisible && isDirectoryCurrent && hasFileSelection && allDirectories
        Action.NewDir, Action.NewFile -> isBrowserVisible && isDirectoryCurrent && hasNoSelection
        Action.NewPlaylist -> isBrowserVisible && isPlaylistsDir && hasNoSelection
        Action.Copy, Action.Cut -> isBrowserVisible && isDirectoryCurrent && hasFileSelection
        Action.Paste -> isBrowserVisible && isDirectoryCurrent && hasNoSelection && fileOperations.hasFiles()
        // && binds before ||: either files are selected in a browsable directory or the playlists
        // directory, or nothing is selected while a directory path is open, in which case the
        // dialog deletes getDocFile().
        Action.Delete -> isBrowserVisible && hasFileSelection && (isDirectoryCurrent || isPlaylistsDir) || isNotRootOrPlaylist && hasNoSelection && ui.isDirectoryCurrentPath
        Action.Edit -> hasNoSelection && isLyricsOpen
        Action.Properties -> isBrowserVisible && !isFileCurrent && !isPlaylistsDir && hasFileSelection || isNotRootOrPlaylist && isSinglePlaylistSelected
        Action.SelectAll -> hasPlaylistSelection && !ui.playlistList().isAllSelected() || hasFileSelection && !ui.fileList().isAllSelected()
        Action.PlayNext -> !isNotRootOrPlaylist && isSinglePlaylistSelected
        // Needs a file selection, a location away from the root unless every selected entry is a
        // favourite, and a first selected entry that is a directory or a media file.
        Action.Replace, Action.Add -> isBrowserVisible && hasFileSelection && (!isAtRoot || allFavorites) && (hasCurrentDirSelection || isSelectedFilePlayable)
        Action.Remove -> isBrowserVisible && hasFileSelection && allFavorites || isNotRootOrPlaylist && hasPlaylistSelection
        else -> false
    }

    /**
     * Returns the handler's value; actions that open a dialog return at once, and their work is
     * done by executeDialogAction on the answer.
     */
    fun performAction(action: Action): Any? {
        val result: Any? = when (action) {
            Action.Settings -> PlayerIntents.openSettings(host)
            Action.Cut -> fileOperations.setFilesAndMove(selectedFiles, true)
            Action.Copy -> fileOperations.setFilesAndMove(selectedFiles, false)
            Action.Paste -> fileOperations.transferTo(ui.currentDir.absolutePath)
            Action.SelectAll -> if (hasPlaylistSelection) ui.playlistList().selectAll() else ui.fileList().selectAll()
            Action.Favorite -> behavior.addFavorites(selectedFiles)
            Action.Send -> selectedFile?.let { PlayerIntents.shareFile(host, it) }
            Action.PlayNext -> (when {
                hasPlaylistSelection -> selectedItem
                else -> indexedItem
            })?.let { playlist.nextTrack = it }
            Action.NewPlaylist -> when {
                // Without pro, having more than five playlists leads to the Buy dialog: with 5 a
                // sixth can still be made, with 6 the Buy dialog opens instead.
                !AppConfig.isPro && playlist.playlists.size > 5 -> Action.Buy
                else -> action
            }.let { showDialog(it) }
            // When the current playlist is not the default one, a dialog asks for the target
            // playlist; otherwise the files go straight into playlist.playlistFile.
            Action.Replace, Action.Add -> when {
                !playlist.isDefaultPlaylist() -> showDialog(action)
                else -> (when {
                    hasFileSelection -> selectedFiles
                    else -> listOfNotNull(indexedFile)
                }).let { fileOperations.playFiles(playlist.playlistFile, action == Action.Add, it, null) }.also {
                    ui.refresh()
                }
            }
            // Priority: playlist selection, then file selection, then the popup row of the list
            // named by isFileList.
            Action.Remove -> when {
                hasPlaylistSelection -> fileOperations.removeTracks(selectedItems)
                hasFileSelection -> behavior.removeFavorites(selectedFiles)
                isFileList -> indexedFile?.let { behavior.removeFavorites(listOf(it)) }
                else -> indexedPlaylistFile?.let { fileOperations.removeTracks(playlist.getTracksInAlbum(it)) }
            }
            Action.DownloadAlbumArt -> PlayerIntents.openAlbumArt(activity)
            Action.Select -> {
                // Both lists share FileListAdapter; the bounds check makes a stale selectedIndex
                // do nothing.
                val controller: FileListAdapter = if (isFileList) ui.fileList() else ui.playlistList()
                when {
                    selectedIndex < 0 || selectedIndex >= controller.itemCount -> {
                    }
                    else -> controller.setSelected(selectedIndex, true)
                }
            }
            Action.Edit -> {
                // null shows the load error, a missing file asks to create it, and an existing one
                // is opened.
                val file = player.currentTrack.resolveFile(behavior.lyricsPath.value, false)
                editFile = file
                when {
                    file == null -> FileTypes.showLoadError(host)
                    !file.exists() -> showDialog(Action.Edit)
                    else -> PlayerIntents.openLyrics(host, file)
                }
            }
            Action.Properties, Action.OpenAs, Action.Delete, Action.Rename, Action.NewDir, Action.NewFile -> showDialog(action)
            else -> Unit
        }
        // These five skip the refresh here; the others refresh at once, and selectActionById may
        // refresh again afterwards.
        if (!(action == Action.Properties || action == Action.Rename || action == Action.Delete || action == Action.Select || action == Action.SelectAll)) {
            ui.refresh()
        }
        return result
    }

    /**
     * Returns whether the action succeeded; dialogListener shows the load error on false. s is the
     * typed name and which the button constant or item index.
     */
    private fun executeDialogAction(action: Action, s: String, which: Int) = when (action) {
        // Counts as done when isMarketAvailable returns true.
        Action.Buy -> PlayerIntents.isMarketAvailable(host)
        Action.Sleep -> {
            // Item 4 gives 20 minutes, stored as 1,200,000 ms; item 0 stores 0.
            player.sleepDuration = sleepIndexToMinutes(which) * 60000L
            true
        }
        // Typed names are resolved against the current directory.
        Action.NewDir -> CommonUtils.createDirectories(File(ui.currentDir, s))
        Action.NewFile, Action.NewPlaylist -> CommonUtils.createFile(File(ui.currentDir, s))
        Action.Rename -> selectedFile?.let { CommonUtils.renameFile(it, s) } ?: false
        // which indexes OpenAsType.values(), the same order the items were listed in. Reordering
        // the enum keeps both in step. OK, with no item picked, is out of range and gives false.
        Action.OpenAs -> OpenAsType.values().getOrNull(which)?.let { type -> selectedFile?.let { ui.openFile(it, type.mime, true) } } ?: false
        Action.Delete -> {
            fileOperations.removeFiles(when {
                // With nothing selected in directory path mode, the open document itself is
                // removed.
                ui.isDirectoryCurrentPath && hasNoSelection -> listOf(getDocFile())
                else -> selectedFiles
            })
            true
        }
        // which indexes playlist.playlists in the order the items were listed; with nothing
        // selected, the popup row is used.
        Action.Replace, Action.Add -> playlist.playlists.getOrNull(which)?.let { playlistFile ->
            val files = if (hasNoSelection) listOfNotNull(indexedFile) else selectedFiles
            fileOperations.playFiles(playlistFile, action == Action.Add, files, null)
            true
        } ?: false
        // Missing parent directories are created first so createFile has a directory to write
        // into.
        Action.Edit -> editFile?.let {
            if (!it.parentFile.exists()) {
                CommonUtils.createDirectories(it.parentFile)
            }
            if (it.parentFile.exists() && it.parentFile.isDirectory) {
                CommonUtils.createFile(it)
            }
            PlayerIntents.openLyrics(host, it)
            true
        } ?: false
        else -> {
            true
        }
    }.also {
        // Every dialog action except Properties refreshes the view after it runs.
        if (action != Action.Properties) {
            ui.refresh()
        }
    }

    fun update() {
        val isUpdating = fileOperations.isUpdating
        // The larger of the two lists' selection counts; above zero it becomes the title and the
        // check icon replaces the arrow.
        val max = Math.max(ui.fileList().selectedCount, ui.playlistList().selectedCount)
        val pl = res.getString(R.string.mainPlaylist, playlist.currentPlaylistFile.name)
        // At the root folder the name falls back to the current track's parent directory.
        val folderName = if (ui.getFolder() == AppConfig.emptyFile) player.currentTrack.parentDir.name else ui.getFolder().name
        val textColor = appearance.displayTextColor
        val iconColor = appearance.displayIconColor
        ViewUtils.setRippleColor(iconColor, checkIcon, viewTitle.background)

        titleText.apply {
            text = when {
                // Order matters: the doc name wins, then the count (3 selected files show "3"),
                // then the location, then the playlist label.
                isNotRootOrPlaylist && ui.isFileCurrentPath || ui.isDirectoryCurrentPath -> getDocFile().name
                max > 0 -> "$max"
                ui.isFolder || ui.isDirectoryCurrentPath || ui.isFileCurrentPath -> when {
                    isPlaylistsDir -> res.getString(R.string.mainPlaylists)
                    !isAtRoot -> ui.currentDir.absolutePath
                    else -> AppUtils.getAppName(host)
                }
                else -> pl
            }
            setTextColor(textColor)
            // A TextView must be selected for a marquee ellipsize to scroll.
            isSelected = true
        }

        playlistText.apply {
            setTextColor(textColor)
            text = when {
                ui.isPlaylistContext && folderName.isNotEmpty() -> "$pl / $folderName"
                ui.isPlaylistContext -> pl
                else -> folderName
            }
            isSelected = true
        }

        // The check icon while anything is selected, no icon at the playlist context's root, the
        // arrow otherwise; the title stops taking clicks in that root case.
        iconImage.setImageDrawable(when {
            max > 0 -> checkIcon
            ui.isPlaylistContext && isAtRoot -> null
            else -> arrowDrawable
        })
        viewTitle.isEnabled = !ui.isPlaylistContext || !isAtRoot
        ViewUtils.setVisible(ui.isPlaylistContext || (isNotRootOrPlaylist && folderName.isNotEmpty()), playlistText)

        ViewUtils.setVisible(isUpdating, progressWheel)

        toolbar.apply {
            setContentInsetsAbsolute(0, 0)
            setBackgroundColor(appearance.displayBgColor)

            progressWheel.barColor = iconColor

            Action.values().forEach { action ->
                menu.findItem(action.id)?.apply {
                    // Every item is hidden while fileOperations is updating; otherwise
                    // isActionEnabled decides.
                    isVisible = !isUpdating && isActionEnabled(action)
                    icon?.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)
                }
            }
        }
        // Also tints child views this class did not add, such as the overflow button, so they
        // match the icon colour.
        ViewUtils.forEachChild(toolbar) {
            (it as? ImageView)?.also { image -> ViewUtils.tintImageViews(iconColor, image) }
            it.background?.also { background -> ViewUtils.tintDrawables(iconColor, background) }
        }
    }

    /**
     * id is the string resource used as title and menu item id; the ordinal is the managed dialog
     * id in dismissDialogs, so reordering entries changes those ids.
     */
    enum class Action(val id: Int, val icon: Icon?) {
        Replace(R.string.actionReplace, null),
        Add(R.string.actionAdd, null),
        PlayNext(R.string.actionPlayNext, null),
        Remove(R.string.actionRemove, null),
        Select(R.string.actionSelect, null),
        OpenAs(R.string.actionOpenAs, null),
        Paste(R.string.actionPaste, null),
        Cut(R.string.actionCut, null),
        Copy(R.string.actionCopy, null),
        Rename(R.string.actionRename, null),
        Delete(R.string.actionDelete, null),
        NewDir(R.string.actionNewDir, null),
        NewFile(R.string.actionNewFile, null),
        NewPlaylist(R.string.actionNewPlaylist, null),
        Edit(R.string.actionEdit, null),
        Properties(R.string.actionProperties, null),
        SelectAll(R.string.actionSelectAll, null),
        Find(R.string.actionFind, null),
        Send(R.string.actionSend, null),
        Favorite(R.string.actionFavorite, null),
        DownloadAlbumArt(R.string.actionDownloadAlbumart, null),
        Settings(R.string.actionSettings, null),
        Buy(R.string.dialogPro, null),
        Sleep(R.string.actionSleep, null)
    }

    /**
     * Entry order is the item order of the OpenAs dialog, which executeDialogAction indexes by
     * which.
     */
    enum class OpenAsType(val title: Int, val mime: String) {
        Text(R.string.actionOpenAsText, "text/*"),
        Image(R.string.actionOpenAsImage, "image/*"),
        Audio(R.string.actionOpenAsAudio, "audio/*"),
        Video(R.string.actionOpenAsVideo, "video/*"),
        Other(R.string.actionOpenAsOther, "application/*");
    }
}
