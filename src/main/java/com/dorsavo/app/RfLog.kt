/*
 * Both methods are synchronized, so threads can log concurrently. Lines are timed from the
 * object's first use.
 */
package com.dorsavo.app

import android.os.SystemClock
import java.util.Locale
import kotlin.collections.ArrayDeque

/** In-memory trace log: lines stamped with seconds since start, keeping the last 120. */
object RfLog {
    private val t0 = SystemClock.elapsedRealtime()
    private val lines = ArrayDeque<String>()
    @Synchronized fun add(s: String) {
        // A line added 3.456 s after start reads "3.46 text".
        lines.addLast(String.format(Locale.US, "%.2f %s", (SystemClock.elapsedRealtime() - t0) / 1000.0, s))
        while (lines.size > 120) lines.removeFirst()
    }
    @Synchronized fun dump(): String = lines.joinToString("\n")
}
