/*
 * Decodes 1200-baud AFSK audio into AX.25 frames. Each PCM sample is scaled to about ±1 and fed to
 * five slicers that differ only in how mark energy is weighed against space energy. Each slicer
 * correlates against both tones and recovers bit timing with a wrapping phase accumulator. It then
 * undoes NRZI and bit stuffing and returns bytes when a closing flag ends a frame with a valid
 * FCS. deliver parses those bytes and drops copies already produced by another slicer, using a
 * shared sample clock.
 */
package com.dorsavo.app.dsp

import kotlin.collections.first
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class AfskDemodulator(
    sampleRate: Int = 8000,
    private val onFrame: (Ax25Frame) -> Unit,
) {
    // One slicer per mark-vs-space gain; a frame that passes the FCS in any of
    // them is delivered.
    private val slicers = listOf(1.0, 0.5, 2.0, 0.25, 4.0).map { Slicer(sampleRate, it) }

    // Several slicers often decode the same frame, so drop a repeat of the same
    // content seen within 16000 samples.  Oldest entries are evicted first.
    private val recent = LinkedHashMap<String, Long>()     // key → last sample counter
    private var sampleClock = 0L

    fun process(pcm: ShortArray, len: Int = pcm.size) {
        for (i in 0 until len) {
            // Dividing by 32768 maps full-scale 16-bit samples to -1.0 up to just under 1.0.
            val s = pcm[i] / 32768.0
            // Counts every input sample across calls and serves as the time base for
            // deduplication.
            sampleClock++
            for (sl in slicers) sl.sample(s)?.let { deliver(it) }
        }
    }

    private fun deliver(bytes: ByteArray) {
        val f = Ax25Frame.decode(bytes) ?: return
        // Key on the control field too, so frames that share a TNC2 text but differ in type don't dedupe.
        val key = "${f.toTnc2()}#${f.control}"
        val now = sampleClock
        val last = recent[key]
        recent[key] = now
        // Re-putting an existing key keeps its insertion position, so keys.first() is the
        // earliest-inserted entry and the map never holds more than 64 keys.
        if (recent.size > 64) recent.remove(recent.keys.first())
        // The timestamp is refreshed even on a dropped repeat; with last=100000 and now=110000 the
        // gap of 10000 is under 16000, so the frame is suppressed.
        if (last != null && (now - last) < 16000) return   // 2s @8kHz: content dedupe
        onFrame(f)
    }

    private class Slicer(private val sampleRate: Int, private val markGain: Double) {
        // Quadrature correlators at mark (1200 Hz) and space (2200 Hz), each
        // integrated over a one-bit sliding window.
        private val markOmega = 2 * PI * 1200.0 / sampleRate
        private val spaceOmega = 2 * PI * 2200.0 / sampleRate
        /**
         * Samples per bit: 8000/1200 ≈ 6.67, which rounds to 7, never below 4.
         */
        private val win = maxOf(4, (sampleRate / 1200.0).roundToInt())
        // Sliding windows of the I/Q products; markGain weights mark energy
        // against space energy.
        private val markWinI = DoubleArray(win); private val markWinQ = DoubleArray(win)
        private val spaceWinI = DoubleArray(win); private val spaceWinQ = DoubleArray(win)
        private var markSumI = 0.0; private var markSumQ = 0.0
        private var spaceSumI = 0.0; private var spaceSumQ = 0.0
        private var idx = 0
        private var sampleCount = 0L
        private var lowPass = 0.0
        // Manual PLL (overflow-clocked but with level-transition correction).
        private val pllStepQ32 = ((1200L shl 32) / sampleRate).toInt()
        private var pllPhase = 0; private var prevLevel = 0; private var lastLevel = 0
        private var shift = 0; private var ones = 0; private var inFrame = false
        private var bitCount = 0
        private val buf = ByteArray(2200)

        // Emits the completed HDLC frame (flag-stripped, bit-unstuffed, FCS checked
        // and removed) when one finishes, else null.
        fun sample(sIn: Double): ByteArray? {
            val angM = markOmega * sampleCount; val angS = spaceOmega * sampleCount
            sampleCount++
            val mI = sIn * cos(angM); val mQ = sIn * sin(angM)
            val sI = sIn * cos(angS); val sQ = sIn * sin(angS)
            // Adding the newest product and subtracting the one leaving the window keeps each sum
            // over the last win samples.
            markSumI += mI - markWinI[idx]; markSumQ += mQ - markWinQ[idx]
            spaceSumI += sI - spaceWinI[idx]; spaceSumQ += sQ - spaceWinQ[idx]
            markWinI[idx] = mI; markWinQ[idx] = mQ
            spaceWinI[idx] = sI; spaceWinQ[idx] = sQ
            idx = (idx + 1) % win
            // Positive when weighted mark energy wins; with gain 2.0, mark needs only half the
            // space energy to win.
            val diff = markGain * (markSumI * markSumI + markSumQ * markSumQ) -
                       (spaceSumI * spaceSumI + spaceSumQ * spaceSumQ)
            // One-pole smoothing with a factor of 0.5 damps sample-to-sample jitter before
            // slicing.
            lowPass += (diff - lowPass) * 0.5
            // Sample a bit when the PLL phase wraps; pull the phase in on each
            // level change.
            val level = if (lowPass > 0) 1 else 0
            val prevPhase = pllPhase
            pllPhase += pllStepQ32
            // One bit is taken per wrap, roughly every 6.67 samples at 8 kHz.
            val r: ByteArray? = if (prevPhase > 0 && pllPhase < 0) bit(level) else null
            if (level != lastLevel) {
                // Zero lies half a bit from the wrap, so scaling toward it on each transition
                // moves sampling toward bit centres.
                pllPhase = (pllPhase * 0.7).toInt()
                lastLevel = level
            }
            return r
        }

        private fun bit(l: Int): ByteArray? {
            // NRZI: an unchanged level is a 1, a change is a 0.
            val b = if (l == prevLevel) 1 else 0
            prevLevel = l
            // Keeps the last 8 bits, newest in the low bit, so 0x7E matches the flag pattern
            // 01111110.
            shift = ((shift shl 1) or b) and 0xFF
            // Flag: finish the frame in progress, if any, and start a new one.
            if (shift == 0x7E) {
                // The flag's first 7 bits were already stored, hence minus 7. A frame needs at
                // least 17 whole bytes including the FCS; 160 payload bits gives n=20 and 18
                // checked bytes.
                val payloadBits = if (inFrame) bitCount - 7 else 0
                val out: ByteArray? = if (inFrame && payloadBits >= 17 * 8 && payloadBits % 8 == 0) {
                    val n = payloadBits / 8
                    // The FCS is the final two bytes, low byte first, and covers all bytes before
                    // it.
                    val crc = (buf[n - 2].toInt() and 0xFF) or ((buf[n - 1].toInt() and 0xFF) shl 8)
                    if (Crc.x25(buf, 0, n - 2) == crc) buf.copyOf(n - 2) else null
                } else null
                // Every flag opens a new frame, so back-to-back flags just restart an empty
                // buffer.
                inFrame = true; bitCount = 0; ones = 0
                return out
            }
            if (!inFrame) return null
            // More than six 1s in a row aborts the frame until the next flag; a 0 after exactly
            // five 1s is a stuffed bit and is discarded.
            if (b == 1) { ones++; if (ones > 6) { inFrame = false; return null } }
            else { if (ones == 5) { ones = 0; return null }; ones = 0 }
            // Frames longer than the 2200-byte buffer are dropped rather than overflowing it.
            if (bitCount >= buf.size * 8) { inFrame = false; return null }
            val byi = bitCount / 8; val bi = bitCount % 8
            // Bits fill each byte LSB first, and a byte is cleared before its first bit.
            if (bi == 0) buf[byi] = 0
            if (b == 1) buf[byi] = (buf[byi].toInt() or (1 shl bi)).toByte()
            bitCount++
            return null
        }
    }
}
