/*
 * Holds radio state as volatile fields that any thread may write and the car screen reads, plus a
 * list of change listeners. Writers set fields and then call changed to notify listeners. The
 * copy-on-write list lets listeners be added or removed while a notification is being iterated.
 */
package com.dorsavo.app.car

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Snapshot of radio state, read by {@link RadioScreen}.  {@link commandSink} is how
 * Auto sends commands (channel up/down) back to the app.
 */
object RadioStatus {
    @Volatile var radioOpen = false
    @Volatile var transmitting = false
    @Volatile var channel = "DorsaVo"        // selected channel name
    @Volatile var mode = ""                  // mode of the selected channel
    @Volatile var caller = ""                // who's keying
    @Volatile var talkgroup = ""             // talkgroup, when present
    @Volatile var dbm: Double? = null        // RX level
    @Volatile var receiving = false
    @Volatile var monitor = false            // monitor on
    @Volatile var commandSink: ((String) -> Unit)? = null

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners run on the caller's thread, in registration order.
     */
    fun changed() = listeners.forEach {
        // never let one bad listener break the rest
        try { it() } catch (_: Exception) {}
    }
}
