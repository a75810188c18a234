package com.landavio.app

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App log: each entry goes to android.util.Log and into a bounded in-memory list, and is handed to
 * onLogListener (RemoteSyncService streams it to the dashboard).
 */
object KioskLog {
    private const val MAX_ENTRIES = 500

    data class Entry(val timestamp: Long, val time: String, val level: String, val tag: String, val message: String)

    private val entries = ArrayDeque<Entry>()
    var onLogListener: ((Entry) -> Unit)? = null

    /** A copy of the kept entries, oldest first. */
    val allLogs: List<Entry>
        get() = synchronized(entries) { entries.toList() }

    fun d(tag: String, msg: String) = add("DEBUG", tag, msg) { Log.d(tag, msg) }
    fun i(tag: String, msg: String) = add("INFO", tag, msg) { Log.i(tag, msg) }
    fun w(tag: String, msg: String) = add("WARN", tag, msg) { Log.w(tag, msg) }
    fun e(tag: String, msg: String, throwable: Throwable? = null) = add("ERROR", tag, msg) { Log.e(tag, msg, throwable) }

    private fun add(level: String, tag: String, message: String, mirror: () -> Unit) {
        mirror()
        val now = System.currentTimeMillis()
        val entry = Entry(now, SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(now)), level, tag, message)
        synchronized(entries) {
            entries.addLast(entry)
            if (entries.size > MAX_ENTRIES) entries.removeFirst()
        }
        onLogListener?.invoke(entry)
    }
}
