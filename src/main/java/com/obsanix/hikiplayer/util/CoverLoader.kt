/*
 * Finds cover art for a file or a track, decodes it at a view's size, caches it and shows it in
 * CoverImageView instances. loadCover first calls bindCover, which shows a cached cover at once or
 * records that the view waits for a key. If no lookup for that key is running yet, getCover runs
 * on a three-thread pool (modern devices) or on the calling thread. onCoverLoaded then caches the
 * result and gives it to every view still waiting on that key. The coverViews and pending maps are
 * shared between these steps and are changed on the main thread when the async path is used.
 */
package com.obsanix.hikiplayer.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.support.v4.util.LruCache
import android.util.Log
import com.obsanix.hikiplayer.AppConfig
import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.model.FileBitmap
import com.obsanix.hikiplayer.model.Track
import com.obsanix.hikiplayer.ui.CoverImageView
import com.obsanix.tools.util.DeviceUtils
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.view.ViewUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class CoverLoader {
    /**
     * Cache key equal on both source and size, so one source shown at two view sizes is decoded
     * and cached twice.
     */
    class CoverKey(val source: Any, val size: Int) {
        override fun equals(other: Any?): Boolean =
                this === other || other is CoverKey && source == other.source && size == other.size

        override fun hashCode(): Int = source.hashCode() * 31 + size * 31
    }

    private val scheduler = if (DeviceUtils.isModern) Schedulers.from(Executors.newFixedThreadPool(3)) else null

    private val coverNames = "cover front folder albumart artwork back".split(" ").toTypedArray()
    private val coverDirNames = "scans covers".split(" ").toTypedArray()
    private val imageExtensions = "png jpg jpeg bmp gif".split(" ").toTypedArray()

    /**
     * The cache gets an eighth of the heap limit in KB, for example 256 MB gives 262144 KB and a
     * 32768 KB cache, matching sizeOf, which also counts KB.
     */
    private val maxCacheKb: Int = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cache = CoverLruCache(maxCacheKb / 8)

    /**
     * Each view maps to the key it still waits for, or to null once it has a cover or no source.
     */
    private val coverViews = hashMapOf<CoverImageView, CoverKey?>()
    /**
     * Keys whose lookup is running, so a second view asking for the same key does not start
     * another one.
     */
    private val pending = hashSetOf<CoverKey>()

    val defaultCover = FileBitmap(File("/"), false, null)

    fun clearCache() {
        // Views are detached before evictAll, because evicting recycles every cached bitmap.
        coverViews.keys.forEach { it.cover = null }
        cache.evictAll()
    }

    fun reset() {
        pending.clear()
        coverViews.clear()
    }

    /**
     * Returns a key only when a lookup must start: a cache miss with no lookup already running.
     * For a second view asking for a pending key it returns null but still registers the view, so
     * onCoverLoaded fills both views.
     */
    private fun bindCover(coverView: CoverImageView, source: Any?): CoverKey? {
        if (source == null) {
            coverView.cover = null
            coverViews[coverView] = null
            return null
        }
        val coverKey = CoverKey(source, coverView.size)
        val cover = cache[coverKey]
        coverView.cover = cover
        coverViews[coverView] = if (cover == null) coverKey else null
        if (cover == null && !pending.contains(coverKey)) {
            pending.add(coverKey)
            return coverKey
        }
        return null
    }

    private fun onCoverLoaded(coverKey: CoverKey, cover: FileBitmap) {
        pending.remove(coverKey)
        // Failed lookups are not cached and the key is no longer pending, so a later bindCover for
        // it starts a new lookup.
        if (cover == this.defaultCover || cover.bitmap == null) return
        cache.put(coverKey, cover)
        // Every view waiting for this key gets the cover. A view rebound to another source no
        // longer maps to this key, so it does not get this stale cover.
        val coverEntries = coverViews.entries.filter { coverKey == it.value }
        coverEntries.forEach { entry ->
            entry.key.cover = cover
            coverViews.put(entry.key, null)
        }
    }

    /**
     * Returns the Rx subscription when loading async, Unit after loading on the calling thread,
     * and null when nothing was started.
     */
    fun loadCover(coverView: CoverImageView, source: Any?): Any? {
        val coverKey = bindCover(coverView, source)
        if (coverKey == null) return null
        if (scheduler != null) {
            return Single.fromCallable(Callable { getCover(coverKey.source, coverKey.size) })
                    .subscribeOn(scheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onCoverLoaded(coverKey, it) }, { onCoverLoaded(coverKey, defaultCover) })
        } else {
            onCoverLoaded(coverKey, getCover(coverKey.source, coverKey.size))
            return Unit
        }
    }

    private fun decodeThumbnail(file: File?, bytes: ByteArray?, size: Int): Bitmap? {
        // Needs a positive size and a file or bytes; size is passed as both width and height.
        return if (size > 0 && (file != null || bytes != null)) ViewUtils.decodeSampledBitmap(file, bytes, size, size) else null
    }

    private fun findCoverFile(dir: File, subDirs: Array<String>, names: Array<String>, baseName: String): File? {
        for (subDir in subDirs) {
            val coverDir = File(dir, subDir)
            // Index -1 stands for baseName, so it is tried before the cover names. With six names
            // and five extensions that makes 35 probes per subdirectory. With an empty names array
            // only baseName is tried.
            val fallback = -1
            for (index in fallback..names.size - 1) {
                val name = if (index == fallback) baseName else names[index]
                for (extension in imageExtensions) {
                    val cover = File(coverDir, "$name.$extension")
                    if (cover.exists()) return cover
                }
            }
        }
        return null
    }

    private fun findCoverInDirs(dir: File, subDirs: Array<String>, names: Array<String>, baseName: String): File? {
        for (subDir in subDirs) {
            val coverDir = File(dir, subDir)
            // listFiles gives null for a missing directory, which is treated as empty.
            val files = (coverDir.listFiles() ?: arrayOf()).filter { it.isFile && FileTypes.isImageFile(it) }
            // names starting with baseName first, then by the first matching cover name, then alphabetically
            val cover = files.sortedWith(compareBy<File>({ !it.name.startsWith(baseName) })
                    .thenBy { names.indexOfFirst { name -> it.name.startsWith(name) }.let { if (it == -1) Int.MAX_VALUE else it } }
                    .thenBy { it.name.toLowerCase() }).firstOrNull()
            if (cover?.exists() == true) return cover
        }
        return null
    }

    /**
     * Search order for a track: named files in its folder, any image there, then the same two
     * searches in the scans and covers subfolders. On modern devices it then tries the downloaded
     * covers folder and finally the picture embedded in the audio file. A plain File source is
     * decoded directly.
     */
    fun getCover(source: Any, size: Int): FileBitmap {
        if (LogCollector.enabled) {
            val message = "getCover.start $size $source"
            // simple name of the calling class
            val className = Throwable().stackTrace.firstOrNull()?.className?.takeLastWhile { it != '.' }
            Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} $message")
        }

        var result: FileBitmap? = null
        if (source is File) {
            if (source != AppConfig.emptyFile) {
                result = FileBitmap(source, false, decodeThumbnail(source, null, size))
            }
        } else if (source is Track) {
            if (!source.isDefaultFile) {
                val trackDir = source.file.parentFile
                val noDirs = arrayOf("")
                if (trackDir != null && trackDir.exists()) {
                    val baseName = AppContainer.behavior.coverDownloadFilename.value
                    val cover = findCoverFile(trackDir, noDirs, coverNames, baseName)
                            ?: findCoverInDirs(trackDir, noDirs, coverNames, baseName)
                            ?: findCoverFile(trackDir, coverDirNames, coverNames, baseName)
                            ?: findCoverInDirs(trackDir, coverDirNames, coverNames, baseName)
                    result = if (cover == null) null else FileBitmap(cover, false, decodeThumbnail(cover, null, size))
                }
                if ((result?.bitmap == null) && DeviceUtils.isModern) {
                    // For example artist "AC/DC" and album "Live" give "AC_DC_Live".
                    val baseName = FileTypes.sanitizeName(source.artist + "_" + source.album, '_')
                    val cover = findCoverFile(AppConfig.coversDir, arrayOf(""), arrayOf(), baseName)
                    result = if (cover == null) null else FileBitmap(cover, false, decodeThumbnail(cover, null, size))
                }
                if ((result?.bitmap == null) && DeviceUtils.isModern) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(source.file.absolutePath)
                        val bytes = retriever.embeddedPicture
                        if (bytes != null) {
                            val bitmap = decodeThumbnail(null, bytes, size)
                            // Only here is the second argument true, with the track file itself as
                            // the file.
                            result = if (bitmap == null) null else FileBitmap(source.file, true, bitmap)
                        }
                    } catch (e: Exception) {
                        println("wtf $e")
                        Log.e("CommonUtils", "tryIgnore $e")
                    } finally {
                        retriever.release()
                    }
                }
            }
        }

        if (LogCollector.enabled) {
            val message = "getCover.end ${result?.file?.absolutePath}"
            // simple name of the calling class
            val className = Throwable().stackTrace.firstOrNull()?.className?.takeLastWhile { it != '.' }
            Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} $message")
        }
        // A non-null bitmap implies result is non-null here; every miss returns the shared
        // defaultCover instance.
        return if (result?.bitmap == null) defaultCover else result!!
    }

    private class CoverLruCache(maxSize: Int) : LruCache<CoverKey, FileBitmap>(maxSize) {
        /**
         * Counts KB so entries are measured in the same unit as maxCacheKb / 8.
         */
        override fun sizeOf(key: CoverKey, value: FileBitmap): Int = (value.byteSize / 1024)
        override fun entryRemoved(evicted: Boolean, key: CoverKey, oldValue: FileBitmap?, newValue: FileBitmap?) {
            // Runs on eviction, removal and replacement, so a cover that leaves the cache has its
            // bitmap recycled.
            oldValue?.recycle()
        }

        override fun trimToSize(maxSize: Int) {
            super.trimToSize(maxSize)
        }
    }
}
