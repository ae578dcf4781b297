/*
 * Turns text into Olivia-style MFSK audio and decodes such audio back to text. The encoder masks
 * characters to 7 bits and groups them into blocks of bps characters. It spreads each character
 * over 64 symbols with a Hadamard transform, applies the shared scramble mask and rotates its bits
 * across symbol bit positions, then Gray-maps each symbol to a tone for modulate to render. The
 * Demodulator correlates a sliding window against every tone at four phases per symbol and turns
 * tone energies into soft bits. Once a phase has collected 64 soft symbols, it decodes a block and
 * scores that phase and block alignment, emitting text only for the best-scoring pair. centerHz is
 * shared and may be changed between process calls.
 */
package com.dorsavo.app.dsp

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Olivia MFSK modem: blocks of [bps] characters, each character Walsh-Hadamard coded over 64 symbols.
 */
class Olivia(
    /** Number of tones. */
    val tones: Int,
    /** Bandwidth in Hz. */
    val bandwidth: Int,
    val sampleRate: Int = 8000,
    /** Centre frequency in Hz. */
    var centerHz: Double = 1500.0,
) {
    /** Bits per symbol. */
    val bps = 31 - Integer.numberOfLeadingZeros(tones)
    /**
     * For example, 8 tones over 500 Hz gives 62.5 Hz spacing, bps 3 and symLen 128 at 8000 Hz.
     */
    val spacing = bandwidth.toDouble() / tones
    /** Samples per symbol: tone spacing equals the symbol rate. */
    val symLen = (sampleRate / spacing).roundToInt()
    val name get() = "Olivia $tones/$bandwidth"

    /** Frequency of the lowest tone. */
    private val baseFrequency get() = centerHz - bandwidth / 2.0 + spacing / 2

    /**
     * Tables and transforms here are shared by encoder and decoder, which must agree on them bit
     * for bit.
     */
    companion object {
        /** 64-bit scrambling sequence. */
        val SCRAMBLE = java.lang.Long.parseUnsignedLong("E257E6D0291574EC", 16)

        /** Supported (tones, bandwidth) pairs. */
        val MODES = listOf(
            4 to 125, 4 to 250, 8 to 250, 8 to 500, 16 to 500,
            8 to 1000, 16 to 1000, 32 to 1000, 64 to 2000
        )

        /** Odd bit parity of each 6-bit index; the sign of those codewords is flipped. */
        private val ODD = BooleanArray(64) { Integer.bitCount(it) and 1 == 1 }

        /** In-place fast Hadamard transform. */
        fun fht(v: DoubleArray) {
            // Unnormalised butterfly passes; the size must be a power of two. A vector with a
            // single nonzero entry at k becomes row k of the Hadamard matrix, scaled by that
            // entry, so every element is plus or minus it.
            val n = v.size
            var h = 1
            while (h < n) {
                var i = 0
                while (i < n) {
                    for (j in i until i + h) {
                        val a = v[j]; val b = v[j + h]
                        v[j] = a + b; v[j + h] = a - b
                    }
                    i += h * 2
                }
                h *= 2
            }
        }

        /**
         * Neighbouring values map to codes one bit apart, e.g. gray(2)=3 and gray(3)=2.
         */
        fun gray(x: Int) = x xor (x ushr 1)
        /**
         * Inverts gray by XOR-ing all right shifts of x, e.g. igray(3)=3 xor 1=2.
         */
        fun igray(x: Int): Int {
            var y = x; var s = 1
            while (x ushr s != 0) {
                y = y xor (x ushr s); s++
            }; return y
        }

        /** Scrambler bit for character [fb] of a block at symbol [tb]; transmitter and receiver use the same mask. */
        private fun scrambleBit(fb: Int, tb: Int): Boolean =
            ((SCRAMBLE ushr ((fb * 13 + tb) % 64)) and 1L) == 1L
    }

    // --- encoder ---------------------------------------------------------------

    /** Encodes a block of [bps] chars into 64 tone symbols. */
    fun encodeBlock(chars: IntArray): IntArray {
        // Each symbol accumulates one bit from every character of the block.
        val out = IntArray(64)
        for (fb in 0 until bps) {
            // The low 6 bits choose the Walsh row and bit 6 chooses its sign. For example, 'A'
            // (65) gives k=1 with sign -1, and ODD[1] flips that back to +1.
            val c = chars[fb] and 0x7F
            val k = c and 63
            val v = DoubleArray(64)
            v[k] = (if (c < 64) 1.0 else -1.0) * (if (ODD[k]) -1.0 else 1.0)
            fht(v)
            for (tb in 0 until 64) {
                // A negative chip sets the bit, inverted by the scramble mask, at position
                // (fb+tb)%bps; this rotation spreads each character over all bit positions, and
                // the decoder reads it back the same way.
                val bit = (v[tb] < 0) xor scrambleBit(fb, tb)
                if (bit) out[tb] = out[tb] or (1 shl ((fb + tb) % bps))
            }
        }
        // Gray mapping means an error into an adjacent tone corrupts only one bit.
        for (i in 0 until 64) out[i] = gray(out[i])
        return out
    }

    /** Tone symbols for the text, padded with nulls to whole blocks. */
    fun toneSequence(text: String): IntArray {
        val cs = ArrayList<Int>()
        for (ch in text) cs += ch.code and 0x7F
        // Pads with null characters, e.g. bps 3 and 4 characters gives 2 nulls.
        while (cs.size % bps != 0) cs += 0
        val seq = ArrayList<Int>()
        for (i in cs.indices step bps) seq += encodeBlock(IntArray(bps) { cs[i + it] }).toList()
        return seq.toIntArray()
    }

    /** Renders the text as 16-bit PCM, framed by edge tones and padded with nulls. */
    fun modulate(text: String, amplitude: Double = 0.6): ShortArray {
        // An edge pattern is 16 symbols of the lowest tone followed by 16 of the highest; it is
        // sent twice at each end.
        val edge = IntArray(16) { 0 } + IntArray(16) { tones - 1 }
        // Two blocks of nulls surround the text.
        val idle = "\u0000".repeat(bps * 2)
        val seq = edge + edge + toneSequence(idle + text + idle) + edge + edge
        val n2 = symLen * 2
        // One extra symbol length is needed because each window spans two symbol lengths, so the
        // last symbol runs past its own slot.
        val out = DoubleArray((seq.size + 1) * symLen)
        // Sine-squared window over two symbol lengths; neighbouring symbols overlap.
        val win = DoubleArray(n2) { val s = sin((it + 0.5) * PI / n2); s * s }
        var ph = 0.0
        for ((i, t) in seq.withIndex()) {
            val w = (baseFrequency + t * spacing) * (2 * PI) / sampleRate
            for (n in 0 until n2) out[symLen * i + n] += sin(n * w + ph) * win[n]
            // Each symbol's phase starts where the previous tone would be after symLen samples.
            ph += symLen * w   // Continuous phase across symbols.
        }
        // Scales to 16 bits and clips overlapping peaks.
        return ShortArray(out.size) { (out[it] * amplitude * 32767).coerceIn(-32767.0, 32767.0).toInt().toShort() }
    }

    // --- decoder ---------------------------------------------------------------

    /** A decoded block, kept so that earlier blocks can be output once an alignment locks. */
    class Blk(val sn: Long, val at: Long, val q: Double, val text: String)

    /** Demodulates audio and passes decoded text to [onText]. */
    inner class Demodulator(private val onText: (String) -> Unit) {
        /**
         * Total samples received; it drives hop timing and output spacing.
         */
        private var count = 0L
        private val n2 = symLen * 2
        /**
         * For example, symLen 128 gives a hop of 32, and symbols sharing a phase are then exactly
         * one symbol apart.
         */
        private val hop = max(1, symLen / 4)   // Four analysis phases per symbol.
        /**
         * A ring of the last two symbol lengths, where rp points at the oldest sample.
         */
        private val ring = DoubleArray(n2)
        private var rp = 0
        private val win = DoubleArray(n2) { 0.5 - cos(it * (2 * PI) / (n2 - 1)) * 0.5 }
        private var cosT = Array(tones) { DoubleArray(n2) }
        private var sinT = Array(tones) { DoubleArray(n2) }
        /**
         * NaN never equals centerHz, so the first process call always builds the tables.
         */
        private var builtFor = Double.NaN

        // Per phase: recent soft symbols, symbol numbers seen, and a decaying
        // score for each block alignment.
        private val hist = Array(4) { ArrayDeque<DoubleArray>() }
        private val symN = LongArray(4)
        private val score = Array(4) { DoubleArray(64) }
        /**
         * Far negative so the first output is not held back by the minimum gap.
         */
        private var lastOutAt = -1_000_000L
        private val past = Array(4) { ArrayDeque<Blk>() }

        /**
         * Precomputes a windowed cosine and sine reference for each tone at the current centre
         * frequency.
         */
        private fun build() {
            builtFor = centerHz
            for (t in 0 until tones) {
                val w = (baseFrequency + t * spacing) * (2 * PI) / sampleRate
                for (n in 0 until n2) {
                    cosT[t][n] = cos(n * w) * win[n]; sinT[t][n] = sin(n * w) * win[n]
                }
            }
        }

        /** Feeds [len] samples; rebuilds the tone tables when the centre frequency changed. */
        fun process(pcm: ShortArray, len: Int = pcm.size) {
            if (builtFor != centerHz) build()
            for (i in 0 until len) {
                // Once the ring is full, every hop samples analyses the window under phase
                // (count/hop)%4.
                ring[rp] = pcm[i].toDouble(); rp = (rp + 1) % n2; count++
                if (count >= n2 && count % hop == 0L) symbol((count / hop % 4).toInt())
            }
        }

        private fun symbol(ph: Int) {
            val e = DoubleArray(tones); var tot = 0.0
            for (t in 0 until tones) {
                var re = 0.0; var im = 0.0
                val c = cosT[t]; val s = sinT[t]
                for (n in 0 until n2) {
                    // Starting at rp walks the window from oldest to newest sample.
                    val x = ring[(rp + n) % n2]; re += c[n] * x; im += s[n] * x
                }
                e[t] = re * re + im * im; tot += e[t]
            }
            // A silent window gives no usable soft symbol.
            if (tot <= 0.0) return
            val bits = DoubleArray(bps)
            for (t in 0 until tones) {
                val p = e[t] / tot; val b = igray(t)
                // Each bit of the Gray-decoded tone index gets +p for 0 and -p for 1, so a clean
                // tone gives soft bits of plus or minus 1.
                for (j in 0 until bps) bits[j] += if ((b shr j) and 1 == 0) p else -p
            }
            val h = hist[ph]; h.addLast(bits); if (h.size > 64) h.removeFirst()
            // The symbol number advances even while the history is filling.
            val sn = symN[ph]++
            if (h.size < 64) return

            // Walsh-decode the last 64 soft symbols for each character of the block.
            val chars = IntArray(bps); var q = 0.0
            // Undo the rotation and scramble, then correlate against all 64 Walsh rows; the
            // largest magnitude picks k, and its sign with the parity flip restores bit 6.
            for (fb in 0 until bps) {
                val v = DoubleArray(64)
                for (i in 0 until 64) {
                    var sb = h[i][(fb + i) % bps]
                    if (scrambleBit(fb, i)) sb = -sb
                    v[i] = sb
                }
                fht(v)
                var k = 0; var m = 0.0
                for (j in 0 until 64) if (abs(v[j]) > m) {
                    m = abs(v[j]); k = j
                }
                var pos = v[k] > 0
                if (ODD[k]) pos = !pos
                chars[fb] = if (pos) k else k + 64
                // A clean block of unit soft bits gives m=64, so q approaches 1.
                q += m / 64
            }
            q /= bps
            // Score each block alignment by decoded quality, letting old evidence decay.
            val al = (sn % 64).toInt()
            val junk = chars.any { it in 1..31 && it != 9 && it != 10 && it != 13 }
            if (junk) q *= 0.8     // control characters lower the quality so noise does not lock an alignment
            // Scores decay by 0.99 per symbol, and only quality above 0.33 adds its squared
            // excess.
            for (a in 0 until 64) score[ph][a] *= 0.99
            val g = q - 0.33
            if (g > 0) score[ph][al] += g * g

            // Best phase and alignment.
            var bp = 0
            var ba = 0
            var bs = -1.0
            for (p in 0 until 4)
                for (a in 0 until 64)
                    if (score[p][a] > bs) {
                        bs = score[p][a]; bp = p; ba = a
                    }
            val sb = StringBuilder()
            // Nulls are dropped from the text.
            for (c in chars) if (c in 1..127) sb.append(c.toChar())
            past[ph].addLast(Blk(sn, count, q, sb.toString()))
            if (past[ph].size > 384) past[ph].removeFirst()
            // Output needs the best phase and alignment, good quality and score, and at least 60
            // symbols since the last output.
            if (bp == ph && ba == al && q > 0.4 && bs > 0.03 && count - lastOutAt >= symLen * 60L) {
                val back = run {
                    val r = ArrayList<Blk>()
                    for (k in 1..5) {
                        // Recovers up to five earlier blocks at the same alignment, stopping at
                        // the first missing, already-covered or weak one, and inserts them at the
                        // front to keep chronological order.
                        val b = past[ph].find { it.sn == sn - k * 64L } ?: break
                        if (b.at - lastOutAt < symLen * 60L || b.q < 0.38) break
                        r.add(0, b)
                    }
                    r
                }
                for (b in back) if (b.text.isNotEmpty()) onText(b.text)
                lastOutAt = count
                if (sb.isNotEmpty()) onText(sb.toString())
            }
        }
    }
}
