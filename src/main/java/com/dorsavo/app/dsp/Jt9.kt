/*
 * Turns a text message into JT9 channel tones and audio, and recovers messages from received
 * audio. The encoder packs the message with JtMessage, runs it through a 32-bit shift register
 * with two parity taps, interleaves the result and Gray-maps it onto the data symbols. The decoder
 * resamples to 12 kHz, takes quarter-symbol-stepped power spectra, finds sync peaks, and turns
 * each candidate into soft bits for a best-first stack search. The encoder and the stack search
 * must use the same SYNC, DATA, ILV tables, tap masks and bit order, or decodes fail.
 */
package com.dorsavo.app.dsp

import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * JT9: 85 symbols of NSPS samples at 12 kHz, 9 tones (tone 0 on the 16 sync
 * positions, tones 1..8 carrying 3 Gray-coded bits each). 72 message bits plus
 * tail go through a K=32 r=1/2 convolutional code and a bit-reversal interleaver;
 * decoding uses a stack sequential decoder.
 */
object Jt9 {
    const val FS = 12_000
    const val NSPS = 6_912
    private const val NF = 16_384
    /**
     * The hop is a quarter symbol (1728 samples), so symbol k of a transmission starting at frame
     * t0 sits in frame t0 + 4k.
     */
    private const val STEP = NSPS / 4
    /**
     * With this spacing one tone step is BAUD/DF ≈ 2.37 bins, so tones 1..8 land at offsets 2, 5,
     * 7, 9, 12, 14, 17 and 19 bins.
     */
    private const val DF = FS.toDouble() / NF          // 0.732 Hz
    const val BAUD = FS.toDouble() / NSPS              // 1.736 Hz
    private const val P1 = 0xF2D05351L
    private const val P2 = 0xE4613C47L

    /**
     * The positions are written 1-based and shifted to 0-based.
     */
    private val SYNC = intArrayOf(1, 2, 5, 10, 16, 23, 33, 35, 51, 52, 55, 60, 66, 73, 83, 85)
        .map { it - 1 }.toIntArray()
    /**
     * There are 69 data symbols carrying 207 bits, one more than the 206 code bits, so the last
     * channel slot is unused.
     */
    private val DATA = (0 until 85).filter { it !in SYNC }.toIntArray()
    /**
     * Bit reversal is a bijection on 0..255, so exactly 206 values survive the filter and form a
     * permutation of 0..205 (k=1 maps to 128, k=2 to 64).
     */
    private val ILV = (0..255).map { Integer.reverse(it) ushr 24 }.filter { it < 206 }.toIntArray()

    private fun parity(x: Long): Int = java.lang.Long.bitCount(x) and 1

    /** 85 channel symbols, values 0..8. */
    fun tones(message: String): IntArray {
        val d = JtMessage.pack(message)
        // 72 message bits are followed by 31 zero tail bits that flush the register.
        val bits = IntArray(103)
        for (i in 0 until 72) bits[i] = (d[i / 6] shr (5 - i % 6)) and 1
        val code = IntArray(206)
        var sr = 0L
        for (i in 0 until 103) {
            // The mask keeps the register at 32 bits.
            sr = ((sr shl 1) or bits[i].toLong()) and 0xFFFFFFFFL
            code[2 * i] = parity(sr and P1)
            code[2 * i + 1] = parity(sr and P2)
        }
        val ch = IntArray(207)
        for (k in 0 until 206) ch[ILV[k]] = code[k]
        val t = IntArray(85)
        for ((n, s) in DATA.withIndex()) {
            // Three consecutive channel bits form a value 0..7, taken MSB first; after Gray
            // mapping, +1 keeps data off tone 0, which the untouched sync positions keep.
            val v = (ch[3 * n] shl 2) or (ch[3 * n + 1] shl 1) or ch[3 * n + 2]
            t[s] = JtMessage.gray(v) + 1
        }
        return t
    }

    fun modulate(tones: IntArray, f0: Double, fs: Int = 8_000, amplitude: Double = 0.8): ShortArray {
        // At the default 8000 Hz this gives 4608 samples per symbol, 391680 in total.
        val spsD = fs * NSPS.toDouble() / FS
        val n = (85 * spsD).roundToInt()
        val out = ShortArray(n)
        var ph = 0.0
        // Linear fade in and out over 10 ms, which is 80 samples at 8 kHz.
        val ramp = (fs * 0.01).toInt()
        for (i in 0 until n) {
            // minOf stops rounding at the final sample from indexing past symbol 84.
            val s = minOf(84, (i / spsD).toInt())
            // Accumulating phase keeps the waveform continuous across tone changes.
            ph += (f0 + tones[s] * BAUD) * (2.0 * PI) / fs
            if (ph > 2.0 * PI) ph -= 2.0 * PI
            val env = when {
                i < ramp -> i.toDouble() / ramp
                i > n - ramp -> (n - i).toDouble() / ramp
                else -> 1.0
            }
            out[i] = (sin(ph) * amplitude * env * 32767).roundToInt().toShort()
        }
        return out
    }

    data class Decode(val text: String, val snrDb: Int, val dtSec: Double, val freqHz: Double)

    fun decode(audio: ShortArray, fsIn: Int, fMin: Double = 200.0, fMax: Double = 3_800.0, maxCand: Int = 30): List<Decode> {
        val x = Ft8.resample(audio, fsIn, FS)
        val nFrames = (x.size - NSPS) / STEP + 1
        /**
         * A full transmission spans 85 × 4 = 340 frames.
         */
        if (nFrames < 85 * 4) return emptyList()
        val nb = NF / 2
        val pw = Array(nFrames) { FloatArray(nb) }
        val re = DoubleArray(NF); val im = DoubleArray(NF)
        for (f in 0 until nFrames) {
            re.fill(0.0); im.fill(0.0)
            // Each symbol-length window is zero-padded to NF points for finer bins.
            for (i in 0 until NSPS) re[i] = x[f * STEP + i].toDouble()
            Ft8.fft(re, im)
            for (b in 0 until nb) pw[f][b] = (re[b] * re[b] + im[b] * im[b]).toFloat()
        }
        val mean = DoubleArray(nb); val sd = DoubleArray(nb)
        for (b in 0 until nb) {
            var s = 0.0; var s2 = 0.0
            for (f in 0 until nFrames) { val v = pw[f][b].toDouble(); s += v; s2 += v * v }
            mean[b] = s / nFrames
            // Per-bin mean and deviation over all frames let sync scores be z-scores; the floor
            // avoids dividing by zero on constant bins.
            sd[b] = sqrt(maxOf(1e-12, s2 / nFrames - mean[b] * mean[b]))
        }
        val lo = (fMin / DF).toInt()
        /**
         * Capping at nb − 30 leaves room for the 19-bin top tone, its neighbour bin and a one-bin
         * shift.
         */
        val hi = minOf(nb - 30, (fMax / DF).toInt())
        /**
         * The median of the per-bin mean powers serves as the noise reference.
         */
        val noise = mean.copyOfRange(lo, hi).sorted()[(hi - lo) / 2]
        val all = mutableListOf<DoubleArray>()
        // sync score per (frame offset, bin): summed z-scores over the 16 sync symbols
        for (t0 in 0..nFrames - 85 * 4) for (b in lo until hi) {
            var sc = 0.0
            for (k in SYNC) sc += (pw[t0 + k * 4][b] - mean[b]) / sd[b]
            if (sc > 12.0) all.add(doubleArrayOf(sc, t0.toDouble(), b.toDouble()))
        }
        all.sortByDescending { it[0] }
        val cands = mutableListOf<DoubleArray>()
        for (c in all) {
            if (cands.size >= maxCand) break
            // Weaker peaks within 6 frames (1.5 symbols) and 8 bins (about 5.9 Hz) of a kept
            // candidate are dropped.
            if (cands.none { abs(it[1] - c[1]) < 6 && abs(it[2] - c[2]) < 8 }) cands.add(c)
        }
        val results = LinkedHashMap<String, Decode>()
        val offsets = intArrayOf(0, -1, 1)
        for (c in cands) {
            var got: Decode? = null
            // Tries the 3 × 3 neighbourhood in the order 0, −1, +1 and stops at the first
            // plausible message.
            loop@ for (dt in offsets) for (dbin in offsets) {
                val t0 = c[1].toInt() + dt; val b0 = c[2].toInt() + dbin
                if (t0 < 0 || t0 > nFrames - 85 * 4) continue
                val llr1 = softBits(pw, t0, b0) { b, t -> b + ((t * BAUD / DF).roundToInt()) }
                val bits = stack(llr1) ?: continue
                val words = IntArray(12) { i -> var v = 0; for (k in 0..5) v = (v shl 1) or bits[i * 6 + k]; v }
                if (words.all { it == 0 } || !JtMessage.plausible(JtMessage.unpack(words), words[9] and 8 != 0)) continue
                var sig = 0.0
                for (k in DATA) {
                    val row = pw[k * 4 + t0]
                    var m = 0.0
                    // Signal is the strongest of the eight tone bins in each data symbol.
                    for (t in 1..8) m = maxOf(m, row[b0 + ((t * BAUD / DF).roundToInt())].toDouble())
                    sig += m
                }
                // The second term rescales to a 2500 Hz reference bandwidth: 10·log10(2500 ×
                // 0.576) ≈ 31.6 dB.
                val snr = (10 * log10(maxOf(1e-9, (sig / DATA.size - noise) / noise)) - 10 * log10(2500.0 * NSPS / FS)).roundToInt()
                got = Decode(JtMessage.unpack(words), snr.coerceIn(-30, 20), t0 * STEP.toDouble() / FS - 1.0, b0 * DF)
                break@loop
            }
            // Candidates arrive in descending sync score, so a repeated text keeps its
            // highest-sync decode.
            got?.let { if (!results.containsKey(it.text)) results[it.text] = it }
        }
        return results.values.sortedByDescending { it.snrDb }
    }

    private fun softBits(pw: Array<FloatArray>, t0: Int, b0: Int, tb: (Int, Int) -> Int): DoubleArray {
        val ch = DoubleArray(207)
        for ((n, s) in DATA.withIndex()) {
            val row = pw[t0 + s * 4]; val p = DoubleArray(8)
            for (i in 0..7) {
                val c = tb(b0, i + 1)
                // Each tone's power includes half of both neighbour bins, then is taken as a log.
                p[i] = ln(row[c] + (row[c - 1] + row[c + 1]) * 0.5 + 1e-9)
            }
            for (bit in 0..2) {
                var m0 = -1e18; var m1 = -1e18
                for (t in 0..7) {
                    val v = JtMessage.ungray(t)
                    // Max-log approximation: the best tone with this bit 0 against the best with
                    // it 1, so a positive value favours 0.
                    if ((v shr (2 - bit)) and 1 == 0) m0 = maxOf(m0, p[t]) else m1 = maxOf(m1, p[t])
                }
                ch[3 * n + bit] = m0 - m1
            }
        }
        // Reading ch at ILV[k] undoes the encoder's write of code[k] to ch[ILV[k]].
        val llr = DoubleArray(206) { ch[ILV[it]] }
        var m = 0.0
        for (v in llr) m += v * v
        // Dividing by the RMS makes the soft values scale-free before the metric's fixed scale is
        // applied.
        val s = maxOf(sqrt(m / 206), 1e-9)
        for (i in llr.indices) llr[i] /= s
        return llr
    }

    private fun stack(llr: DoubleArray, scale: Double = 2.0, maxNodes: Int = 50_000): IntArray? {
        val m0 = DoubleArray(206); val m1 = DoubleArray(206)
        for (i in 0 until 206) {
            val p0 = 1.0 / (1.0 + exp(-scale * llr[i]))
            // Metric log2(2p) − 0.5 per code bit: an LLR of 0 gives −0.5 for both values, while a
            // strong 0 gives m0 ≈ +0.5 and a very negative m1.
            m0[i] = ln(2 * p0 + 1e-12) / ln(2.0) - 0.5
            m1[i] = ln(2 * (1 - p0) + 1e-12) / ln(2.0) - 0.5
        }
        class Node(val metric: Double, val depth: Int, val state: Long, val path: LongArray)
        // Always extends the path with the highest accumulated metric first.
        val pq = PriorityQueue<Node>(compareByDescending { it.metric })
        pq.add(Node(0.0, 0, 0L, LongArray(2)))
        var nodes = 0
        while (pq.isNotEmpty()) {
            val n = pq.poll()
            if (n.depth == 103) {
                // The first node reaching full depth wins, and only its 72 message bits are
                // returned; tail bits are never stored.
                return IntArray(72) { (((n.path[it / 64] ushr (63 - it % 64)) and 1L).toInt()) }
            }
            // The node budget bounds the time spent on noise candidates.
            if (++nodes > maxNodes) return null
            // tail bits after the 72 message bits are forced to zero
            val kmax = if (n.depth < 72) 1 else 0
            for (b in 0..kmax) {
                val s = ((n.state shl 1) or b.toLong()) and 0xFFFFFFFFL
                val o1 = parity(s and P1); val o2 = parity(s and P2)
                val m = (if (o1 == 1) m1 else m0)[2 * n.depth] + (if (o2 == 1) m1 else m0)[2 * n.depth + 1]
                // Each child gets its own copy so siblings don't share path bits.
                val path = n.path.copyOf()
                if (b == 1 && n.depth < 128) path[n.depth / 64] = path[n.depth / 64] or (1L shl (63 - n.depth % 64))
                pq.add(Node(n.metric + m, n.depth + 1, s, path))
            }
        }
        return null
    }
}
