/*
 * Stores behavior preferences: file browsing, playback and lyric/cover naming settings, scrobbling
 * target and current path. The favorites are a set of directories kept as one string joined by
 * File.pathSeparator. The favorites getter parses that string, and addFavorites and
 * removeFavorites rewrite it. The Scrobbling enum builds the broadcast intent for the chosen
 * external scrobbler app, with Off producing none.
 */
package com.obsanix.hikiplayer.model

import android.content.Context
import android.content.Intent
import com.obsanix.tools.preference.BooleanPreference
import com.obsanix.tools.preference.EnumPreference
import com.obsanix.tools.preference.StringPreference
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.view.AppUtils
import java.io.File

class Behavior(ctx: Context) {
    private val favoritesPref = StringPreference(ctx, "favorites", "")
    val lyricsPath = StringPreference(ctx, "lyrics_path", "../lyrics/<title>.txt")
    val coverDownloadFilename = StringPreference(ctx, "cover_download_filename", "cover")
    val showHiddenFiles = BooleanPreference(ctx, "show_hidden_files", false)
    val skipShortFiles = BooleanPreference(ctx, "skip_short_files", true)
    val playlistTags = BooleanPreference(ctx, "playlist_tags", true)
    val fadeInOut = BooleanPreference(ctx, "fade_in_out", true)
    val scrobbling = EnumPreference<Scrobbling>(ctx, "scrobbling", Scrobbling.Off,  Scrobbling.values())
    val currentPath = StringPreference(ctx, "current_path", "")

    /**
     * title is the display text. Off keeps the default getIntent and therefore yields null.
     */
    enum class Scrobbling(val title: String) {
        Off("Off"),
        SLS("Simple Last.fm Scrobbling") {
            override fun getIntent(ctx: Context, artist: String, album: String, title: String, duration: Long, playing: Boolean, paused: Boolean): Intent? {
                // Returns no intent when playback is not running, so this target never gets a stop
                // broadcast. The state extra is 3 when paused and 0 otherwise.
                if (!playing) {
                    return null
                }
                return Intent("com.adam.aslfms.notify.playstatechanged")
                        .putExtra("state", if (paused) 3 else 0)
                        .putExtra("app-name", AppUtils.getAppName(ctx))
                        .putExtra("app-package", ctx.packageName)
                        .putExtra("artist", artist)
                        .putExtra("album", album)
                        .putExtra("track", title)
                        .putExtra("duration", duration)
            }
        },
        ScrobbleDroid("ScrobbleDroid") {
            override fun getIntent(ctx: Context, artist: String, album: String, title: String, duration: Long, playing: Boolean, paused: Boolean): Intent? {
                // Always builds an intent and carries the playing flag in an extra, so stops are
                // reported too. The duration is passed through as given.
                return Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
                        .putExtra("playing", playing) // boolean
                        .putExtra("artist", artist)
                        .putExtra("album", album)
                        .putExtra("track", title )
                        .putExtra("secs", duration)
            }
        };

        open fun getIntent(ctx: Context, artist: String, album: String, title: String, duration: Long, playing: Boolean, paused: Boolean): Intent? {
            return null
        }
    }

    val favorites: MutableList<File>
        get() {
            val result: MutableList<File> = ArrayList()
            val f = favoritesPref.value.split(File.pathSeparator)
            for (path in f) {
                if (path.isNotEmpty()) {
                    val file = File(path)
                    if (file.exists() && file.isDirectory) {
                        result.add(file)
                    }
                }
            }
            return result
        }

    fun addFavorites(favorites: List<File>) {
        // An empty preference splits to [""], which the final filter removes. distinct keeps the
        // first occurrence, so existing order is kept and new paths are appended; for example, ""
        // plus [/m] gives "/m".
        val f = favoritesPref.value.split(File.pathSeparator)
        val l: MutableList<String> = ArrayList()
        for (file in favorites) {
            l.add(file.absolutePath)
        }
        favoritesPref.value = (f + l).distinct().filter { it.isNotEmpty() }.joinToString(File.pathSeparator)
    }

    // Removes the given directories from the stored favorites
    fun removeFavorites(favorites: List<File>) {
        val f = favoritesPref.value.split(File.pathSeparator)
        val l: MutableList<String> = ArrayList()
        for (file in favorites) {
            l.add(file.absolutePath )
        }
        // The minus operator drops every exact string match of the absolute paths, so a path that
        // differs only in form stays.
        favoritesPref.value = (f - l).distinct().filter { it.isNotEmpty() }.joinToString(File.pathSeparator)
    }

    fun isFavorite(file: File): Boolean {
        // Compares by File equality against the filtered list, so a favorite whose directory has
        // gone returns false. Each call re-reads the preference and checks every entry on disk.
        return favorites.contains(file)
    }

    override fun toString(): String {
        return TextFormat.toStringWithFields(this,
                "currentPath=" + currentPath.value,
                "lyricsPath=" + lyricsPath.value,
                "coverDownloadFilename=" + coverDownloadFilename.value,
                "showHiddenFiles=" + showHiddenFiles.value,
                "skipShortFiles=" + skipShortFiles.value,
                "playlistTags=" + playlistTags.value,
                "favorites=" + favoritesPref.value
        )
    }
}
