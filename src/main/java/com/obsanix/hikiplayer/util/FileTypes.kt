/*
 * Classifies files by a MIME type taken from the file extension, and offers helpers for safe file
 * names and playback time labels.
 */
package com.obsanix.hikiplayer.util

import android.content.Context
import android.webkit.MimeTypeMap
import com.obsanix.hikiplayer.R
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.view.ViewUtils
import java.io.File
import java.util.Comparator

object FileTypes {
    fun mimeType(file: File): String {
        // Directories and missing files give an empty type; ".aac" is mapped before the
        // MimeTypeMap lookup.
        return when {
            file.isFile && file.name.endsWith(".aac") -> "audio/aac"
            file.isFile -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(CommonUtils.getExtension(file.name)).orEmpty()
            else -> ""
        }
    }

    fun showLoadError(ctx: Context) {
        ViewUtils.showToast(ctx, R.string.dialogFailed)
    }

    /**
     * Types ending in "scpls" are rejected first; "application/ogg" and "audio/x-flac" are
     * accepted.
     */
    fun isAudioMime(s: String?) = s != null && !s.endsWith("scpls") && (s.startsWith("audio/") ||
            s.endsWith("/x-flac") || s.endsWith("/x-ogg") || s.endsWith("/ogg"))

    fun isVideoMime(mime: String) = mime.startsWith("video/")
    fun isImageMime(mime: String) = mime.startsWith("image/")
    fun isTextMime(mime: String) = mime.startsWith("text/")

    fun isCueFile(file: File) = file.name.endsWith(".cue")
    fun isAudioFile(file: File) = isAudioMime(mimeType(file))
    fun isVideoFile(file: File) = isVideoMime(mimeType(file))
    fun isImageFile(file: File) = isImageMime(mimeType(file))
    fun isMediaFile(file: File) = isAudioFile(file) || isVideoFile(file)

    fun listImageFiles(dir: File): List<File> {
        // Sorted by lowercase absolute path, so the ordering ignores case.
        return (dir.listFiles() ?: arrayOf()).filter { it.isFile && isImageFile(it) }.sortedWith(Comparator { lhs, rhs -> lhs.absolutePath.toLowerCase().compareTo(rhs.absolutePath.toLowerCase()) })
    }

    fun sanitizeName(text: String, replaceWith: Char): String {
        // Each reserved character is replaced one for one, so the length is kept.
        return text.map { if ("|/\\[]<>\"':?*+".contains(it)) replaceWith else it }.joinToString(separator = "")
    }

    /**
     * Milliseconds to m:ss with no hour field, for example 125000 gives "2:05" and 3723000 gives
     * "62:03".
     */
    fun formatTime(i: Int): String {
        val seconds = i / 1000
        val minutes = seconds / 60
        val secondsOfMinute = seconds % 60
        return if (secondsOfMinute < 10) "$minutes:0$secondsOfMinute" else "$minutes:$secondsOfMinute"
    }
}
