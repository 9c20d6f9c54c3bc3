package com.obsanix.hikiplayer

import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * The host's part of playback: Robolectric's MediaPlayer plays nothing, it needs the duration of
 * each data source, read here from the WAV header.
 */
object Media {
    private const val rate = 8000

    fun writeWav(file: File, seconds: Int) {
        val data = rate * seconds
        DataOutputStream(FileOutputStream(file)).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            out.writeBytes("RIFF"); le32(36 + data); out.writeBytes("WAVEfmt ")
            le32(16); le16(1); le16(1); le32(rate); le32(rate); le16(1); le16(8)
            out.writeBytes("data"); le32(data)
            out.write(ByteArray(data) { 128.toByte() })
        }
    }

    /** Duration in ms from a WAV header, 0 for other files. */
    fun durationOf(file: File): Int = RandomAccessFile(file, "r").use { raf ->
        val header = ByteArray(44)
        if (raf.read(header) < 44 || String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE") return 0
        fun le32(at: Int) = (header[at].toInt() and 255) or ((header[at + 1].toInt() and 255) shl 8) or
                ((header[at + 2].toInt() and 255) shl 16) or ((header[at + 3].toInt() and 255) shl 24)
        val byteRate = le32(28)
        if (byteRate == 0) 0 else (le32(40).toLong() * 1000 / byteRate).toInt()
    }

    fun register(file: File) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(durationOf(file), 0))
    }
}
