/*
 * Represents a playlist entry: a file, or with isCue a segment of it bounded by startPos and
 * endPos, with editable artist, album and title tags. The display getters fall back to the folder
 * or file name when a tag is empty. resolveFile turns a tag pattern into a path beside the file.
 * Equality uses only the file, the range and isCue.
 */
package com.obsanix.hikiplayer.model

import com.obsanix.hikiplayer.AppConfig
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.util.TextFormat
import java.io.File

class Track(
    val file: File = AppConfig.emptyFile,
    var artist: String = "",
    var album: String = "",
    var title: String = "",
    val startPos: Int = 0,
    var endPos: Int = -1,
    val isCue: Boolean = false,
) {
    val parentDir: File = file.parentFile ?: AppConfig.emptyFile

    /**
     * For the placeholder track the display getters show the tags as they are, without fallbacks.
     */
    val isDefaultFile: Boolean = file == AppConfig.emptyFile

    val displayArtist: String
        get() = if (artist.isEmpty() && !isDefaultFile) parentDir.name else artist

    val displayAlbum: String
        get() = if (album.isEmpty() && !isDefaultFile) parentDir.name else album

    val displayTitle: String
        get() = if (title.isEmpty() && !isDefaultFile) CommonUtils.stripExtension(file.name) else title

    fun isSameFolder(track: Track): Boolean = file.parentFile == track.file.parentFile
    fun hasTags(): Boolean = title.isNotEmpty() && artist.isNotEmpty() && album.isNotEmpty()

    /** get a file by path pattern relative to the track's folder (optionally check existing)
     * return null if mustExist is set and the result file does not exist
     */
    fun resolveFile(pathPattern: String, mustExist: Boolean): File? {
        var result: File? = null
        val dir = file.parentFile
        val dirPath = dir?.absolutePath
        // If the track's file is missing or has no parent, the result stays null. Otherwise
        // backslashes become slashes, and each placeholder becomes the matching tag or the file
        // name without its extension.
        if (file.exists() && (dir != null) && (dirPath != null)) {
            var relativePath = pathPattern.replace("\\", "/")
            if (relativePath.contains(AppConfig.tagTitle)) relativePath = relativePath.replace(AppConfig.tagTitle, title)
            if (relativePath.contains(AppConfig.tagArtist)) relativePath =
                relativePath.replace(AppConfig.tagArtist, artist)
            if (relativePath.contains(AppConfig.tagAlbum)) relativePath = relativePath.replace(AppConfig.tagAlbum, album)
            if (relativePath.contains(AppConfig.tagFilename))
                relativePath = relativePath.replace(AppConfig.tagFilename, CommonUtils.stripExtension(file.name))
            // A non-empty relative pattern not ending in a separator is resolved against the
            // track's folder. Otherwise it is used as it stands.
            val filePath =
                if (relativePath.isNotEmpty() && relativePath.first() != File.separatorChar && relativePath.last() != File.separatorChar) dirPath + File.separator + relativePath
                else relativePath
            result = File(filePath)

            // remove additional info, if desired file not found (e.g.: " (xxx)", " ~xxx~", " （xxx）", " ～xxx～")
            if (mustExist && ((!result.exists()) || (!result.isFile))) {
                val newPath = result.parentFile
                val newName = result.name.replace(" *(\\(.*\\)|~.*~|（.*）|～.*～)".toRegex(), "")
                result = File(newPath, newName)
            }
        }
        // Checked again after the retry, so with mustExist any non-null result is an existing
        // regular file.
        if (mustExist && (result != null) && ((!result.exists()) || (!result.isFile))) result = null
        return result
    }

    /**
     * Tags are not compared, so retagging a track does not change its identity.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || ((other is Track) &&
                (file == other.file) &&
                (startPos == other.startPos) &&
                (endPos == other.endPos) &&
                (isCue == other.isCue)
                )
    }

    /**
     * Built from the same four fields as equals, so equal tracks share a hash.
     */
    override fun hashCode(): Int {
        var result = file.hashCode() * 31 + startPos * 31
        result = endPos * 31 + result
        return (if (isCue) 31 else 0) + result
    }

    override fun toString(): String {
        return TextFormat.toStringWithFields(
            this,
            "file=$file",
            "startPos=$startPos",
            "endPos=$endPos",
            "isCue=$isCue",
            "artist=$artist",
            "album=$album",
            "title=$title"
        )
    }
}
