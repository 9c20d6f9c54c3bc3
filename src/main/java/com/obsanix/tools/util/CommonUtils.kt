/*
 * File and path helpers that report failure as false or null rather than throwing. Most catch
 * exceptions, print and log them, then return a failure value. The path helpers only split strings
 * on the last '.' or '/'. Line reading goes through forEachReaderLine, which readText and
 * readFileText build on. Copying and deleting recurse into directories.
 */
package com.obsanix.tools.util

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.Reader

object CommonUtils {

    fun createFile(file: File): Boolean {
        val created = try {
            // Returns false when the file already exists, without touching it.
            !file.exists() && file.createNewFile()
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
        return created ?: false
    }

    fun createDirectories(dir: File): Boolean {
        val created = try {
            // mkdirs also returns false when the directory already exists.
            dir.mkdirs()
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
        return created ?: false
    }

    fun getExtension(path: String): String {
        val idx = path.lastIndexOf('.')
        // No dot, or a dot at index 0 as in ".profile", gives ""; "a/B.TXT" gives "txt".
        return if (idx < 1) "" else path.substring(idx + 1).toLowerCase()
    }

    fun stripExtension(path: String): String {
        val idx = path.lastIndexOf('.')
        // "photo.jpg" gives "photo", while ".profile" comes back unchanged.
        return if (idx < 1) path else path.substring(0, idx)
    }

    fun getParentDir(path: String): String {
        val i = path.lastIndexOf('/')
        // "a/b/c" gives "a/b", "/a" gives "", and a path with no slash also gives "".
        return if (i < 0) "" else path.substring(0, i)
    }

    fun forEachLine(file: File, callback: (line: String) -> Unit): Boolean {
        // The checks short-circuit, so no FileReader is opened for a missing or unreadable file.
        return file.exists() && file.isFile && file.canRead() && forEachReaderLine(FileReader(file), callback)
    }

    fun writeText(file: File, text: String): Boolean {
        val result = try {
            BufferedWriter(FileWriter(file)).use { writer -> writer.write(text) }
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
        // use returns Unit on success, so a non-null result means the write finished and the
        // writer was closed.
        return result != null
    }

    fun hasPermission(ctx: Context, permission: String): Boolean {
        val granted = try {
            ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
        return granted ?: false
    }

    fun deleteRecursively(file: File): Boolean {
        return when {
            file.exists() && file.isDirectory -> {
                // A null listing counts as empty, and all stops at the first child that fails to
                // delete.
                val allDeleted = (file.listFiles() ?: emptyArray()).all { deleteRecursively(it) }
                // A directory must be empty before delete can remove it, so it goes last.
                allDeleted && file.delete()
            }
            file.exists() && file.isFile -> file.delete()
            else -> false
        }
    }

    // Renames through a temporary name so a failed rename can be rolled back
    fun renameFile(oldFile: File, newName: String): Boolean {
        val tmpFile = try {
            File.createTempFile("temp", "", oldFile.parentFile)
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
        // Without a temporary name, this falls back to one direct rename.
        if (tmpFile == null) return oldFile.renameTo(File(oldFile.parent, newName))
        val tmpName = tmpFile.name
        // The placeholder is deleted so that its now-free name can receive the old file.
        return tmpFile.delete() && File(oldFile.parent, tmpName).let {
            // If the second rename fails, the file is moved back to its old name.
            oldFile.renameTo(it) && it.renameTo(File(oldFile.parent, newName)).also { success ->
                if (!success) it.renameTo(oldFile)
            }
        }
    }

    fun copyFile(source: File, target: File): Boolean {
        if (source.isDirectory) {
            if (!target.exists()) target.mkdir()
            // A null listing counts as success, and copying stops at the first entry that fails.
            return source.list()?.all { copyFile(File(source, it), File(target, it)) } ?: true
        }
        return try {
            // use closes both streams, also when opening or copying fails.
            FileInputStream(source).use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(8192)
                    do {
                        // read returns -1 at the end of the stream, which ends the loop.
                        val count = input.read(buffer)
                        if (count > 0) output.write(buffer, 0, count)
                    } while (count > 0)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun forEachReaderLine(reader: Reader, callback: (line: String) -> Unit): Boolean {
        val result = try {
            // The callback gets each line without its terminator, and use closes the reader either
            // way.
            BufferedReader(reader).use { it.forEachLine(callback) }
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
        return result != null
    }

    fun readText(reader: Reader): String? {
        val builder = StringBuilder()
        return if (forEachReaderLine(reader) {
                // The separator goes only between lines, so lines "a" and "b" give "a\nb", and a
                // final newline is not kept.
                if (builder.isNotEmpty()) builder.append('\n')
                builder.append(it)
            }) builder.toString() else null
    }

    fun readFileText(file: File): String? {
        // null means either an unreadable file or a failed read.
        return if (file.exists() && file.isFile && file.canRead()) readText(FileReader(file)) else null
    }
}
