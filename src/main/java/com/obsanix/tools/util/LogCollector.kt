/*
 * Captures the current logcat buffer as text by running "logcat -d", which prints the log and
 * exits. Any failure is swallowed, returning whatever was read so far.
 */
package com.obsanix.tools.util

import java.io.BufferedReader
import java.io.InputStreamReader

object LogCollector {
    var enabled = false
    var tag = "Log";
    fun readLogcat(): String {
        val log = StringBuilder()
        try {
            val process = Runtime.getRuntime().exec("logcat -d")
            BufferedReader(
                InputStreamReader(process.inputStream)
            ).use { bufferedReader ->
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null)
                    log.append(line).append("\n")
            }
            // The process is ended only after its output has been read to the end.
            process.destroy()
        }
        catch (e: Exception) { }
        return log.toString()
    }
}
