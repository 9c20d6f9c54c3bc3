package com.obsanix.hikiplayer.ui

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.PlayerIntents
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.Track
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.view.ViewUtils
import java.io.File

/**
 * The main screen: a pager with the file browser (page 0) and the playlist with its album covers
 * (page 1), where an open text document shows over the covers; the toolbar of [Menus] and the
 * [PlayerControls].
 */
class MainView(private val activity: MainActivity) {
    private val model = AppContainer.model
    private val player = AppContainer.player
    private val playlist = AppContainer.playlist
    private val behavior = AppContainer.behavior
    private val columns = 3

    private val pager = activity.findViewById<ViewPager>(R.id.pager)
    private val documentView = activity.findViewById<View>(R.id.scrollDocument)
    private val documentText = activity.findViewById<TextView>(R.id.textDocument)
    private val fileListView = RecyclerView(activity)
    private val playlistView = RecyclerView(activity)
    private val fileList = FileListAdapter(activity, 1, true, { _, position -> onFileClick(position) }, { view, position -> onLongClick(view, position, true) })
    private val playlistList = FileListAdapter(activity, columns, false, { _, position -> onPlaylistClick(position) }, { view, position -> onLongClick(view, position, false) })

    val menus = Menus(activity, this)
    private val controls = PlayerControls(activity.findViewById(R.id.mainViewButtons), { PlayerIntents.openEqualizer(activity) },
            { menus.showDialog(Menus.Action.Sleep) }, { toggleLyrics() })

    // A file opened by an ACTION_VIEW intent, opened on the next refresh
    var folder = AppConfig.emptyFile
    var file = AppConfig.emptyFile
    var type = ""

    // The browser's folder (or cue sheet); AppConfig.emptyFile is the root
    var currentDir = File(behavior.currentPath.value).takeIf { it.path.isNotEmpty() && it.exists() } ?: AppConfig.emptyFile
        private set
    // The album chosen in the playlist page; AppConfig.emptyFile follows the current track
    private var album = AppConfig.emptyFile

    // Both lists at once needs a layout without the pager, and this program has none
    val isPlaylistContext = false

    var isFolder: Boolean
        get() = pager.currentItem == 0
        set(value) {
            pager.currentItem = if (value) 0 else 1
        }

    // A text document (PlaylistController.openFolder) is shown
    val isFileCurrentPath get() = model.folder != AppConfig.emptyFile

    // An image is shown in the playlist page
    val isDirectoryCurrentPath get() = FileTypes.isImageFile(playlistList.currentFolder)

    init {
        fileListView.layoutManager = LinearLayoutManager(activity)
        fileListView.adapter = fileList
        playlistView.layoutManager = GridLayoutManager(activity, columns).apply {
            // Covers share a row, except the current one; tracks take a whole row.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = playlistList.getItem(position).let { if (it is File && it != playlistList.currentFolder) 1 else columns }
            }
        }
        playlistView.adapter = playlistList
        pager.adapter = object : PagerAdapter() {
            private val pages = listOf(fileListView, playlistView)
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updatePage()
        })
    }

    // The lyrics file of the current track: Edit is offered while it is the open document
    fun getLyricsFile(): File = player.currentTrack.resolveFile(behavior.lyricsPath.value, false) ?: AppConfig.emptyFile

    // the intent's folder property owns the JVM name getFolder
    @JvmName("getAlbumFolder")
    fun getFolder() = album

    fun fileList() = fileList

    fun playlistList() = playlistList

    fun performAction(action: Menus.Action) {
        // Buy is only a dialog
        if (action == Menus.Action.Buy) menus.showDialog(action) else menus.performAction(action)
    }

    fun clearSelection() {
        fileList.clearSelection()
        playlistList.clearSelection()
        refresh()
    }

    fun goUp() {
        if (currentDir != AppConfig.emptyFile) {
            val parent = currentDir.parentFile
            // Storage roots, the playlists folder and favourites lead back to the root
            val isTop = parent == null || fileList.isMainFolder(currentDir) || fileList.isPlaylistFolder(currentDir) || behavior.isFavorite(currentDir)
            currentDir = if (isTop) AppConfig.emptyFile else parent
            refresh()
        }
    }

    /**
     * Back clears the selection, closes the open document or image, returns to the browser page,
     * then goes up one folder; true only at the root, where back leaves.
     */
    fun canHandleBack(): Boolean {
        when {
            fileList.selectedCount > 0 || playlistList.selectedCount > 0 -> clearSelection()
            isFileCurrentPath -> model.openFolder(AppConfig.emptyFile)
            isDirectoryCurrentPath -> {
                playlistList.navigateTo(album)
                refresh()
            }
            !isFolder -> isFolder = true
            currentDir != AppConfig.emptyFile -> goUp()
            else -> return true
        }
        return false
    }

    /**
     * A folder opens in the browser, audio and video play with their folder, images show in the
     * playlist page, text shows as the document; anything else, or everything when external is
     * set, goes to another app.
     */
    fun openFile(file: File, mime: String, external: Boolean): Boolean {
        when {
            external -> return PlayerIntents.openFileWithMime(activity, file, mime)
            file.isDirectory -> {
                currentDir = file
                isFolder = true
            }
            FileTypes.isAudioMime(mime) || FileTypes.isVideoMime(mime) ->
                model.playFiles(playlist.currentPlaylistFile, false, listOfNotNull(file.parentFile), Track(file))
            FileTypes.isImageMime(mime) -> {
                // an open document would stay over the image
                if (isFileCurrentPath) model.openFolder(AppConfig.emptyFile)
                playlistList.navigateTo(file)
                isFolder = false
            }
            FileTypes.isTextMime(mime) -> {
                model.openFolder(file)
                isFolder = false
            }
            else -> return PlayerIntents.openFileWithMime(activity, file, mime)
        }
        return true
    }

    fun saveState() {
        behavior.currentPath.value = currentDir.path
        controls.setUpdating(false)
    }

    fun refresh() {
        if (file != AppConfig.emptyFile) {
            val opened = file
            file = AppConfig.emptyFile
            currentDir = folder
            openFile(opened, type, false)
        }
        fileList.navigateTo(currentDir)
        playlistList.listWidth = activity.resources.displayMetrics.widthPixels
        playlistList.navigateTo(when {
            isDirectoryCurrentPath -> playlistList.currentFolder
            album != AppConfig.emptyFile -> album
            else -> player.currentTrack.parentDir
        })
        documentText.text = model.folderName
        controls.selectView(isFileCurrentPath)
        controls.setUpdating(true)
        updatePage()
    }

    private fun updatePage() {
        ViewUtils.setVisible(isFileCurrentPath && !isFolder, documentView)
        menus.setArrowProgress(if (isFolder && currentDir != AppConfig.emptyFile) 1f else 0f)
        menus.update()
    }

    private fun toggle(list: FileListAdapter, position: Int) {
        list.setSelected(position, !list.isSelected(position))
    }

    private fun onFileClick(position: Int) {
        val item = fileList.getItem(position)
        when {
            fileList.selectedCount > 0 -> toggle(fileList, position)
            // a track of the open cue sheet
            item is Track -> model.playFiles(playlist.currentPlaylistFile, false, listOf(currentDir), item)
            item !is File || item == AppConfig.emptyFile -> return
            item.isDirectory || FileTypes.isCueFile(item) -> currentDir = item
            fileList.isPlaylistFolder(currentDir) -> {
                model.playFiles(item, true, emptyList(), null)
                isFolder = false
            }
            else -> openFile(item, FileTypes.mimeType(item), false)
        }
        refresh()
    }

    private fun onPlaylistClick(position: Int) {
        val item = playlistList.getItem(position)
        when {
            playlistList.selectedCount > 0 -> toggle(playlistList, position)
            item is Track && FileTypes.isImageFile(item.file) -> playlistList.navigateTo(item.file)
            item is Track -> player.playTrack(item)
            isDirectoryCurrentPath -> playlistList.navigateTo(album)
            // the playing album's cover clears the choice
            item is File -> album = if (item == player.currentTrack.parentDir) AppConfig.emptyFile else item
        }
        refresh()
    }

    private fun onLongClick(view: View, position: Int, isFileList: Boolean): Boolean {
        menus.showContextMenu(view, position, isFileList)
        return true
    }

    private fun toggleLyrics() {
        val lyrics = getLyricsFile()
        when {
            isFileCurrentPath -> model.openFolder(AppConfig.emptyFile)
            lyrics == AppConfig.emptyFile -> FileTypes.showLoadError(activity)
            else -> {
                model.openFolder(lyrics)
                isFolder = false
            }
        }
    }

    override fun toString() = TextFormat.toStringWithFields(this, "currentDir=$currentDir", "album=$album", "isFolder=$isFolder", "file=$file")
}
