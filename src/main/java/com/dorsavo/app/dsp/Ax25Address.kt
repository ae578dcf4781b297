/*
 * Holds an AX.25 address (callsign, SSID, has-been-repeated flag) and converts it to and from text
 * such as "AB1CD-7*".
 */
package com.dorsavo.app.dsp

data class Ax25Address(val call: String, val ssid: Int = 0, val hBit: Boolean = false) {
    override fun toString() = (if (ssid == 0) call else "$call-$ssid") + (if (hBit) "*" else "")

    companion object {
        fun parse(s: String): Ax25Address {
            var t = s.trim().uppercase()
            val h = t.endsWith("*")
            if (h) t = t.dropLast(1)
            val dash = t.indexOf('-')
            val call = if (dash >= 0) t.substring(0, dash) else t
            // A non-numeric suffix becomes SSID 0, so "AB1CD-X" parses as "AB1CD", while
            // "AB1CD--1" yields -1 and fails the range check.
            val ssid = if (dash >= 0) (t.substring(dash + 1).toIntOrNull() ?: 0) else 0
            require(call.isNotEmpty() && call.length <= 6) { "bad callsign: $s" }
            require(ssid in 0..15) { "bad SSID: $s" }
            return Ax25Address(call, ssid, h)
        }
    }
}
