/*
 * Reads a cue sheet in the constructor, one line at a time, collecting the audio files it names
 * and a Track for each INDEX 01 entry. Parsing state such as the current file, performer, titles
 * and track number carries from line to line, so the order of lines decides which values each
 * track gets. Once all lines are read, each track's end is set from the next track in the same
 * file. An exception while reading leaves both lists empty.
 */
package com.obsanix.hikiplayer.model

import com.obsanix.tools.util.CommonUtils
import com.obsanix.tools.util.TextFormat
import java.io.File

class CueSheet(cueFile: File) {

	val files = mutableListOf<File>()
	val tracks = mutableListOf<Track>()

	private var trackNumber = 0
	private var currentFile = ""
	private var performer = ""
	private var albumTitle = ""
	private var trackTitle = ""

	init {
		cueFile.parentFile?.let { dir ->
			if (dir.exists() && cueFile.exists()) {
				try {
					CommonUtils.forEachLine(cueFile) {
						parseLine(it, dir)
					}
					if (tracks.isNotEmpty()) {
						for (i in tracks.indices) {
							val t = tracks[i]
							// For starts 0 and 180000 in one file, the first track ends at 180000
							// and the last gets -1, as does a track whose successor is in a
							// different file.
							t.endPos = if (i < tracks.size-1 && t.file == tracks[i+1].file) tracks[i+1].startPos else -1
						}
					}
				} catch (e: Exception) {
					// clear tracks
					tracks.clear()
					files.clear()
				}
			}
		}
	}

	private fun parseLine(row: String, dir: File) {
		val line = row.trim()
		when {
			line.startsWith("PERFORMER") -> performer = parsePerformer(line) ?: performer
			line.startsWith("FILE ") -> parseFile(line)?.let {
				currentFile = it
				files.add(resolveAudioFile(dir, it))
			}
			// Reads the two characters after "TRACK ", so "TRACK 03 AUDIO" gives 3; anything
			// unparseable gives 0.
			line.startsWith("TRACK ") && line.endsWith(" AUDIO") -> trackNumber = TextFormat.parseIntOrNull(line.substring(6, 8)) ?: 0
			// A TITLE seen before any FILE line names the album; later ones name the next track.
			line.startsWith("TITLE ") -> parseTitle(line)?.let { if (currentFile.isEmpty()) albumTitle = it else trackTitle = it }
			line.startsWith("INDEX 01 ") -> parseIndex(line).let {
				if (it >= 0 && currentFile.isNotEmpty()) {
					if (trackTitle.isEmpty()) trackTitle = "Track $trackNumber"
					files.lastOrNull()?.let { f -> tracks.add(Track(f, performer, albumTitle, trackTitle, it, -1, true)) }
					trackTitle = ""
				}
			}
		}
	}

	private fun parsePerformer(line: String) =
		if (line[10] == '"') {
			val i = line.lastIndexOf('"')
			if (i < 7) null else line.substring(11, i)
		}
		else line.substring(10)

	private fun parseFile(line: String) =
		if (line[5] == '"') {
			val i = line.lastIndexOf('"')
			if (i < 7) null else line.substring(6, i)
		}
		else {
			val i = line.lastIndexOf(' ')
			if (i < 6) null else line.substring(5, i)
		}

	private fun parseTitle(line: String) =
		if (line[6] == '"') {
			val i = line.lastIndexOf('"')
			if (i < 8) null else line.substring(7, i)
		}
		else {
			if (line.length < 7) null else line.substring(6)
		}

	// position in milliseconds from an "INDEX 01 mm:ss:ff" line
	private fun parseIndex(line: String) =
		if (line[11] == ':' && line[14] == ':') {
			((TextFormat.parseIntOrNull(line.substring(9, 11)) ?: 0)*60 + (TextFormat.parseIntOrNull(line.substring(12, 14)) ?: 0)) * 1000
		} else -1

	private fun resolveAudioFile(dir: File, file: String): File {
		var f = File(dir, file)
		if (!f.exists()) {
			val f2 = listOf("flac", "wav", "ape", "wv", "m4a", "mpc").map {
				File(dir, CommonUtils.stripExtension(file) + "." + it)
			}.firstOrNull { it.exists() }
			if (f2 != null) f = f2
		}
		return f
	}
}
