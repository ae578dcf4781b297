/*
 * Turns pager pages into a POCSAG transmission and checks received codewords. encode places each
 * page's address codeword at its frame slot within SYNC-led batches of 16 words. It follows each
 * address word with message words built by numericBits or alphaBits, which messageCodewords packs
 * and codeword protects with BCH and parity. modulate sends a preamble and then those words
 * MSB-first as filtered NRZ samples. correct goes the other way, using syndrome and a lazily built
 * table of 1- and 2-bit error syndromes.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/** POCSAG (CCIR Radiopaging Code No.1) test-pattern TX: pages → codewords → PCM audio. */
object Pocsag {
    private const val GEN = 0b11101101001 // BCH(31,21) generator x^10+x^9+x^8+x^6+x^5+x^3+1
    const val SYNC = 0x7CD215D8
    const val IDLE = 0x7A89C197

    /** One pager page: address + 2-bit function, with a numeric or alphanumeric body. */
    data class Page(
        val address: Int,
        val function: Int,
        val text: String,
        val alpha: Boolean,
        val corrected: Int = 0,
        val errors: Int = 0,
        val msgCodewords: Int = 0,
    )
    const val FUNC_ALPHA = 3
    const val FUNC_NUMERIC = 0

    /** 21-bit data → full 32-bit codeword (31 BCH bits + even-parity bit). */
    fun codeword(data21: Int): Int {
        // Polynomial division: the data sits in bits 30..10, and each set bit from 30 down is
        // cleared by XORing GEN aligned under it, leaving a 10-bit remainder; data21 must fit in
        // 21 bits.
        var r = data21 shl 10
        for (i in 30 downTo 10) if ((r ushr i) and 1 == 1) r = r xor (GEN shl (i - 10))
        val cw31 = (data21 shl 10) or (r and 0x3FF)
        return (cw31 shl 1) or (Integer.bitCount(cw31) and 1)
    }

    /** BCH syndrome (10 bits) of a full 32-bit codeword — 0 ⇒ valid. The 31 BCH bits are the
     *  codeword MSB-first; even-parity bit (bit 0) is excluded. */
    private fun syndrome(cw: Int): Int {
        // Dropping the parity bit leaves the 31 BCH bits in bits 30..0, so the same division
        // yields zero for any word built by codeword.
        var r = cw ushr 1
        for (i in 30 downTo 10) if ((r ushr i) and 1 == 1) r = r xor (GEN shl (i - 10))
        return r and 0x3FF
    }

    // Syndrome → error pattern for every 1- and 2-bit error in the 31 BCH bits (bit 0 is parity).
    private val fixTable: Map<Int, Int> by lazy {
        val m = HashMap<Int, Int>()
        // Positions start at 1 because bit 0 is parity and never reaches syndrome; single errors
        // go in first, so putIfAbsent lets them win any shared syndrome. For example, flipping bit
        // 1 gives syndrome 1.
        for (i in 1..31) m.putIfAbsent(syndrome(1 shl i), 1 shl i)
        for (i in 1..31) for (j in i + 1..31)
            m.putIfAbsent(syndrome((1 shl i) or (1 shl j)), (1 shl i) or (1 shl j))
        m
    }

    /** Correct a 32-bit codeword: 0 errors → valid; 1–2 bit errors → fixed; otherwise null.
     *  The pair holds the corrected word and the number of bits flipped. */
    fun correct(cw: Int): Pair<Int, Int>? {
        // Valid words have even weight, so an odd count means an odd number of flipped bits.
        val bad = Integer.bitCount(cw) and 1 == 1
        val s = syndrome(cw)
        if (s == 0) return if (bad) Pair(cw xor 1, 1) else Pair(cw, 0) // parity-bit-only error fixed
        val e = fixTable[s] ?: return null
        val n = Integer.bitCount(e)
        // One flipped BCH bit makes the weight odd and two leave it even, so the pattern must
        // agree with bad.
        if ((n == 1) != bad) return null // weight/parity mismatch ⇒ >2-error false positive
        return Pair(cw xor e, n)
    }

    /**
     * A character's index here is its 4-bit value.
     */
    private const val NUMERIC = "0123456789*U -)("

    private fun numericBits(text: String): List<Int> {
        val out = ArrayList<Int>()
        for (c in text) {
            // Unknown characters become index 12, the space.
            var d = NUMERIC.indexOf(c); if (d < 0) d = 12 // ' '
            for (k in 0 until 4) out.add((d ushr k) and 1) // LSB first
        }
        // Pads with spaces to a multiple of 20 bits so every codeword is full; "123" gives 12 bits
        // plus two spaces.
        while (out.size % 20 != 0) for (k in 0 until 4) out.add((12 ushr k) and 1) // pad 0xC
        return out
    }

    private fun alphaBits(text: String): List<Int> {
        val out = ArrayList<Int>()
        for (c in text) {
            // Only the low 7 bits are sent, LSB first; three characters give 21 bits, which are
            // zero-padded to 40, or two codewords.
            val v = c.code and 0x7F
            for (k in 0 until 7) out.add((v ushr k) and 1)
        }
        while (out.size % 20 != 0) out.add(0)
        return out
    }

    /** Pack payload bits into 20-bit codeword datas, wrapping with a leading '1'. */
    private fun messageCodewords(bits: List<Int>): List<Int> =
        bits.chunked(20).map { ch -> var d = 1; for (b in ch) d = (d shl 1) or b; codeword(d) }

    /** Pages → codeword stream: SYNC + 16 codewords per batch (8 frames of 2 codewords).
     *  Pages are placed at their frame slot (`address mod 8`); idle fills the gaps; if the
     *  stream is already past a page's slot, the batch is finished and the page goes into
     *  the next one. */
    fun encode(pages: List<Page>): List<Int> {
        val cws = ArrayList<Int>()
        var pos = 0 // codewords emitted since the batch's SYNC (0 = at a SYNC boundary)
        // SYNC is written before the first word of each batch and is not counted in pos.
        fun put(cw: Int) { if (pos == 0) cws.add(SYNC); cws.add(cw); pos = (pos + 1) % 16 }

        for (p in pages) {
            // Address 13 gives 13 and 7 = 5, so slot 10.
            val slot = 2 * (p.address and 7) // this page's first-codeword offset within the batch
            if (pos > slot) while (pos != 0) put(IDLE)             // drain this batch fully…
            while (pos < slot) put(IDLE)                           // …then idle to the page's slot
            // Address codeword: high 18 address bits << 2 | 2-bit function; the low 3 address
            // bits are carried by the frame slot.
            put(codeword(((p.address ushr 3) shl 2) or (p.function and 3)))
            // Message words may pass the batch end, and put then opens the next batch with SYNC.
            for (cw in messageCodewords(if (p.alpha) alphaBits(p.text) else numericBits(p.text))) put(cw)
            put(IDLE) // end-of-message idle codeword
        }
        // An empty page list leaves pos at 0, so the result is empty.
        while (pos != 0) put(IDLE) // pad the final batch to 16 words
        return cws
    }

    /** Bits → NRZ level → one-pole low-pass at 0.9 × baud → PCM. With lowBoostTauMs > 0 a slow
     *  leaky-integrator bass boost is added and the signal is normalised to its peak. */
    fun modulate(pages: List<Page>, baud: Int, sampleRate: Int = 8000,
                 amplitude: Double = 0.5, invert: Boolean = false, preambleBits: Int = 576,
                 lowBoostTauMs: Double = 0.0): ShortArray {
        val bits = ArrayList<Int>()
        // Alternating 1/0 preamble.
        for (i in 0 until preambleBits) bits.add(if (i % 2 == 0) 1 else 0)
        for (cw in encode(pages)) for (k in 31 downTo 0) bits.add((cw ushr k) and 1)

        // At 1200 baud and 8000 Hz, 1000 bits give 6667 samples.
        val n = (bits.size.toLong() * sampleRate / baud).toInt() + 1
        // Raw symbol levels: bit 1 → -1, bit 0 → +1.
        val f = DoubleArray(n) { i ->
            val bi = ((i.toLong() * baud / sampleRate).toInt()).coerceAtMost(bits.size - 1)
            var v = if (bits[bi] == 1) -1.0 else 1.0
            if (invert) v = -v
            v
        }
        // One-pole coefficient: 1200 baud at 8000 Hz gives exp(-0.848) ≈ 0.428.
        val a = exp(baud * 0.9 * (-2 * PI) / sampleRate)
        var y = 0.0
        for (i in f.indices) {
            // Weights a and 1 − a sum to one, so a steady level passes unchanged.
            y = a * y + (1 - a) * f[i]
            f[i] = y
        }
        if (lowBoostTauMs > 0.0) {
            // A 10 ms tau at 8000 Hz is 80 samples, so k = 0.0125.
            val k = 1.0 / (0.001 * lowBoostTauMs * sampleRate)
            var acc = 0.0
            for (i in f.indices) {
                // The 0.9995 leak keeps the sum within 2000 times the input bound.
                acc = 0.9995 * acc + f[i]
                f[i] += k * acc * 0.25
            }
            // Avoids dividing by zero on a silent signal; afterwards the peak is 1, so amplitude
            // alone sets the output peak.
            val peak = f.maxOf { abs(it) }.coerceAtLeast(1e-9)
            for (i in f.indices) f[i] /= peak
        }
        // Clamped to the signed 16-bit range because amplitude may exceed 1.
        return ShortArray(n) { i -> (f[i] * amplitude * 32767).roundToInt().coerceIn(-32768, 32767).toShort() }
    }
}
