/*
 * Checks three model rules on real files under the app's files dir. First, how a transfer names
 * items whose names are taken, and that a folder cannot go into itself. Second, how favourites are
 * de-duplicated and stored as one preference string. Third, how a playlist file's folder lines,
 * file names and six-field cue lines are read and written back after a removal. The tests use the
 * AppContainer singletons and call settle wherever the model acts asynchronously.
 */
package com.obsanix.hikiplayer.model

import com.obsanix.hikiplayer.AppContainer
import com.obsanix.hikiplayer.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File

class FileRulesTest : AppTest() {
    /**
     * A getter, so the folder is resolved from the current app at each use.
     */
    private val root get() = File(app.filesDir, "rules")

    @Test
    fun transferNamesTakenGetCopyAndFoldersStayOutOfThemselves() {
        val model = AppContainer.model
        val dest = File(root, "dest").apply { mkdirs() }
        val song = File(root, "a.b.mp3").apply { writeText("x") }
        val dir = File(root, "dir").apply { mkdirs() }
        File(dir, "in.txt").writeText("y")
        // The taken names in dest force the " - copy" suffix twice for the song and once for the
        // folder, always before the extension: a.b.mp3 becomes a.b - copy - copy.mp3.
        File(dest, "a.b.mp3").writeText("old")
        File(dest, "a.b - copy.mp3").writeText("old")
        File(dest, "dir").mkdirs()
        model.setFilesAndMove(listOf(song, dir), false)
        model.transferTo(dest.path)
        settle()
        assertEquals(listOf("a.b - copy - copy.mp3", "a.b - copy.mp3", "a.b.mp3", "dir", "dir - copy"), dest.list()!!.sorted())
        // Copying a folder copies its contents too.
        assertEquals("y", File(dest, "dir - copy/in.txt").readText())
        assertFalse(model.hasFiles())

        // Moving a folder into its own subfolder is refused: the model ends disabled and dir still
        // holds only its file.
        model.setFilesAndMove(listOf(dir), true)
        model.transferTo(File(dir, "sub").path)
        settle()
        assertFalse(model.isEnabled)
        assertEquals(listOf("in.txt"), dir.list()!!.toList())
    }

    @Test
    fun favouritesAreStoredAsOnePathList() {
        val behavior = AppContainer.behavior
        val a = File(root, "a").apply { mkdirs() }
        val b = File(root, "b").apply { mkdirs() }
        val gone = File(root, "gone")
        // Adds a twice and also gone, a path that does not exist; the list shows a and b once
        // each.
        behavior.addFavorites(listOf(a, b, a, gone))
        assertEquals(listOf(a, b), behavior.favorites)
        behavior.removeFavorites(listOf(a))
        assertEquals(listOf(b), behavior.favorites)
        // The stored preference is a single string of paths joined by pathSeparator, and it still
        // holds gone.
        assertEquals(listOf(b.path, gone.path).joinToString(File.pathSeparator),
                app.getSharedPreferences(app.packageName + "_preferences", 0).getString("favorites", null))
        // A relative File("b") does not match the stored b, so matching uses full paths.
        assertFalse(behavior.isFavorite(File("b")))
    }

    @Test
    fun playlistFileHoldsFoldersNamesAndCueFields() {
        val playlist = AppContainer.playlist
        val file = File(playlist.playlistsDir.apply { mkdirs() }, "mixed")
        // A line starting with / opens a folder, and the names after it are relative to that
        // folder. The blank line and "bad:line" yield no track, and /music/a may appear twice.
        file.writeText("/music/a\n1.mp3\n2.mp3\n\n/music/b\nsong.flac:Artist:Album:Title:1000:2000\nbad:line\n/music/a\n3.mp3\n")
        AppContainer.model.playFiles(file, true, emptyList(), null)
        settle()
        assertEquals(listOf("/music/a/1.mp3", "/music/a/2.mp3", "/music/b/song.flac", "/music/a/3.mp3"), playlist.tracks.map { it.file.path })
        val cue = playlist.tracks[2]
        assertEquals(listOf("Artist", "Album", "Title", "1000", "2000", "true"), listOf(cue.artist, cue.album, cue.title, "${cue.startPos}", "${cue.endPos}", "${cue.isCue}"))

        AppContainer.model.removeTracks(listOf(playlist.tracks[1]))
        settle()
        // Rewriting after a removal keeps the folder lines and drops the blank and malformed
        // lines.
        assertEquals("/music/a\n1.mp3\n/music/b\nsong.flac:Artist:Album:Title:1000:2000\n/music/a\n3.mp3\n", file.readText())
    }
}
