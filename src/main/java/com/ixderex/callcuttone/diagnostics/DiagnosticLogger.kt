/*
 * Every d, w and e call writes to logcat first and then appends one timestamped line to a single
 * file, followed by the stack trace when a throwable is given. One lock orders appends and clear
 * within the process. Only clear shrinks the file, and the next append recreates both the folder
 * and the file.
 */
package com.ixderex.callcuttone.diagnostics

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs to logcat and also appends each line, timestamped, to one file under the app's files dir,
 * so a user can share what happened (Profile → Diagnostic Log). The FileProvider exposes the
 * diagnostics/ folder (res/xml/file_paths.xml).
 */
object DiagnosticLogger {
    private const val DIR = "diagnostics"
    private const val FILE = "diagnostic_log.txt"
    private val lock = Any()

    fun d(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
        append(context, "D", tag, message, throwable)
    }

    fun w(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        append(context, "W", tag, message, throwable)
    }

    fun e(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        append(context, "E", tag, message, throwable)
    }

    /**
     * Only builds the path; nothing is created here, so the file may not exist yet.
     */
    fun getFile(context: Context): File = File(File(context.filesDir, DIR), FILE)

    /**
     * False when the file is missing, is a directory, or is empty.
     */
    fun hasContent(context: Context): Boolean = getFile(context).let { it.isFile && it.length() > 0 }

    fun clear(context: Context) {
        synchronized(lock) { getFile(context).delete() }
    }

    private fun append(context: Context, level: String, tag: String, message: String, throwable: Throwable?) {
        // A new formatter is made on each call, because SimpleDateFormat keeps mutable state and
        // calls may come from several threads. Each line reads as the time, then for example
        // W/Tag: message.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val line = buildString {
            append("$time $level/$tag: $message\n")
            if (throwable != null) append(Log.getStackTraceString(throwable)).append('\n')
        }
        // A failed write must never break the caller; the line is still in logcat.
        try {
            synchronized(lock) {
                val file = getFile(context)
                file.parentFile?.mkdirs()
                file.appendText(line)
            }
        } catch (e: Exception) {
            Log.w("DiagnosticLogger", "Could not write the diagnostic log: ${e.message}")
        }
    }
}
