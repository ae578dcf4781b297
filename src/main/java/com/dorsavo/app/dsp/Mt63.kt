/*
 * Turns text into MT63 audio and back. modulate maps each byte to 7-bit codes, spreads each code's
 * 64 chips over later symbols by the per-channel delay table, and sums 64 windowed carriers whose
 * phase flips on positive chips. Demodulator runs four timing phases a quarter symbol apart, turns
 * each channel's phase change into a soft chip, regathers characters through the same delay table
 * and decodes them with decodeChips. Sender and receiver must share bandwidth, interleave setting
 * and centerHz, since symLen, freq, delay and L all derive from them.
 */
package com.dorsavo.app.dsp

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * MT63 — the 64-channel multi-tone stream. Tones spread over [bandwidth]; each
 * 7-bit character becomes one 64-point Walsh codeword; before transmitting,
 * the chips of each character are spread over successive symbols (each channel
 * delayed by its entry in [delay]) so a burst smears evenly through all 64 chips.
 *
 * Chips are sent as differential phase (a PI flip for a positive chip) under a long
 * raised-sine window; the receiver de-interleaves them and recovers each character
 * with a Walsh correlator.
 */
internal class Mt63(val bandwidth: Int, val longInterleave: Boolean, val sampleRate: Int = 8000,
                    var centerHz: Double = 1500.0) {
    /**
     * With bandwidth 1000 this is 800 samples, 0.1 s at 8000 Hz.
     */
    val symLen = 800000 / bandwidth       // samples per symbol
    val spacing = bandwidth / 64.0
    /**
     * e.g. bandwidth 2000 long gives "MT63-2KL"; 500 short gives "MT63-500S".
     */
    val name get() = "MT63-${if (bandwidth >= 1000) "${bandwidth / 1000}K" else "$bandwidth"}${if (longInterleave) "L" else "S"}"

    // de-interleaver depth: L (long) = 64 symbols, S (short) = 33
    val L = if (longInterleave) 64 else 33
    /**
     * Every entry stays below L, so chip k of the character in slot t lands in symbol t +
     * delay[k], within both the sent stream and the receiver's history.
     */
    val delay = IntArray(64)
    init {
        // Long: k=1 gives floorMod(-1, 64) = 63, k=2 gives 61, k=3 gives 58.
        if (longInterleave) for (k in 0..63) delay[k] = Math.floorMod(-k * (k + 1) / 2, 64)
        else {
            val st = intArrayOf(3, 6, 5, 8); delay[0] = 0
            // Short: steps 3, 6, 5, 8 repeat mod 32, so delay[1..4] = 29, 23, 18, 10; a zero
            // becomes 32, keeping entries below L = 33.
            for (k in 1..63) { delay[k] = Math.floorMod(delay[k - 1] - st[(k - 1) % 4], 32); if (delay[k] == 0) delay[k] = 32 }
        }
    }

    /**
     * e.g. centre 1500 and bandwidth 1000 put channel 0 at 1000 Hz and channel 63 at 1984.375 Hz.
     */
    private fun freq(k: Int) = centerHz - bandwidth / 2.0 + k * spacing

    // ── MT63 Walsh rows: zero everywhere but position k before the transform; odd-parity rows negated
    companion object {
        private val ODD = BooleanArray(64) { Integer.bitCount(it) and 1 == 1 }
        fun codeword(c0: Int): DoubleArray {
            val c = c0 and 127; val k = c and 63
            // The low 6 bits pick the position and bit 6 negates it, then odd parity negates
            // again: 65 gives position 1, sign -1, flipped back to +1.
            val v = DoubleArray(64); v[k] = (if (c < 64) 1.0 else -1.0) * (if (ODD[k]) -1.0 else 1.0)
            Olivia.fht(v); return v
        }
        /** correlate against all 128 codewords (incl. negated) -> (char index, purity). */
        fun decodeChips(chips: DoubleArray): Pair<Int, Double> {
            // Works on a copy, takes the strongest bin and undoes the parity sign as codeword
            // applied it, so 65 decodes back to 65; purity is the peak over the 64 chips.
            val v = chips.copyOf(); Olivia.fht(v)
            var k = 0; var m = 0.0
            for (j in 0..63) if (abs(v[j]) > m) { m = abs(v[j]); k = j }
            var neg = v[k] > 0; if (ODD[k]) neg = !neg
            return Pair(if (neg) k else k + 64, m / 64)
        }
    }
    fun modulate(text: String, amplitude: Double = 0.55): ShortArray {
        val body = ArrayList<Int>()
        // e.g. code 233 goes out as 127, 105; codes above 255 keep only their low 8 bits.
        for (ch in text) { val c = ch.code and 255; if (c > 127) { body += 127; body += c - 128 } else body += c }
        // The L+8 trailing zeros let the receiver's L-deep history fill so the last real character
        // is decoded.
        val chars = IntArray(16).toList() + body + List(L + 8) { 0 }   // preamble, postamble, flush
        // The extra L symbols hold the delayed chips of the final characters; chips never set stay
        // +1.
        val nSym = chars.size + L
        val chips = Array(nSym) { DoubleArray(64) { 1.0 } }
        for (t in chars.indices) {
            val w = codeword(chars[t])
            for (k in 0..63) chips[t + delay[k]][k] = if (w[k] > 0) 1.0 else -1.0
        }
        // long raised-sine window
        val n = 2 * symLen; val half = symLen / 2
        // The window spans two symbols, so each overlaps the next symbol's window by half.
        val win = DoubleArray(n) { val s = sin(PI * (it + 0.5) / n); s * s }
        // Last sample written is symLen*(nSym+2)+half-1, inside the three spare symbols.
        val out = DoubleArray((nSym + 3) * symLen)
        val ph = DoubleArray(64) { (it * it * 0.3927) % (2 * PI) }   // de-correlated start phases
        for (t in 0 until nSym) {
            for (k in 0..63) {
                // A positive chip adds PI, so data lies only in the change from the previous
                // symbol.
                if (chips[t][k] > 0) ph[k] += PI
                // Odd channels start half a symbol late in long mode and early in short mode; the
                // extra symLen keeps early starts at index 0 or above.
                val t0 = symLen * t + symLen + (if (k % 2 == 1) (if (longInterleave) half else -half) else 0)
                val w = 2 * PI * freq(k) / sampleRate
                // Using the absolute sample index keeps each carrier continuous apart from the
                // flips.
                for (s in 0 until n) out[t0 + s] += cos(w * (t0 + s) + ph[k]) * win[s]
            }
        }
        // Starting at 1e-9 keeps the gain finite for silent output.
        var peak = 1e-9; for (v in out) peak = maxOf(peak, abs(v))
        // e.g. amplitude 0.55 puts the peak near 18021.
        val g = 32767 * amplitude / peak
        return ShortArray(out.size) { (out[it] * g).toInt().toShort() }
    }

    /** Streaming demodulator with symbol-phase bank, discriminator, phase selection,
     *  de-interleaving and Walsh correlation. */
    inner class Demodulator(private val onText: (String) -> Unit) {
        /**
         * Minimum averaged purity qa needed before a phase may emit text.
         */
        var SQUELCH = 0.38
        private val phases = 4
        private val n2 = 2 * symLen
        private val hop = symLen / phases
        // ring buffer: n2 window plus room for the half-symbol offset of the late channels
        private val bufLen = n2 + symLen
        private val ring = DoubleArray(bufLen); private var rp = 0; private var count = 0L
        private val win = DoubleArray(n2) { 0.5 - 0.5 * cos(2 * PI * it / (n2 - 1)) }  // Hann
        private var cosT = Array(64) { DoubleArray(n2) }
        private var sinT = Array(64) { DoubleArray(n2) }
        // per-bin carrier rotation over one symbol length
        private val rotRe = DoubleArray(64); private val rotIm = DoubleArray(64); private var built = Double.NaN
        /**
         * built starts as NaN, which equals nothing, so the first process call always builds;
         * later changes to centerHz rebuild.
         */
        private fun build() { built = centerHz
            for (k in 0..63) { val w = 2 * PI * freq(k) / sampleRate
                for (i in 0 until n2) { cosT[k][i] = cos(w * i) * win[i]; sinT[k][i] = -sin(w * i) * win[i] }
                // Carrier advance over one symLen, removed in symbol because tables index from the
                // window start.
                rotRe[k] = cos(w * symLen); rotIm[k] = -sin(w * symLen) } }
        private val prevRe = Array(phases) { DoubleArray(64) }; private val prevIm = Array(phases) { DoubleArray(64) }
        private val hist = Array(phases) { ArrayDeque<DoubleArray>() }     // de-interleaver chips per phase
        private val avg = Array(phases) { DoubleArray(64) }
        private val score = DoubleArray(phases)
        private var best = 0; private var lastAt = -1000000L; private var esc = false

        fun process(pcm: ShortArray, len: Int = pcm.size) {
            if (built != centerHz) build()
            for (i in 0 until len) {
                ring[rp] = pcm[i].toDouble(); rp = (rp + 1) % bufLen; count++
                if (count < bufLen || count % hop != 0L) continue
                // Runs once the ring is full, then every hop samples; p cycles 0..3, so each phase
                // sees one window per symLen.
                symbol(((count / hop) % phases).toInt())
            }
        }
        private val have = BooleanArray(phases)
        private fun symbol(p: Int) {
            val soft = DoubleArray(64); var eMax = 0.0; val e = DoubleArray(64)
            for (k in 0..63) {
                var re = 0.0; var im = 0.0
                val c = cosT[k]; val s = sinT[k]
                // rp is the oldest sample; the channels sent half a symbol later are read half a
                // symbol later, within bufLen.
                val base = rp + (if ((k % 2 == 1) == longInterleave) symLen / 2 else 0)
                for (i in 0 until n2) { val v = ring[(base + i) % bufLen]; re += c[i] * v; im += s[i] * v }
                // differential product against the previous same-phase sample
                val dr = prevRe[p][k] * re + prevIm[p][k] * im
                val di = prevRe[p][k] * im - prevIm[p][k] * re
                val rr = rotRe[k] * dr - rotIm[k] * di   // remove one symbol's carrier advance
                val mag = sqrt(dr * dr + di * di)
                avg[p][k] = if (avg[p][k] == 0.0) mag else 0.95 * avg[p][k] + 0.05 * mag
                // discriminator: sign reversed so a phase flip (positive chip) gives a positive value
                soft[k] = if (avg[p][k] > 0) (-rr / avg[p][k]).coerceIn(-2.0, 2.0) else 0.0
                prevRe[p][k] = re; prevIm[p][k] = im
                val ee = re * re + im * im; e[k] = ee; if (ee > eMax) eMax = ee
            }
            // The first window per phase only stores prev values.
            if (!have[p]) { have[p] = true; return }     // need one prior sample per bin
            // feed zeros into the de-interleave when fewer than 40 channels carry energy
            var spread = 0; for (k in 0..63) if (e[k] > eMax * 0.05) spread++
            val h = hist[p]; h.addLast(if (spread >= 40) soft else DoubleArray(64))
            if (h.size > L) h.removeFirst()
            if (h.size < L) return
            val chips = DoubleArray(64)
            // Chip k of the character sent at the oldest slot arrived delay[k] symbols later, at
            // h[delay[k]], undoing modulate's spreading.
            for (k in 0..63) chips[k] = h[delay[k]][k]
            val (ch, q) = decodeChips(chips)
            qa[p] = 0.9 * qa[p] + 0.1 * q
            // rank the phases; switch only when a rival clearly outscores the incumbent
            // so the choice cannot flicker
            for (j in 0 until phases) score[j] *= 0.97
            // Only purity above 0.3 scores, squared; the 0.97 decay lets old wins fade.
            val g = q - 0.3; if (g > 0) score[p] += g * g
            var top = 0; for (j in 1 until phases) if (score[j] > score[top]) top = j
            // e.g. an incumbent scoring 1.0 yields only to a rival above 1.25.
            if (top != best && score[top] > score[best] * 1.25) best = top
            // The half-symbol gap drops a repeat from a neighbouring phase after a switch; lastAt
            // starts far negative so the first character passes.
            if (best != p || q <= 0.34 || qa[p] <= SQUELCH || count - lastAt <= symLen / 2) return
            // After escape 127, the next code gets bit 7 set, e.g. 105 becomes 233.
            if (esc) { lastAt = count; esc = false; onText(((ch or 0x80).toChar()).toString()); return }
            when (ch) {
                0 -> { /* NUL / idle */ }
                127 -> { lastAt = count; esc = true }    // escape: next char is eighth-bit +128
                else -> if (ch in 1..126) { lastAt = count; onText(ch.toChar().toString()) }
            }
        }
        /**
         * Initialised with the other fields at construction, before any symbol call.
         */
        private val qa = DoubleArray(phases)
    }
}
