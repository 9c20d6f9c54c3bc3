/*
 * Manages a list of tracks and the order they play in, loading it from a playlist file or from
 * chosen files and folders and saving it as text under the app's files directory. Play order is
 * kept as lists of indices into tracks: one in list order, filtered by repeat mode, and one
 * shuffled with the current track first. queuePosition points into whichever list the shuffle
 * setting selects, and currentTrack is read through it. enqueue rebuilds both lists around a track
 * after any change to the tracks or to the shuffle or repeat-mode settings, and skip moves the
 * position, rebuilding when it wraps.
 */
package com.obsanix.hikiplayer.model

import android.content.Context
import android.util.Log
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.util.FileTypes
import com.obsanix.tools.preference.BooleanPreference
import com.obsanix.tools.preference.EnumPreference
import com.obsanix.tools.preference.StringPreference
import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.util.TextFormat
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.Serializable
import java.util.Locale
import java.util.Random

class Playlist(private val context: Context, private val behavior: Behavior) {
    /**
     * Shared by every reshuffle in enqueue and by the random first track picked in load.
     */
    private val random = Random()
    /**
     * Indices into tracks in list order, limited by the repeat mode: all of them, those in the
     * current track's folder, or only the current one.
     */
    private var originalQueue = emptyList<Int>()
    /**
     * The same indices in random order, with the track enqueue was built around placed at position
     * 0.
     */
    private var shuffledQueue = emptyList<Int>()
    /**
     * Any position outside the active queue, such as -1, makes currentTrack an empty Track().
     */
    private var queuePosition = -1
    private val repeatModePref = EnumPreference(context, "repeatMode", RepeatMode.All, RepeatMode.values())
    private val repeatPref = BooleanPreference(context, "repeat", false)
    private val shufflePref = BooleanPreference(context, "shuffle", false)
    private val trackPref = StringPreference(context, "track", "")
    private val playlistNamePref = StringPreference(context, "playlist", "default")
    val playlistsDir = File(context.filesDir, "playlists")
    /**
     * Always the default-named file, unlike currentPlaylistFile, which follows the stored playlist
     * name.
     */
    val playlistFile = File(playlistsDir, playlistNamePref.defaultValue)
    /**
     * When set to a track in the list, the next skip jumps to it instead of stepping, then resets
     * it to an empty Track().
     */
    var nextTrack = Track()
    var tracks = emptyList<Track>()
        private set
    /**
     * Set by skip when a step ends on the track it started from, e.g. a one-track queue that
     * wrapped.
     */
    private var trackUnchanged = false

    val currentPlaylistFile get() = File(playlistsDir, playlistNamePref.value)
    val currentTrack get() = tracks.getOrNull(queueIndex) ?: Track()
    val albumDirs get() = tracks.map { it.file.parentFile }.distinct()
    fun getTracksInAlbum(albumDir: File) = tracks.filter { it.parentDir == albumDir }
    /**
     * Only regular files, sorted by the app's comparator; empty when the directory can't be
     * listed.
     */
    val playlists get() = playlistsDir.listFiles()?.filter(File::isFile)?.sortedWith(AppConfig.fileOrderComparator) ?: emptyList()

    fun isTrackUnchanged() = trackUnchanged
    fun isRepeat() = repeatPref.value
    fun isShuffle() = shufflePref.value
    fun isDefaultPlaylist() = playlistNamePref.value == playlistNamePref.defaultValue
    fun isLastTrack() = !isRepeat() && !currentTrack.isDefaultFile && queuePosition == originalQueue.size - 1

    fun setRepeat(repeat: Boolean) {
        repeatPref.value = repeat
    }

    fun setShuffle(shuffle: Boolean) {
        // The track is read before the flag changes, because currentTrack goes through the queue
        // the flag selects, and the same position would pick another track in the other queue.
        val track = currentTrack
        shufflePref.value = shuffle
        // As with the repeat mode, the queue is rebuilt around the track that was current.
        enqueue(track)
    }

    fun getRepeatMode() = repeatModePref.value
    fun setRepeatMode(value: RepeatMode) {
        repeatModePref.value = value
        // activeQueue doesn't depend on repeat mode, so currentTrack read after the change is
        // still the track that was playing.
        enqueue(currentTrack)
    }

    fun playTrack(track: Track) {
        enqueue(track)
    }

    fun saveTrackPref() {
        trackPref.value = trackKey(currentTrack)
    }

    /**
     * Adding the start position gives cue tracks that share one audio file distinct keys; startPos
     * 0 appends ":0" where the path separator is a colon.
     */
    private fun trackKey(track: Track) = track.file.absolutePath + File.pathSeparator + track.startPos

    // Debug log line prefixed with the calling class's simple name and the current thread name
    private inline fun logd(message: () -> String) {
        if (LogCollector.enabled) {
            val text = message()
            // logd is inline, so the Throwable is created in the calling method and the top frame
            // names the caller's class.
            val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} $text")
        }
    }

    private val queueIndex get() = activeQueue.getOrNull(queuePosition) ?: -1
    private val activeQueue get() = (if (isShuffle()) shuffledQueue else originalQueue)

    fun clear() {
        tracks = emptyList()
        queuePosition = -1
        originalQueue = emptyList()
        shuffledQueue = emptyList()
    }

    private fun enqueue(track: Track) {
        // An empty Track() or an empty list leaves the existing queues as they are.
        if (!track.isDefaultFile && tracks.isNotEmpty()) {
            // A track missing from the list falls back to index 0.
            val index = tracks.indexOf(track).coerceAtLeast(0)
            logd { "shuffle $track $index" }
            // Example: with 5 tracks and the track at index 2, RepeatMode.All gives [0, 1, 2, 3,
            // 4] and shuffledQueue becomes [2] followed by 0, 1, 3 and 4 in random order.
            originalQueue = when (getRepeatMode()) {
                RepeatMode.All -> tracks.indices.toList()
                RepeatMode.Album -> tracks.indices.filter { tracks[it].isSameFolder(track) }
                RepeatMode.File -> listOf(index)
            }
            shuffledQueue = originalQueue.filter { it != index }.toMutableList().apply { shuffle(random) }
            shuffledQueue = listOf(index) + shuffledQueue
            // Either way the position lands on the track: its place in originalQueue (2 in the
            // example) or slot 0 of the shuffled queue.
            queuePosition = if (!isShuffle()) {
                originalQueue.indexOf(index).coerceAtLeast(0)
            } else {
                0
            }
        }
    }

    fun skip(forward: Boolean) {
        val prev = currentTrack
        // Positions checked against originalQueue are used in the active queue, so both queues
        // must be the same size.
        if (!prev.isDefaultFile && originalQueue.isNotEmpty() && originalQueue.size == shuffledQueue.size) {
            val nextIndex = if (nextTrack.isDefaultFile) {
                -1
            } else {
                // -1 when nextTrack isn't in the active queue, which falls through to a normal
                // step.
                activeQueue.indexOf(tracks.indexOf(nextTrack))
            }
            queuePosition = if (nextIndex in originalQueue.indices) {
                nextIndex
            } else {
                // Clamping first keeps a stale position from drifting further out. E.g. position 4
                // of 5 moving forward gives 5, which wraps below.
                queuePosition.coerceIn(0, originalQueue.size - 1) + (if (forward) 1 else -1)
            }
            nextTrack = Track()
            if (queuePosition !in originalQueue.indices) {
                // Past either end the position wraps to the other end and the queues are rebuilt
                // around that track, which reshuffles them. In shuffle mode enqueue then resets
                // the position to 0.
                queuePosition = if (!forward) originalQueue.size - 1 else 0
                enqueue(currentTrack)
                // If the wrap lands on the track just played and others exist, one more step is
                // taken so it doesn't play twice in a row.
                if (currentTrack == prev && originalQueue.size > 1) {
                    queuePosition = if (!forward) originalQueue.size - 2 else 1
                }
            }
            trackUnchanged = currentTrack == prev
        }
    }

    fun removeTracks(tracksToRemove: List<Track>) {
        // Kotlin's minus drops every occurrence of each listed track; the queues are then rebuilt
        // around the new first track.
        tracks -= tracksToRemove
        tracks.firstOrNull()?.let { enqueue(it) }
        saveTracks()
    }

    // Inside a field of the playlist file, a separator is written as %3A and a percent sign as %25
    private fun encodeField(text: String) = text.replace("%", "%25").replace(File.pathSeparator, "%3A")

    /**
     * Decoding runs in the reverse order of encodeField. A name holding a literal "%3A" is saved
     * as "%253A" and comes back unchanged.
     */
    private fun decodeField(text: String) = text.replace("%3A", File.pathSeparator).replace("%25", "%")

    /**
     * File format: a directory line is written whenever the directory changes, followed by one
     * file name per line. Cue tracks add artist, album, title, start and end, separated by
     * File.pathSeparator. Fields are encoded, so a name or tag holding a colon keeps the line at
     * its six fields.
     */
    private fun saveTracks() {
        logd { "save start" }
        if (!playlistsDir.exists()) {
            com.obsanix.tools.util.CommonUtils.createDirectories(playlistsDir)
        }
        try {
            // The file named by the stored playlist name is overwritten.
            BufferedWriter(FileWriter(File(playlistsDir, playlistNamePref.value))).use { writer ->
                var currentDir = AppConfig.emptyFile
                tracks.forEach { track ->
                    if (currentDir != track.parentDir) {
                        currentDir = track.parentDir
                        writer.write(currentDir.absolutePath)
                        writer.newLine()
                    }
                    writer.write(encodeField(track.file.name))
                    if (track.isCue) {
                        writer.write(File.pathSeparator)
                        writer.write(encodeField(track.artist))
                        writer.write(File.pathSeparator)
                        writer.write(encodeField(track.album))
                        writer.write(File.pathSeparator)
                        writer.write(encodeField(track.title))
                        writer.write(File.pathSeparator)
                        writer.write(track.startPos.toString())
                        writer.write(File.pathSeparator)
                        writer.write(track.endPos.toString())
                    }
                    writer.newLine()
                }
            }
        } catch (e: Exception) {
            // Write errors are logged and dropped; the tracks in memory are unaffected.
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
        }
        logd { "save end" }
    }

    @Throws(FileNotFoundException::class)
    fun load(file: File, restore: Boolean, selectedFiles: List<File>, playSelectedFirst: Track?) {
        logd { "load.start" }
        com.obsanix.tools.util.CommonUtils.createDirectories(playlistsDir)
        // The directory and the default file are created on every load, whichever file is being
        // loaded.
        com.obsanix.tools.util.CommonUtils.createFile(playlistFile)
        clear()
        // Later saves go to playlistsDir under this file's name, even when file lies elsewhere.
        playlistNamePref.value = file.name
        if (restore && file.exists() && file.isFile) {
            tracks = loadTracks(file)
            val savedTrack = trackPref.value
            // A stored key equal to an empty Track()'s key counts as none, and an unmatched key
            // falls back to the first track.
            val trackFromPref = if (savedTrack.isNotEmpty() && savedTrack != trackKey(Track())) {
                tracks.firstOrNull { trackKey(it) == savedTrack } ?: tracks.firstOrNull()
            } else tracks.firstOrNull()
            trackFromPref?.apply { enqueue(this) }
        }
        if (selectedFiles.isNotEmpty()) {
            val skip = hashSetOf<File>()
            // flatMap finishes before filter runs, so every file named by any cue sheet is already
            // in skip, wherever the sheet appears among the selection. Cue tracks are always kept.
            tracks += selectedFiles.flatMap { collectTracks(it, behavior.showHiddenFiles.value, skip) }.filter { it.isCue || it.file !in skip }
            saveTracks()
            if (tracks.isNotEmpty()) {
                // Making playSelectedFirst current first lets the rebuild below keep it.
                playSelectedFirst?.apply { enqueue(this) }
                // The queues are built again so that they hold the added tracks, around the
                // current track, or a first one when no track was selected or could be queued.
                enqueue(if (!currentTrack.isDefaultFile) currentTrack else if (isShuffle()) tracks[random.nextInt(tracks.size)] else tracks.first())
            }
        }
        logd { "load end" }
    }

    @Throws(FileNotFoundException::class)
    private fun loadTracks(file: File): List<Track> {
        logd { "loadTracks start" }
        val result = mutableListOf<Track>()
        var prevDir = ""
        CommonUtils.forEachLine(file) {
            logd { "loadTracks $it" }
            // Absolute paths are directory lines and are stored unencoded.
            if (it.startsWith("/")) {
                prevDir = it
            } else if (it.isNotEmpty()) {
                // Splitting happens before decoding, so encoded separators inside a field don't
                // add fields.
                val item = it.split(File.pathSeparator).map(::decodeField)
                val trackFile = File(prevDir, item[0])
                // Lines with a field count other than 1 or 6 are dropped. A non-numeric start or
                // end makes toInt throw out of load.
                when (item.size) {
                    1 -> result.add(
                        Track(
                            file = trackFile
                        )
                    )

                    6 -> result.add(
                        Track(
                            file = File(prevDir, item[0]),
                            artist = item[1],
                            album = item[2],
                            title = item[3],
                            startPos = item[4].toInt(),
                            endPos = item[5].toInt(),
                            isCue = true
                        )
                    )
                }
            }
        }
        logd { "loadTracks end" }
        return result
    }

    private fun collectTracks(file: File, showHiddenFiles: Boolean, skip: MutableSet<File>): List<Track> {
        // Folders are walked recursively with entries sorted by lower-cased name, giving a
        // case-insensitive order. A folder that can't be listed yields nothing.
        return if (file.isDirectory) {
            (file.listFiles() ?: emptyArray())
                .filter { it.exists() && (showHiddenFiles || !it.isHidden) }
                .sortedBy { it.name.lowercase(Locale.getDefault()) }
                .flatMap { collectTracks(it, showHiddenFiles, skip) }
        } else if (FileTypes.isCueFile(file)) {
            // The audio files the sheet refers to go into skip, so load leaves them out as plain
            // tracks.
            CueSheet(file).apply { skip.addAll(files) }.tracks
        } else if (FileTypes.isMediaFile(file)) {
            listOf(Track(file))
        } else {
            emptyList()
        }
    }

    /**
     * Reading playlists here lists the directory on every call.
     */
    override fun toString() = TextFormat.toStringWithFields(
        this,
        "shufflePref=${shufflePref.value}",
        "repeatPref=${repeatPref.value}",
        "repeatModePref=${repeatModePref.value}",
        "currentTrack=$currentTrack",
        "name=${playlistNamePref.value}",
        "track=${trackPref.value}",
        "tracks.size=${tracks.size}",
        "queuePosition=$queuePosition",
        "queueOriginal=$originalQueue",
        "queueShuffled=$shuffledQueue",
        "playlists=$playlists",
        "nextTrack=$nextTrack",
        "tracks=(${tracks.mapIndexed { index, track -> "$index:$track" }.joinToString(", ")})",
    )

    /**
     * Read in enqueue: All queues every track, Album the tracks in the current track's folder,
     * File only the current track.
     */
    enum class RepeatMode : Serializable {
        All, Album, File
    }
}
