/*
 * Decides whether a received AX.25 frame should be relayed, and returns the rewritten copy if so.
 * handle drops our own frames and recent duplicates, then acts only on the first path element
 * without the H-bit. The seen map is the only state kept between calls. It is pruned of stale keys
 * before each lookup and gets a new key only when a frame is returned.
 */
package com.dorsavo.app.dsp

/**
 * APRS-lite digipeater logic (WIDEn-N). Pure function: feed it a received frame, get a
 * rebroadcast frame or null. No Android/IO, so it is unit-testable.
 *
 * Rules implemented:
 *  - Never repeat a frame we originated or already repeated (dupe window by src>dst:info).
 *  - Find the first un-used path element.
 *  - Our own call → replace it with our call, H-bit set.
 *  - Configured alias (e.g. WIDE1-1) → replace it with our call, H-bit set.
 *  - WIDEn-N (n≤maxHops, N≤n): decrement N in place; N reaching 0 also sets its H-bit.
 *    Our call (H-bit set) is inserted in front of it; if the path is already full, drop.
 */
class AprsDigipeater(
    var myCall: String,                         // our call-sign, with optional SSID
    var aliases: Set<String> = setOf("WIDE1-1"),// explicit digi calls that identify us
    var maxHops: Int = 2,                       // largest WIDE n we will relay
    private val dupeWindowMs: Long = 30_000L,
) {
    // LinkedHashMap keeps insertion order; expire old keys on lookup.
    private val seen = LinkedHashMap<String, Long>()

    /** Returns the frame to transmit, or null (drop: not for us, out of policy, or duplicate). */
    fun handle(f: Ax25Frame, nowMs: Long = System.currentTimeMillis()): Ax25Frame? {
        // Parsed on every call, so a change to myCall takes effect on the next frame without
        // building a new digipeater.
        val me = Ax25Address.parse(myCall)
        // 1. Never loop our own originated frames.
        if (f.src.call == me.call && f.src.ssid == me.ssid) return null

        // 2. Dupe window.
        val dupeKey = "${f.src}>${f.dest}:${f.infoText}"
        // Expiry runs before the lookup. A key exactly dupeWindowMs old still counts as a
        // duplicate, while one a millisecond older is removed and its frame can be relayed again.
        seen.entries.removeIf { nowMs - it.value > dupeWindowMs }
        if (seen.containsKey(dupeKey)) return null

        // 3. First unused path element.
        val idx = f.path.indexOfFirst { !it.hBit }
        // An empty path, or one whose elements are all used, leaves no hop for us.
        if (idx < 0) return null
        val t = f.path[idx]
        val path = f.path.toMutableList()
        val tStr = t.toString()

        // Order matters here: our call and the aliases are tested before the WIDE pattern. So with
        // the default aliases, a WIDE1-1 element is replaced by our call rather than decremented.
        when {
            // Path explicitly addressed to our own call: mark it used.
            t.call == me.call && t.ssid == me.ssid -> {
                path[idx] = me.copy(hBit = true)
            }
            tStr in aliases -> {                             // e.g. "WIDE1-1"
                path[idx] = me.copy(hBit = true)
            }
            Regex("^WIDE([1-7])$").matches(t.call) && t.ssid > 0 -> {
                val n = t.call.last() - '0'
                // Example with maxHops 2: WIDE2-2 passes and gives [ME*, WIDE2-1]. WIDE3-3 is
                // dropped because n is 3, and WIDE2-3 is dropped because it claims more hops than
                // n allows.
                if (n > maxHops || t.ssid > n) return null   // hop count out of policy
                val remaining = t.ssid - 1
                if (remaining == 0) {
                    path[idx] = t.copy(ssid = 0, hBit = true)        // last hop: mark used
                } else {
                    path[idx] = t.copy(ssid = remaining)             // decrement in place
                }
                // The check runs after the element has been rewritten. A path already holding
                // eight elements is dropped, so it never grows past the AX.25 limit of eight
                // digipeaters.
                if (path.size >= 8) return null                      // no room to insert us
                path.add(idx, me.copy(hBit = true))                  // insert us
            }
            else -> return null                               // not addressed to us / unknown alias
        }
        // Only relayed frames are remembered; a frame dropped by policy leaves no key behind.
        seen[dupeKey] = nowMs
        return f.copy(path = path)
    }
}
