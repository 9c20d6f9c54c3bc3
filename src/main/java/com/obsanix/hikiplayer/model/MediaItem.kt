/*
 * Models one browsable or playable entry: a file, or a cue segment of it starting at startPos,
 * with editable artist, album and title tags. The type is fixed at construction. The display
 * getters fall back to the folder or file name when a tag is empty. resolvePath expands tag tokens
 * in a pattern into a path beside the file. Equality and hashing use the file plus startPos, so
 * cue items cut from one file stay distinct.
 */
package com.obsanix.hikiplayer.model

import com.obsanix.hikiplayer.PathTokens
import com.obsanix.hikiplayer.util.FileOpener
import com.obsanix.tools.text.ObjectPrinter
import com.obsanix.tools.util.FileNames
import java.io.File

class MediaItem(val file: File = PathTokens.rootFile(), var artist: String = "", var album: String = "", var title: String = "", val startPos: Int = 0, var endPos: Int = -1, isCue: Boolean = false) : Comparable<MediaItem> {
    enum class Type {
        Dir, Audio, Video, Image, File, CueItem
    }

    /**
     * Checks run in this order, so a cue item is CueItem even for a directory, and a file matching
     * several FileOpener checks gets the first matching type.
     */
    val type: Type = if (isCue) {
        Type.CueItem
    } else if (file.isDirectory) {
        Type.Dir
    } else if (FileOpener.isAudio(file)) {
        Type.Audio
    } else if (FileOpener.isVideo(file)) {
        Type.Video
    } else if (FileOpener.isImage(file)) {
        Type.Image
    } else {
        Type.File
    }

    /**
     * Directories sort first (false sorts before true), then by lowercase absolute path; e.g.
     * folder /m/z sorts before file /m/a.mp3.
     */
    override fun compareTo(o: MediaItem): Int {
        return compareValuesBy(this, o,
                { it.type != Type.Dir },
                { it.file.absolutePath.toLowerCase() })
    }

    val parentDir: File
        get() {
            // A file with no parent falls back to the root file.
            return file.parentFile ?: PathTokens.rootFile()
        }


    val isRoot: Boolean
        get() {
            return file == PathTokens.rootFile()
        }


    val hasTags: Boolean
        get() {
            // True only when all three tags are non-empty.
            return !title.isEmpty() && !artist.isEmpty() && !album.isEmpty()
        }

    fun isSameFolder(item: MediaItem): Boolean {
        // Compares parent File objects, so two files without a parent also count as the same
        // folder.
        return file.parentFile == item.file.parentFile
    }

    val displayArtist: String
        get() = if (artist.isEmpty() && !isRoot) parentDir.name else artist

    val displayAlbum: String
        get() = if (album.isEmpty() && !isRoot) parentDir.name else album

    val displayTitle: String
        get() = if (title.isEmpty() && !isRoot) FileNames.stripExtension(file.name) else title

    /**
     * Returns null when the file does not exist or has no parent; with checkExists false, a path
     * is returned even if nothing exists there.
     */
    fun resolvePath(pathPattern: String, checkExists: Boolean): File? {
        var out: File? = null
        val parent = file.parentFile
        val parentPath = parent?.absolutePath

        if (file.exists() && parent != null && parentPath != null) {

            var path = pathPattern.replace("\\", "/")
            // Each token is replaced by the raw tag, so an empty tag simply removes the token.
            if (path.contains(PathTokens.tokenTitle())) {
                path = path.replace(PathTokens.tokenTitle(), title)
            }
            if (path.contains(PathTokens.tokenArtist())) {
                path = path.replace(PathTokens.tokenArtist(), artist)
            }
            if (path.contains(PathTokens.tokenAlbum())) {
                path = path.replace(PathTokens.tokenAlbum(), album)
            }
            if (path.contains(PathTokens.tokenFileName())) {
                path = path.replace(PathTokens.tokenFileName(), FileNames.stripExtension(file.name))
            }

            // A relative result is placed in the item's folder, e.g. "cover.jpg" for /m/a/song.mp3
            // gives /m/a/cover.jpg; an absolute result, one ending in a separator or an empty one
            // is used unchanged.
            if (path.isNotEmpty() && path.first() != File.separatorChar && path.last() != File.separatorChar) {
                path = "$parentPath${File.separator}$path"
            }

            out = File(path)
            if (checkExists && (!out.exists() || !out.isFile)) {
                // retry with parenthesized parts removed from the file name
                out = File(out.parentFile, out.name.replace(Regex(" *(\\(.*\\)|（.*）)"), ""))
            }

        }
        // This final check applies to the retried name as well, giving null if it is still not an
        // existing regular file.
        return if (checkExists && out != null && (!out.exists() || !out.isFile)) null else out
    }

    override fun equals(other: Any?): Boolean {
        // Tags and endPos take no part in equality.
        return this === other || other is MediaItem && file == other.file && startPos == other.startPos
    }

    override fun hashCode(): Int {
        return file.hashCode() * 31 + startPos
    }

    override fun toString(): String {
        return ObjectPrinter.describe(this,
                "file=" + file,
                "startPos=" + startPos,
                "endPos=" + endPos,
                "type=" + type)
    }
}
