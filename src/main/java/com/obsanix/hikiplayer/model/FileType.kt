/*
 * Classifies a file by first checking whether it is a directory and otherwise matching its
 * extension against fixed per-type lists. Anything that matches no list, or is neither a directory
 * nor a regular file, ends up as Other.
 */
package com.obsanix.hikiplayer.model

import com.obsanix.tools.util.CommonUtils
import java.io.File

enum class FileType(val exts: Array<String>) {
    Dir(arrayOf()) {
        override fun isAt(file: File) = file.isDirectory
    },
    Cue(arrayOf("cue")),
    CueItem(arrayOf()),
    Image(arrayOf("png", "jpg", "jpeg", "bmp", "gif", "webp")),
    Audio(
        arrayOf(
            "mp3", "flac", "ogg", "m4a", "aac", "ape", "wma", "3gp", "wav",
            "mid", "xmf", "mxmf", "ts", "ota", "imy", "rtx", "rtttl"
        )
    ),
    Video(
        arrayOf(
            "avi", "mkv", "mpg", "mpeg", "mp4", "mpeg4",
            "m4v", "rmvb", "wmv", "webm", "asf"
        )
    ),
    Other(arrayOf());

    /**
     * A type only holds for regular files whose extension, exactly as CommonUtils returns it,
     * appears in the list, so types with empty lists such as CueItem and Other never match here.
     */
    open fun isAt(file: File) = file.isFile && exts.contains(CommonUtils.getExtension(file.name))

    companion object {
        // Directories first, then the first type listing the file's extension, otherwise Other.
        fun typeOf(file: File) =
            if (Dir.isAt(file)) Dir else
                if (file.isFile) {
                    val ext = CommonUtils.getExtension(file.name)
                    values().firstOrNull { it.exts.contains(ext) }
                        ?: Other
                } else Other
    }
}
