/*
 * Holds the fields decoded from one APRS payload together with the frame it came from. Fields the
 * payload type does not carry stay null or empty.
 */
package com.dorsavo.app.dsp

/** A decoded APRS payload from an AX.25 frame. */
data class AprsPacket(
    val frame: Ax25Frame,          // the frame it was decoded from
    val type: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val symTable: Char? = null,
    val symCode: Char? = null,
    val comment: String = "",
    val addressee: String? = null, // MESSAGE
    val text: String? = null,      // MESSAGE
    val msgId: String? = null,     // MESSAGE
    val name: String? = null,      // OBJECT / ITEM
    val speedKnots: Double? = null,
    val courseDeg: Int? = null,
) {
    /**
     * Derived from the frame's source, with any trailing star removed.
     */
    val from: String get() = frame.src.toString().removeSuffix("*")
}
