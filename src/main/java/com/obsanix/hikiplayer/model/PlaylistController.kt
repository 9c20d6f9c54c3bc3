/*
 * Wraps a playlist, a player and a cover loader behind one busy flag. Each public action goes
 * through runUpdate, which runs its work through runAsync, refreshes views before and after, and
 * stores the work's Boolean result in isEnabled. Files chosen with setFilesAndMove are copied or
 * moved later by transferTo. Folder and track statistics go into the shared stats object, and its
 * isCancelled flag can stop a recursive count.
 */
package com.obsanix.hikiplayer.model

import android.media.MediaMetadataRetriever
import android.util.Log
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.util.CoverLoader
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.util.TextFormat
import java.io.File

class PlaylistController(
    private val playlist: Playlist,
    private val player: Player,
    private val coverLoader: CoverLoader,
    private val coverSize: () -> Int,
) : UpdatableModel() {
    var folder = AppConfig.emptyFile
        private set
    var folderName = ""
        private set
    /**
     * Replaced by loadCover, which recycles the previous value first, so a reference to an older
     * cover must not be used afterwards.
     */
    var cover = coverLoader.defaultCover
    private var moveFiles = false
    private var files = listOf<File>()

    fun refreshViews() = refresh()

    fun openFolder(file: File) = runUpdate { setFolder(file) }

    fun removeFiles(files: List<File>) = runUpdate { deleteFiles(files) }

    fun removeTracks(tracks: List<Track>) = runUpdate { removeTracksFromPlaylist(tracks) }

    fun transferTo(path: String) = runUpdate { transferFiles(path, files) }
    fun scanFiles(files: List<File>) = runUpdate { collectStats(files) }
    fun describeTrack(track: Track) = runUpdate { fillTrackStats(track) }
    fun playFiles(
        file: File,
        append: Boolean,
        files: List<File>,
        trackToPlay: Track?,
    ) = runUpdate {
        loadFilesIntoPlaylist(file, append, files, trackToPlay)
    }

    /**
     * Only one update runs at a time: a call made while isUpdating is set is dropped, not queued.
     */
    fun runUpdate(action: () -> Boolean) {
        if (!isUpdating) {
            isUpdating = true
            refresh()
            runAsync(action) { result: Boolean ->
                isEnabled = result
                isUpdating = false
                refresh()
            }
        }
    }

    /**
     * Runs outside runUpdate, so an ongoing update does not block it; coverSize is read when the
     * work runs.
     */
    fun loadCover(finishAction: (Boolean) -> Unit) = runAsync({
        cover.recycle()
        cover = coverLoader.getCover(player.currentTrack, coverSize())
        true
    }, finishAction)

    fun setFilesAndMove(files: List<File>, move: Boolean) {
        this.files = files
        moveFiles = move
    }

    fun hasFiles() = files.isNotEmpty()

    private fun setFolder(folder: File): Boolean {
        this.folder = folder
        folderName = CommonUtils.readFileText(folder) ?: ""
        return true
    }

    private fun removeTracksFromPlaylist(tracks: List<Track>): Boolean {
        playlist.removeTracks(tracks)
        return true
    }

    private fun loadFilesIntoPlaylist(
        playlistFile: File,
        append: Boolean,
        files: List<File>,
        trackToPlay: Track?,
    ): Boolean {
        playlist.load(playlistFile, append, files, trackToPlay)
        // Playback starts only when the playlist is replaced, so appending files keeps the current
        // track playing.
        if (!append) player.playTrack(playlist.currentTrack)

        // fill empty tags
        val retriever = MediaMetadataRetriever()
        // Tags are read only for non-cue tracks missing at least one tag, and then all three are
        // overwritten, with absent keys becoming empty strings. A failure on one file is logged
        // and skipped, so the remaining tracks are still read.
        for (track in playlist.tracks) {
            if (!track.isCue && !track.hasTags()) {
            try {
                retriever.setDataSource(track.file.absolutePath)
                track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
                track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""
                track.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: ""

            } catch (e: Exception) {
                println("wtf $e")
                Log.e("CommonUtils", "tryIgnore $e")
            }
        }
        }
        retriever.release()
        return true
    }

    private fun deleteFiles(files: List<File>): Boolean {
        var result = true
        // Once a deletion fails, the && short-circuits, so later files are not deleted and the
        // result is false.
        for (file in files) result = result && CommonUtils.deleteRecursively(file)
        // If the open playlist file was deleted, the playlist is reloaded in append mode with no
        // files, so playback is not restarted.
        if (files.contains(playlist.currentPlaylistFile))
            loadFilesIntoPlaylist(playlist.playlistFile, true, listOf(), null)
        return result
    }

    private fun transferFiles(destinationPath: String, files: List<File>): Boolean {
        var result = false
        // Clearing the selection first makes hasFiles false whatever the outcome.
        this.files = listOf()
        // The whole transfer is refused if the destination is any selected directory or lies inside
        // one, which would copy or move a folder into itself; paths are compared by their parts.
        if (files.none { it.isDirectory && File(destinationPath).startsWith(it.absolutePath) }) {
            result = true
            for (fileToTransfer in files) {
                var dest = File(destinationPath, fileToTransfer.name)
                // append " - copy" until the destination name is free
                while (dest.exists()) {
                    val destName: String = CommonUtils.stripExtension(dest.name) + " - copy"
                    val ext = if (dest.isFile) '.' + CommonUtils.getExtension(dest.name) else ""
                    val parentPath: String? = CommonUtils.getParentDir(dest.absolutePath)
                    dest = File(parentPath, destName + ext)
                }
                // After the first failed rename or copy, the short-circuit skips the remaining
                // files.
                result =
                    result && if (moveFiles) fileToTransfer.renameTo(dest) else CommonUtils.copyFile(fileToTransfer, dest)
            }
        }
        return result
    }

    class FolderStats(
        var name: String = "",
        var fileCount: Int = 0,
        var dirCount: Int = 0,
        var totalSize: Long = 0,
        @Volatile var isCancelled: Boolean = false,
    )
    /**
     * Shared by fillTrackStats and collectStats, which both reset every field first; isCancelled
     * is volatile so a flag set from another thread reaches the running count.
     */
    val stats = FolderStats()
    private fun fillTrackStats(track: Track): Boolean {
        stats.isCancelled = false
        stats.name = ""
        stats.fileCount = 1
        stats.dirCount = 0
        stats.totalSize = track.file.length()
        stats.name = track.file.absolutePath
        if (track.hasTags())
            stats.name += "\n\n${track.artist}\n${track.album}\n${track.title}"
        return true
    }

    private fun collectStats(files: List<File>): Boolean {
        stats.isCancelled = false
        stats.name = ""
        stats.fileCount = 0
        stats.dirCount = 0
        stats.totalSize = 0
        // For a single directory the count starts at -1, so the folder itself is not counted: one
        // holding two subfolders ends with dirCount 2.
        if (files.size == 1) {
            val singleFolder = files.first()
            stats.name = singleFolder.absolutePath
            if (singleFolder.isDirectory) stats.dirCount--
        } else if (files.isNotEmpty()) {
            val firstFile = files.first()
            stats.name = firstFile.parentFile?.absolutePath ?: ""
        }
        for (file in files) countFileStats(file)
        return true
    }

    private fun countFileStats(file: File) {
        // Checked at every entry, so cancelling stops further descent and leaves the partial
        // totals in stats.
        if (!stats.isCancelled)
            if (file.isDirectory) {
                stats.dirCount++
                file.listFiles()?.let { for (nestedFile in it) countFileStats(nestedFile) }
            } else {
                stats.fileCount++
                stats.totalSize += file.length()
            }
    }

    override fun toString() = TextFormat.toStringWithFields(super.toString(), "isErrorSeen=$isEnabled", "isCut=$moveFiles")
}
