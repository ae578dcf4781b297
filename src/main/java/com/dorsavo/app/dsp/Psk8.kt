/*
 * Turns text into 8-PSK audio samples and decodes such audio back into text, one character at a
 * time. The transmit path runs text through bitsFor, splits the bits into tribits, maps each
 * tribit to a phase step through STEP and synthesizes the steps in modulateSteps. On receive,
 * Demodulator.process mixes the PCM down to baseband, and sample filters it and forms
 * symbol-to-symbol phase differences. Each decision is mapped back to tribits through BITS, and
 * bit reassembles the varicode characters. Both directions read centerHz at call time, so a change
 * applies to the next call.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 8-PSK modem with varicode text.
 *
 * Wire format: preamble of step-4 symbols (180° per symbol) · NUL varicode ·
 * varicode(text) · NUL varicode, zero-padded to whole tribits · 32 step-4 symbols (tribit 000).
 * Each tribit selects a differential phase step of k·45°; symbol transitions
 * are raised-cosine shaped and mixed onto a carrier at centerHz.
 */
class Psk8(val baud: Int, val sampleRate: Int = 8000, var centerHz: Double = 1500.0) {
    /**
     * Samples per symbol, truncated, so for example 8000/125 = 64 and 8000/1000 = 8.
     */
    val sps = sampleRate / baud

    val name get() = "8PSK$baud"

    // ── varicode ──────────────────────────────────────────────
    private fun bitsFor(text: String): String {
        val sb = StringBuilder("$NUL")
        // Characters whose code has no CODE entry are sent as the entry for code 63.
        for (ch in text) sb.append(CODE[ch.code.takeIf { it in CODE } ?: 63])
        sb.append("$NUL")
        // Padding lets modulate always slice whole three-bit groups. An empty text gives two
        // 11-bit NUL codes, 22 bits, padded to 24.
        while (sb.length % 3 != 0) sb.append('0')
        return sb.toString()
    }

    /**
     * At 125 baud this gives 32 symbols and at 1000 baud gives 500, so the preamble always lasts
     * at least a quarter second apart from the 32-symbol floor.
     */
    private fun preamble(): Int = max(32, baud / 2)

    /**
     * Counts the same symbols that modulate emits. For empty text at 125 baud that is (8 + 32 +
     * 32) / 125 = 0.576 s, which excludes the extra ramp-down symbol added by modulateSteps.
     */
    fun airtime(text: String): Double =
        (bitsFor(text).length / 3 + preamble() + 32).toDouble() / baud

    // ── modulator: differential phase steps + raised-cosine transitions ──
    fun modulate(text: String, amplitude: Double = 0.7): ShortArray {
        val b = bitsFor(text)
        val steps = ArrayList<Int>()
        repeat(preamble()) { steps.add(4) }            // preamble: 180° per symbol
        var i = 0
        // Lookup cannot fail, because b holds only '0' and '1' in multiples of three and STEP
        // covers all eight tribits.
        while (i < b.length) { steps.add(STEP[b.substring(i, i + 3)]!!); i += 3 }
        repeat(32) { steps.add(4) }                    // tail: tribit 000, decoded as no character
        return modulateSteps(steps, amplitude)
    }

    /** Synthesize a sequence of phase steps, each advancing the phase by k·45°. */
    fun modulateSteps(steps: List<Int>, amplitude: Double = 0.7): ShortArray {
        // One extra symbol length holds the closing ramp to silence.
        val out = ShortArray((steps.size + 1) * sps)
        // pr and pi hold the previous symbol's unit phasor, starting at phase 0, and n indexes
        // output samples across all symbols.
        var ph = 0.0; var pr = 1.0; var pi = 0.0; var n = 0
        val g = Short.MAX_VALUE * amplitude
        val w = 2 * PI * centerHz / sampleRate
        for (k in steps) {
            ph += k * PI / 4
            val nr = cos(ph); val ni = sin(ph)
            for (t in 0 until sps) {
                // Weight a falls from 1 to near 0 across the symbol, blending the previous phasor
                // into the new one so phase jumps are smoothed.
                val a = 0.5 + 0.5 * cos(PI * t / sps)
                val re = pr * a + (1 - a) * nr
                val im = pi * a + (1 - a) * ni
                // Takes the real part of the baseband phasor times exp(j·w·n), which places the
                // signal at centerHz.
                out[n] = ((cos(w * n) * re - sin(w * n) * im) * g).toInt().toShort(); n++
            }
            pr = nr; pi = ni
        }
        for (t in 0 until sps) {   // raised-cosine ramp down to silence
            val a = 0.5 + 0.5 * cos(PI * t / sps)
            out[n] = ((cos(w * n) * pr - sin(w * n) * pi) * g * a).toInt().toShort(); n++
        }
        return out
    }

    /**
     * Differentially-coherent receiver. Up to 16 symbol-timing candidate rows;
     * every sample hop feeds one row, and half a symbol after the best row's
     * turn a decision is taken from its differential phase (quantized to k·45°).
     */
    inner class Demodulator(
        private val onText: (String) -> Unit,
        private val onSymbol: ((diffPhase: Double, quality: Double) -> Unit)? = null
    ) {
        // Hamming-windowed sinc low-pass, cutoff 0.8·baud
        private val taps = DoubleArray(sps * 4 or 1).also { t ->
            for (i in t.indices) {
                // Offset from the centre tap. The length sps*4 or 1 is always odd, so x runs
                // symmetrically, for example −128..128 for 257 taps at sps 64.
                val x = i - t.size / 2
                val u = 0.8 * baud / sampleRate
                val wv = if (x == 0) 1.0 else sin(2 * PI * u * x) / (2 * PI * u * x)
                val win = 0.54 - 0.46 * cos(2 * PI * i / (t.size - 1)) // Hamming
                t[i] = wv * win
            }
            // Normalizing to unit sum gives the filter unity gain at DC.
            val s = t.sum(); for (i in t.indices) t[i] /= s
        }
        private val ringI = DoubleArray(taps.size); private val ringQ = DoubleArray(taps.size)
        private var rp = 0
        /**
         * Rows per symbol. At 8000 Hz every listed baud gives phases·hop = sps, for example 16·4 =
         * 64 and 8·1 = 8, so each row is fed once per symbol.
         */
        private val phases = sps.coerceAtMost(16)
        private val hop = sps / phases                // sample stride per candidate row
        private val prevI = DoubleArray(phases); private val prevQ = DoubleArray(phases)
        // per-row exponentially averaged 8th-power resultant and magnitude
        private val mRe = DoubleArray(phases); private val mIm = DoubleArray(phases)
        private val mAbs = DoubleArray(phases)
        private val lastR = DoubleArray(phases); private val lastI = DoubleArray(phases)
        private var best = 0; private var sinceDecision = 0
        private var lock = 0.0
        private val buf = StringBuilder(); private var synced = false
        var SQUELCH = 0.35   // minimum lock needed to decode
        private val pending = StringBuilder(); private var count = 0L
        private var nco = 0.0

        fun process(pcm: ShortArray, len: Int = pcm.size) {
            val w = 2 * PI * centerHz / sampleRate
            for (i in 0 until len) {
                val s = pcm[i].toDouble()
                // Multiplying by exp(−j·nco) shifts centerHz to 0 Hz.
                ringI[rp] = s * cos(nco); ringQ[rp] = -s * sin(nco)   // mix down to baseband
                rp = (rp + 1) % taps.size; nco += w
                // Keeps nco bounded so precision does not degrade over long runs.
                if (nco > 2 * PI) nco -= 2 * PI
                count++
                if (count % hop == 0L) sample(((count / hop) % phases).toInt())
            }
        }

        /**
         * Row p receives the filtered sample once per symbol, so its differential product compares
         * two samples one symbol apart at the same timing offset.
         */
        private fun sample(p: Int) {
            var si = 0.0; var sq = 0.0
            var j = rp
            // The walk starts at rp, which is the oldest stored sample, and wraps through the
            // whole ring.
            for (t in taps) { si += ringI[j] * t; sq += ringQ[j] * t; j++; if (j == taps.size) j = 0 }
            // differential product with this row's previous symbol
            val dr = prevI[p] * si + prevQ[p] * sq
            // Together with the previous line this computes current × conj(previous), whose angle
            // is the phase step between the two symbols.
            val di = prevI[p] * sq - prevQ[p] * si
            prevI[p] = si; prevQ[p] = sq
            val mag = hypot(dr, di) + 1e-9
            val a8 = 8 * atan2(di, dr)   // 8× phase strips the 8-PSK modulation
            // Raising to the 8th power maps all eight step angles onto one, so these averages
            // accumulate any steady rotation and their size measures how cleanly this row sits on
            // the constellation.
            mRe[p] = mRe[p] * 0.97 + 0.03 * mag * cos(a8)
            mIm[p] = mIm[p] * 0.97 + 0.03 * mag * sin(a8)
            mAbs[p] = mAbs[p] * 0.97 + 0.03 * mag
            lastR[p] = dr; lastI[p] = di
            sinceDecision++
            if (p != (best + phases / 2) % phases || sinceDecision < phases / 2) return
            sinceDecision = 0
            // decision: phase relative to the row's averaged rotation; lock tracks cos(8·phase)
            val nat = atan2(mIm[best], mRe[best]) / 8
            val ph = atan2(lastI[best], lastR[best]) - nat
            // Lock is a slow average of cos(8·ph), which is 1 when ph lands exactly on a 45°
            // multiple. Weak rows and faded symbols contribute 0.
            lock = lock * 0.985 + 0.015 * (
                if (mAbs[best] > 50 && hypot(lastR[best], lastI[best]) > 0.05 * mAbs[best])
                    cos(8 * ph) else 0.0)
            // When onSymbol is set, it receives every decision and no text is decoded.
            onSymbol?.let { it(ph, lock) } ?: run {
                if (lock >= SQUELCH) {
                    // Example: ph = 1.6 rad gives 1.6/0.785 ≈ 2.04, step 2, bits "010". ph = −0.8
                    // gives −1, which mod 8 becomes step 7.
                    val step = ((ph / (PI / 4)).roundToInt()).mod(8)
                    for (b in BITS[step]) bit(b)
                } else { buf.setLength(0); synced = false; pending.setLength(0) }  // below squelch: reset decoder state
            }
            // Timing: move to a neighbouring row when its resultant is clearly stronger.
            var top = best; var et = hypot(mRe[best], mIm[best])
            for (d in intArrayOf(-1, 1)) {
                val k = (best + d).mod(phases); val e = hypot(mRe[k], mIm[k])
                // The 2% margin keeps the timing from flipping between two nearly equal
                // neighbours.
                if (e > 1.02 * et) { et = e; top = k }
            }
            val e0 = hypot(mRe[best], mIm[best])
            // With lock below 0.3 any row may win, but only if it beats both the neighbour result
            // and 1.3× the current row.
            if (lock < 0.3) for (k in 0 until phases) {                    // low lock: search all rows
                val e = hypot(mRe[k], mIm[k])
                if (e > maxOf(et, 1.3 * e0)) { et = e; top = k }
            }
            best = top
        }

        private fun bit(b: Char) {
            // Each CODE entry ends in "00", so a '1' following "00" ends a character. The buffer,
            // including its trailing zeros, is looked up whole.
            if (b == '1' && buf.length >= 3 && buf.endsWith("00")) {
                val c = DECODE[buf.toString()]
                // A decoded NUL marks sync; before it, characters are held
                // until three have arrived.
                if (c != 0 && c != null) {
                    if (synced) onText(c.toChar().toString())
                    else {
                        pending.append(c.toChar())
                        if (pending.length >= 3) { synced = true; onText(pending.toString()); pending.setLength(0) }
                    }
                }
                if (c == 0) {
                    synced = true; pending.setLength(0)
                }
                buf.setLength(0)
            }
            // Zeros are dropped while the buffer is empty, so every buffered code starts with '1'.
            if (buf.isEmpty() && b == '0') return
            buf.append(b)
            // Bits that match no code cannot grow the buffer past 24.
            if (buf.length > 24) buf.setLength(0)
        }
    }

    companion object {
        val BAUDS = intArrayOf(125, 250, 500, 1000)
        private const val NUL = "11101011100"
        val CODE = mapOf(
            0 to "11101011100",9 to "11110000000",10 to "11110100000",13 to "10101100",32 to "100",
            33 to "111000000",34 to "111111100",35 to "1011011000",36 to "1010101000",37 to "1010100000",
            38 to "1000000000",39 to "110111100",40 to "111110100",41 to "111110000",42 to "1010110100",
            43 to "111100000",44 to "10100000",45 to "111011000",46 to "111010100",47 to "111101000",
            48 to "11100000",49 to "11110000",50 to "101000000",51 to "101010100",52 to "101110100",
            53 to "101100000",54 to "101101100",55 to "110100000",56 to "110000000",57 to "110101100",
            58 to "111101100",59 to "111111000",60 to "1011000000",61 to "111011100",62 to "1010111100",
            63 to "111010000",64 to "1010000000",65 to "10111100",66 to "100000000",67 to "11010100",
            68 to "11011100",69 to "10111000",70 to "11111000",71 to "101010000",72 to "101011000",
            73 to "11000000",74 to "110110100",75 to "101111100",76 to "11110100",77 to "11101000",
            78 to "11111100",79 to "11010000",80 to "11101100",81 to "110110000",82 to "11011000",
            83 to "10110100",84 to "10110000",85 to "101011100",86 to "110101000",87 to "101101000",
            88 to "101110000",89 to "101111000",90 to "110111000",91 to "1011101000",92 to "1011010000",
            93 to "1011101100",94 to "1011010100",95 to "1010110000",96 to "1010101100",97 to "10100",
            98 to "1100000",99 to "111000",100 to "110100",101 to "1000",102 to "1010000",
            103 to "1011000",104 to "110000",105 to "11000",106 to "10000000",107 to "1110000",
            108 to "101100",109 to "1000000",110 to "11100",111 to "10000",112 to "1010100",
            113 to "1111000",114 to "100000",115 to "101000",116 to "1100",117 to "111100",
            118 to "1101100",119 to "1101000",120 to "1110100",121 to "1011100",122 to "1111100",
            123 to "1011011100",124 to "1010111000",125 to "1011100000",126 to "1011110000")
        /**
         * Reverse lookup from code string to character code, used by bit.
         */
        private val DECODE = CODE.entries.associate { (k, v) -> v to k }
        // Tribit string for each phase step k (k·45°).
        val BITS = arrayOf("001", "110", "010", "100", "000", "111", "011", "101")
        /**
         * Inverse of BITS, so the modulator and the receiver's decision share one tribit mapping.
         */
        private val STEP = BITS.indices.associate { BITS[it] to it }
    }
}
