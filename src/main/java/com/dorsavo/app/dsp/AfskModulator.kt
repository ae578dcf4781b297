/*
 * Renders an AX.25 frame as 16-bit PCM AFSK. The frame with its FCS and a preamble flag count go
 * to Hdlc.frameBits and are NRZI-encoded into levels. Each level becomes a 1200 or 2200 Hz tone
 * with continuous phase.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtMost

class AfskModulator(
    private val sampleRate: Int = 8000,
    private val amplitude: Double = 0.6,
) {
    fun modulate(frame: Ax25Frame, txDelayMs: Int = 300): ShortArray {
        // 300 ms at 1200 bit/s is 360 bits, or 45 flags; never fewer than 2.
        val txdFlags = maxOf(2, txDelayMs * 1200 / 1000 / 8)
        val levels = Hdlc.nrziEncode(Hdlc.frameBits(frame.encodeWithFcs(), txdFlags))
        val nSamples = (levels.size.toLong() * sampleRate / 1200L).toInt() + 1
        val out = ShortArray(nSamples)
        var phase = 0.0
        for (n in 0 until nSamples) {
            // Maps sample n to its bit, and the clamp keeps the extra final sample on the last
            // level.
            val bitIdx = (n * 1200L / sampleRate).toInt().coerceAtMost(levels.size - 1)
            val freq = if (levels[bitIdx] == 1) 1200.0 else 2200.0
            phase += 2 * PI * freq / sampleRate
            if (phase > 2 * PI) phase -= 2 * PI
            out[n] = (sin(phase) * amplitude * 32767).roundToInt().toShort()
        }
        return out
    }
}
