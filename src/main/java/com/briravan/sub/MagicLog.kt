/*
 * Writes timestamped entries to a private text file and mirrors each one to Logcat. It also offers
 * readers for the whole log or its tail, plus a way to clear it. Until init has run, log reaches
 * only Logcat, and one lock serialises trimming, appending, reading and clearing.
 */
package com.briravan.sub

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Файловый лог приложения (тихие сбои + крэши) в filesDir/magic_app_log.txt.
 * При превышении размера старая половина файла отбрасывается.
 */
object MagicLog {
    private const val MAX_BYTES = 256 * 1024
    /**
     * Used only inside synchronized(lock), because SimpleDateFormat is not thread-safe.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    /**
     * Volatile lets log check the file without taking the lock, and init never replaces a file
     * once it is set.
     */
    @Volatile private var file: File? = null
    private val lock = Any()

    fun init(context: Context) {
        synchronized(lock) {
            if (file == null) file = File(context.applicationContext.filesDir, "magic_app_log.txt")
        }
    }

    fun log(level: String, tag: String, msg: String, tr: Throwable? = null) {
        if (level == "E" || level == "CRASH") Log.e(tag, msg, tr) else Log.i(tag, msg)
        val f = file ?: return
        synchronized(lock) {
            runCatching {
                // Past the limit the older half of the characters is dropped before appending. For
                // example, a 300,000-character text keeps its last 150,000.
                if (f.exists() && f.length() > MAX_BYTES) {
                    val text = f.readText()
                    f.writeText(text.substring(text.length / 2))
                }
                val sb = StringBuilder()
                sb.append(fmt.format(Date())).append(' ').append(level).append(" [").append(tag).append("] ").append(msg).append('\n')
                tr?.let { sb.append(Log.getStackTraceString(it)).append('\n') }
                f.appendText(sb.toString())
            }
        }
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) = log("E", tag, msg, tr)
    fun i(tag: String, msg: String) = log("I", tag, msg)

    fun read(): String =
        synchronized(lock) { runCatching { file?.takeIf { it.exists() }?.readText() }.getOrNull().orEmpty() }

    fun readTail(maxChars: Int): String =
        read().let { if (it.length > maxChars) "…" + it.substring(it.length - maxChars) else it }

    fun clear(): Result<Unit?> = synchronized(lock) { runCatching { file?.writeText("") } }

    /** Подключить перехват необработанных исключений — пишет в лог, затем отдаёт штатному обработчику. */
    fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            runCatching { log("CRASH", "Uncaught", "thread=${thread.name}: ${t.javaClass.name}: ${t.message}", t) }
            // Passing the exception on afterwards keeps the normal crash handling once the entry
            // has been written.
            previous?.uncaughtException(thread, t)
        }
    }
}
