/*
 * Feeds a selectable list or grid with either a file browser or an album view, and picks a view
 * holder for each item from its type and the browsing flag. navigateTo rebuilds the item list for
 * a target file, refreshes the text and icon colors, and records which row is current. Binding
 * then reads those colors, currentFolder, and the player and playlist state. Files become text
 * rows when browsing and cover tiles otherwise, tracks become text rows, and a track wrapping an
 * image becomes a right-aligned image link row. Each holder sends clicks and long clicks to the
 * two callbacks with its adapter position.
 */
package com.obsanix.hikiplayer.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.support.v4.graphics.ColorUtils
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckedTextView
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.model.CueSheet
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.hikiplayer.model.Track
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.view.ViewUtils
import com.obsanix.tools.widget.SelectableAdapter
import com.obsanix.tools.widget.SelectableAdapter.BoundViewHolder
import java.io.File

class FileListAdapter(
    private val ctx: Context,
    private val columns: Int,
    private val browsing: Boolean,
    private val itemClickAction: (View, Int) -> Unit,
    private val itemLongClickAction: (View, Int) -> Boolean
) : SelectableAdapter<Any>() {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; the -1
     * returned for any other item has no holder.
     */
    private val typeFile = 1
    private val typeItem = 2
    private val typeCover = 3
    private val typeGroup = 4

    private val res = ctx.resources
    private val player = AppContainer.player
    private val playlist = AppContainer.playlist
    private val appearance = AppContainer.appearance
    private val behavior = AppContainer.behavior
    private val coverLoader = AppContainer.coverLoader

    private val emptyFolderText = res.getString(R.string.mainFolderEmpty)
    private val emptyPlaylistText = res.getString(R.string.mainPlaylistEmpty)
    private val playlistsTitle = res.getString(R.string.mainPlaylists)

    private val iconSize = ViewUtils.dpToPx(res, appearance.iconSizePref.value)
    /**
     * Icons are drawn white at the configured size once; each navigateTo call recolors their
     * ripple to the current display icon color.
     */
    private val cursorIcon = BitmapDrawable(res, Icon.Cursor.getBitmap(Color.WHITE, iconSize))
    private val cursorNextIcon =
        BitmapDrawable(res, Icon.CursorNext.getBitmap(Color.WHITE, iconSize))
    private val folderIcon = BitmapDrawable(res, Icon.Folder.getBitmap(Color.WHITE, iconSize))
    private val fileIcon = BitmapDrawable(res, Icon.File.getBitmap(Color.WHITE, iconSize))
    private val audioIcon = BitmapDrawable(res, Icon.Audio.getBitmap(Color.WHITE, iconSize))
    private val videoIcon = BitmapDrawable(res, Icon.Video.getBitmap(Color.WHITE, iconSize))
    private val imageIcon = BitmapDrawable(res, Icon.Image.getBitmap(Color.WHITE, iconSize))
    private val sdCardIcon = BitmapDrawable(res, Icon.SdCard.getBitmap(Color.WHITE, iconSize))
    private val favoriteIcon =
        BitmapDrawable(res, Icon.Favorite.getBitmap(Color.WHITE, iconSize))
    private val playlistsIcon =
        BitmapDrawable(res, Icon.Playlists.getBitmap(Color.WHITE, iconSize))

    /**
     * Storage roots as path strings: the root listing keeps only those that exist as directories,
     * and isMainFolder compares absolute paths against them.
     */
    private val mainFolders = AppConfig.getExternalStorageRoots(ctx)

    /**
     * The folder being shown, with AppConfig.emptyFile standing for the root listing; only
     * navigateTo changes it.
     */
    var currentFolder = AppConfig.emptyFile
        private set
    /**
     * Position of the first item isCurrent accepts after the last navigateTo, or -1 if there is
     * none.
     */
    var selectedIndex = -1
        private set
    /**
     * Width used to size cover tiles; it is set from outside, and while it stays 0 covers are
     * bound with a height of 0.
     */
    var listWidth = 0
    private var checkedColor = appearance.iconColorPref.value
    private var uncheckedColor = appearance.textColorPref.value

    init {
        setHasStableIds(true)
    }

    /**
     * Order matters: a File is a text row only when browsing, and an image Track is tested before
     * the general Track case. In album view, for example, a folder File yields typeCover and a
     * Track for a cover image yields typeGroup.
     */
    override fun getItemViewType(position: Int) = when {
        getItem(position).let { it is File && browsing } -> typeFile
        getItem(position).let { it is File } -> typeCover
        getItem(position).let { it is Track && FileTypes.isImageFile(it.file) } -> typeGroup
        getItem(position).let { it is Track } -> typeItem
        else -> -1
    }

    /**
     * Ids come from item hash codes so that stable ids hold across list rebuilds; any other item
     * type gets -1.
     */
    override fun getItemId(position: Int) = getItem(position).let { if (it is Track || it is File) it.hashCode().toLong() else -1L }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoundViewHolder<out Any>? = when (viewType) {
        typeCover -> CoverViewHolder(CoverImageView(ctx))
        typeFile -> FileViewHolder(CheckedTextView(ctx))
        typeItem -> MediaViewHolder(CheckedTextView(ctx))
        typeGroup -> UpViewHolder(CheckedTextView(ctx))
        else -> null
    }

    /**
     * Colors are refreshed first so that rows bound after this call use the current appearance.
     */
    fun navigateTo(file: File) {
        ViewUtils.setRippleColor(
            appearance.displayIconColor,
            cursorIcon, cursorNextIcon, folderIcon, fileIcon, audioIcon,
            videoIcon, imageIcon, playlistsIcon, sdCardIcon, favoriteIcon
        )
        uncheckedColor = appearance.displayTextColor
        checkedColor = appearance.displayIconColor
        if (browsing) {
            currentFolder = file
            val files = when {
                // Root: playlists folder and storage roots that exist, then favorites
                file == AppConfig.emptyFile ->
                    listOf(playlist.playlistsDir).mapNotNull {
                        if (it.exists() && it.isDirectory) it else null
                    } + mainFolders.mapNotNull {
                        val dir = File(it)
                        if (dir.exists() && dir.isDirectory) dir else null
                    } + behavior.favorites
                // Hidden files are kept only when the showHiddenFiles setting is on; a directory
                // that cannot be listed gives null and falls back to an empty list.
                file.isDirectory -> file.listFiles()
                    ?.asSequence()
                    ?.filter { behavior.showHiddenFiles.value || !it.isHidden }
                    ?.sortedWith(AppConfig.fileOrderComparator)
                    ?.toList()
                    ?: emptyList()
                else -> CueSheet(file).tracks.let {
                    if (it.isEmpty()) FileTypes.showLoadError(ctx)
                    it
                }
            }
            // An empty listing is replaced by a single emptyFile placeholder, which FileViewHolder
            // shows as the disabled empty-folder text.
            items = if (files.any()) files else listOf(AppConfig.emptyFile)
        } else if (FileTypes.isImageFile(file)) {
            currentFolder = file
            items = file.parentFile?.let { FileTypes.listImageFiles(it) } ?: emptyList()
        } else {
            // Every album folder is listed, but only the one equal to file is expanded. After that
            // folder come a Track for its first image, when it holds more than one image, and then
            // its tracks.
            currentFolder = player.currentTrack.parentDir ?: AppConfig.emptyFile
            val folders = mutableListOf<Any>()
            for (dir in playlist.albumDirs) {
                folders += dir
                if (dir == file) {
                    val images = FileTypes.listImageFiles(dir)
                    if (images.size > 1) folders += Track(images.first())
                    folders.addAll(playlist.getTracksInAlbum(dir))
                }
            }
            items = folders
        }
        selectedIndex = items.indexOfFirst { isCurrent(it) }
    }

    // Current track, current playlist file, or a folder containing the current track
    private fun isCurrent(item: Any) =
        item is Track && !item.isDefaultFile && item == player.currentTrack ||
                browsing && item is File && item == playlist.currentPlaylistFile ||
                browsing && item is File && item != AppConfig.emptyFile && item == player.currentTrack.file ||
                browsing && item is File && item != AppConfig.emptyFile && player.currentTrack.file.startsWith(item)

    fun isPlaylistFolder(dir: File) = dir == playlist.playlistsDir

    /**
     * Matches by absolute path string, so a File that names the same place through a different
     * path does not match.
     */
    fun isMainFolder(dir: File) = mainFolders.contains(dir.absolutePath)

    abstract inner class ItemViewHolder<T : Any>(view: CheckedTextView) :
        BoundViewHolder<T>(view) {
        // Horizontal padding, applied only on a side that has no compound drawable.
        private val padding = ViewUtils.dpToPx(res, 8)
        protected val textView = view

        init {
            textView.run {
                setSingleLine()
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, appearance.textSizePref.value.toFloat())
                minHeight = appearance.getIconSizePixels(res)
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                ellipsize = TextUtils.TruncateAt.END
                typeface = appearance.typeface
                ViewUtils.setBackgroundCompat(this, AppConfig.createButtonBackground(false))
                // The listeners read adapterPosition at click time, so they report the row's
                // position as it is then, even after items have shifted.
                setOnClickListener { itemClickAction(this@ItemViewHolder.itemView, adapterPosition) }
                setOnLongClickListener {
                    itemLongClickAction(
                        this@ItemViewHolder.itemView,
                        adapterPosition
                    )
                }
            }
        }

        // Checked state comes from the adapter's selection, not from isCurrent; the current and
        // next markers arrive as checkedIcon instead. Invalid rows are disabled and centered. The
        // icon goes on the left and checkedIcon on the right.
        protected fun bindState(
            position: Int,
            isInvalid: Boolean,
            icon: Drawable?,
            checkedIcon: Drawable?
        ) {
            textView.run {
                isChecked = this@FileListAdapter.isSelected(position)
                isEnabled = !isInvalid
                gravity = if (isInvalid) Gravity.CENTER else Gravity.CENTER_VERTICAL
                // Checked rows take the icon color for their text and the others the text color,
                // both set by navigateTo.
                setTextColor(if (isChecked) checkedColor else uncheckedColor)
                ViewUtils.setRippleColor(checkedColor, background)
                setCompoundDrawablesWithIntrinsicBounds(icon, null, checkedIcon, null)
                setPadding(
                    if (icon == null) padding else 0,
                    0,
                    if (checkedIcon == null) padding else 0,
                    0
                )
            }
        }
    }

    inner class FileViewHolder(view: CheckedTextView) : ItemViewHolder<File>(view) {
        override fun bindItem(item: File) {
            val checked = isCurrent(item)
            val invalid = item == AppConfig.emptyFile
            val root = currentFolder == AppConfig.emptyFile
            // Root entries get their special icon only while the root is shown. Otherwise the type
            // by file extension is checked before the directory test, and the placeholder gets no
            // icon.
            val icon = when {
                root && isMainFolder(item) -> sdCardIcon
                root && isPlaylistFolder(item) -> playlistsIcon
                root && behavior.isFavorite(item) -> favoriteIcon
                FileTypes.isAudioFile(item) -> audioIcon
                FileTypes.isVideoFile(item) -> videoIcon
                FileTypes.isImageFile(item) -> imageIcon
                item.isDirectory -> folderIcon
                !invalid -> fileIcon
                else -> null
            }
            val checkedIcon = if (checked) cursorIcon else null
            // At the root, "/" and the external storage directory get fixed labels instead of
            // their names.
            textView.text = when {
                invalid -> emptyFolderText
                root && item.absolutePath == "/" -> "File System"
                root && item == Environment.getExternalStorageDirectory() -> "SD Card"
                root && isPlaylistFolder(item) -> playlistsTitle
                else -> item.name
            }
            bindState(adapterPosition, invalid, icon, checkedIcon)
        }
    }

    inner class MediaViewHolder(view: CheckedTextView) : ItemViewHolder<Track>(view) {
        override fun bindItem(item: Track) {
            val checked = isCurrent(item)
            // A row that is both current and next shows only the current cursor, because checked
            // is tested first.
            val next = item == playlist.nextTrack
            val invalid = item.isDefaultFile
            val showTags = behavior.playlistTags.value || item.isCue
            val icon = if (browsing) audioIcon else null
            val checkedIcon = when {
                checked -> cursorIcon
                next -> cursorNextIcon
                else -> null
            }
            // Cue tracks show their title whenever it is not empty; other tracks show it only with
            // the playlistTags setting on, and otherwise the file name without its extension.
            textView.text = when {
                invalid -> emptyPlaylistText
                item.isCue && item.title.any() -> item.title
                item.title.any() && showTags -> item.title
                else -> CommonUtils.stripExtension(item.file.name)
            }
            bindState(adapterPosition, invalid, icon, checkedIcon)
        }
    }

    inner class UpViewHolder(view: CheckedTextView) : ItemViewHolder<Track>(view) {
        override fun bindItem(item: Track) {
            // The link row has no text and puts the image icon at its right edge; it is never
            // disabled.
            textView.run {
                text = ""
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
            bindState(adapterPosition, false, null, imageIcon)
        }
    }

    inner class CoverViewHolder(private val view: View) : BoundViewHolder<File>(view) {
        private val coverView = view as CoverImageView

        init {
            coverView.run {
                setOnClickListener { this@FileListAdapter.itemClickAction(itemView, adapterPosition) }
                setOnLongClickListener { this@FileListAdapter.itemLongClickAction(itemView, adapterPosition) }
            }
        }

        override fun bindItem(item: File) {
            // In album view the tile equal to currentFolder is drawn at full list width.
            val current = currentFolder == item
            // The current folder's cover spans one column. Others divide listWidth by the column
            // count, e.g. listWidth 1080 with 3 columns gives a height of 360.
            val columns = if (current) 1 else columns
            val height = listWidth / columns
            view.minimumHeight = height
            coverView.run {
                id = adapterPosition
                size = height
                // The tint alpha cycles with position through 48, 56, 64 and 72; for example,
                // position 5 gives 5 % 4 = 1, then 1 * 8 + 48 = 56.
                color = ColorUtils.setAlphaComponent(
                        appearance.displayIconColor,
                        (adapterPosition % 4) * 8 + 48
                    )
                // A folder takes its cover from the current track when it is the current folder,
                // and otherwise from the album's first track, which is null for an empty album.
                // Image files are passed to the loader directly.
                coverLoader.loadCover(this,
                    if (!FileTypes.isImageFile(item)) {
                        if (current) player.currentTrack else playlist.getTracksInAlbum(item).firstOrNull()
                    } else item
                )
            }
        }
    }
}
