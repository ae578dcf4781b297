/*
 * Turns a frame with FCS into the on-air tone sequence: flags around the bit-stuffed, LSB-first
 * data, then NRZI over the result of frameBits.
 */
package com.dorsavo.app.dsp

/** HDLC bit framing: LSB-first, bit-stuffing (5 ones → append 0), flag 01111110, NRZI. */
object Hdlc {
    fun frameBits(frameWithFcs: ByteArray, leadFlags: Int, tailFlags: Int = 3): IntArray {
        val bits = ArrayList<Int>(frameWithFcs.size * 10 + (leadFlags + tailFlags) * 8)
        fun flag() { for (k in 0 until 8) bits.add((0x7E ushr k) and 1) }
        repeat(leadFlags) { flag() }
        var ones = 0
        for (b in frameWithFcs) for (k in 0 until 8) {
            val bit = (b.toInt() ushr k) and 1
            bits.add(bit)
            // The counter resets after each stuffed zero; flags are added outside this loop, so
            // they are never stuffed.
            if (bit == 1) { if (++ones == 5) { bits.add(0); ones = 0 } } else ones = 0
        }
        repeat(tailFlags) { flag() }
        return bits.toIntArray()
    }

    /** NRZI: bit 0 → tone change, bit 1 → same tone. Returns tone sequence (0/1). */
    fun nrziEncode(bits: IntArray): IntArray {
        var s = 1
        // Starts on tone 1, so a leading zero bit emits tone 0.
        return IntArray(bits.size) { if (bits[it] == 0) s = s xor 1; s }
    }
}
