/*
 * Produces APRS-IS text. passcode hashes a callsign, login puts that passcode into the connection
 * line, and rfToIs either formats a received RF frame as a gated line or refuses it. The callsign
 * passed to each builder is upper-cased before it is emitted.
 */
package com.dorsavo.app.dsp

/**
 * APRS-IS primitives used by the iGate: login/passcode auth and RF→IS packet relay.
 * Pure, unit-testable.
 */
object AprsIs {
    /** APRS-IS passcode from a callsign (hash masked to 15 bits); SSID stripped. */
    fun passcode(call: String): Int {
        val c = call.uppercase().substringBefore('-')
        var hash = 0x73E2
        var i = 0
        // Characters are taken in pairs: the first is XORed into the high byte and the second into
        // the low byte. In an odd-length call, the last character only reaches the high byte.
        while (i < c.length) { hash = hash xor (c[i].code shl 8); if (i + 1 < c.length) hash = hash xor c[i + 1].code; i += 2 }
        return hash and 0x7FFF
    }

    /** IS login line. `filter` e.g. "m/250". */
    fun login(call: String, version: String = "DorsaVo 1.0", filter: String? = null): String =
        "user ${call.uppercase()} pass ${passcode(call)} vers $version${if (filter != null) " filter $filter" else ""}\r\n"

    /**
     * Build one `SRC>DST[,WIDEx-y...],qAR,<IGATE>:payload` line from a decoded RF frame, or null
     * if this shouldn't cross to the internet (TCPIP / TCPXX / NOGATE / RFONLY in the path,
     * a query, or a third-party packet).
     */
    fun rfToIs(f: Ax25Frame, igateCall: String): String? {
        val pathStr = f.path.joinToString(",") { it.toString() }   // h-bit = '*' on each element
        // TCPIP / TCPXX / NOGATE / RFONLY, used or not → stay on RF.
        if (Regex("(^|,)(TCPIP|TCPXX|NOGATE|RFONLY)\\*?(,|$)").containsMatchIn(pathStr)) return null
        val info = f.infoText
        // Query payloads stay off the IS feed.
        if (info.startsWith("?")) return null
        // Third-party packet: don't nest a gated packet inside another.
        if (info.startsWith("}")) return null
        // A trailing star is stripped so that source and destination never look like used hops in
        // the IS line.
        val src = f.src.toString().removeSuffix("*")
        val dest = f.dest.toString().removeSuffix("*")
        // An empty path yields SRC>DST,qAR,IGATE:info with no doubled comma.
        val path = if (pathStr.isNotEmpty()) ",$pathStr" else ""
        return "$src>$dest$path,qAR,${igateCall.uppercase()}:$info"
    }
}
