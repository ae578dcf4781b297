/*
 * Wraps a byte payload in a KISS frame and unwraps such frames from a byte stream. encode puts a
 * port-bearing command byte after the opening FEND and escapes FEND and FESC bytes. Decoder keeps
 * its buffer and escape state between feed calls, so frames may be split across chunks. It hands
 * the first byte after FEND and the remaining bytes to onFrame.
 */
package com.dorsavo.app.dsp

import java.io.ByteArrayOutputStream

/** Minimal KISS framer (port number is bits 4-7 of the command byte). */
object Kiss {
    const val FEND = 0xC0
    const val FESC = 0xDB
    const val TFEND = 0xDC
    const val TFESC = 0xDD

    fun encode(ax25NoFcs: ByteArray, port: Int = 0): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(FEND)
        // The port goes in the upper nibble, and the lower nibble stays zero.
        out.write((port and 0x0F) shl 4)
        for (b in ax25NoFcs) {
            // Escaping keeps FEND from ever appearing inside the frame body.
            when (b.toInt() and 0xFF) {
                FEND -> { out.write(FESC); out.write(TFEND) }
                FESC -> { out.write(FESC); out.write(TFESC) }
                else -> out.write(b.toInt() and 0xFF)
            }
        }
        out.write(FEND)
        return out.toByteArray()
    }

    /** Streaming decoder: feed arbitrary chunks, gets callbacks per frame. */
    class Decoder(private val onFrame: (command: Int, data: ByteArray) -> Unit) {
        private val buf = java.io.ByteArrayOutputStream()
        /**
         * Bytes before the first FEND are dropped.
         */
        private var inFrame = false
        private var esc = false

        fun feed(b: ByteArray, len: Int = b.size) {
            for (i in 0 until len) {
                val c = b[i].toInt() and 0xFF
                if (c == FEND) {
                    // The frame needs a command byte plus at least one data byte, so back-to-back
                    // FENDs yield no callback.
                    if (inFrame && buf.size() > 1) {
                        val f = buf.toByteArray()
                        onFrame((f[0].toInt() and 0xFF), f.copyOfRange(1, f.size))
                    }
                    // Every FEND both closes the current frame and opens the next one.
                    buf.reset(); inFrame = true; esc = false
                } else if (inFrame) {
                    if (esc) {
                        // An unknown byte after FESC is stored as it is.
                        buf.write(when (c) { TFEND -> FEND; TFESC -> FESC; else -> c })
                        esc = false
                    } else if (c == FESC) esc = true else buf.write(c)
                }
            }
        }
    }
}
