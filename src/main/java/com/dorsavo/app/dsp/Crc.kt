/*
 * Computes the AX.25 FCS one bit at a time, LSB first, over data[off until off+len]; the final XOR
 * inverts it, so an empty range gives 0.
 */
package com.dorsavo.app.dsp

object Crc {
    /** CRC-16/X25: poly 0x8408 (reflected 0x1021), init 0xFFFF, reflect-in/out, xorout 0xFFFF */
    fun x25(data: ByteArray, off: Int = 0, len: Int = data.size - off): Int {
        var crc = 0xFFFF
        for (p in off until off + len) {
            crc = crc xor (data[p].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
        }
        return crc xor 0xFFFF
    }
}
