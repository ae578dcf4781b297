/*
 * C4FM (System Fusion) frame coding for YsfDirect. A 120-byte frame is the 40-bit sync, the
 * 200-bit FICH and five 144-bit blocks. The FICH (FI, FN, FT, DT; CRC-CCITT) is coded in four
 * Golay(24,12) words, the rate-1/2 K=5 convolutional code and a block interleaver. Headers and
 * terminators carry CSD1 (destination and source callsigns) and CSD2 (down/uplink) convolutionally
 * coded over the five blocks. V/D mode 2 (DN) blocks hold 40 bits of DCH (the callsign named by
 * the frame number) and a 104-bit VCH: the 49 AMBE bits, the first 27 sent three times, whitened
 * and interleaved. V/D mode 1 (VW) blocks hold 72 bits of DCH and a 72-bit voice frame.
 * Each encoder here is the inverse of the decoder beside it.
 */
package com.dorsavo.app

object YsfFec {
    private val SYNC = byteArrayOf(0xD4.toByte(), 0x71, 0xC9.toByte(), 0x63, 0x4D)
    private const val DT_VD2 = 2
    private val DEST = "ALL       ".toByteArray()
    private val BLANK = ByteArray(10) { ' '.code.toByte() }

    // ---- page-facing decoders ----
    /** FI of the FICH at [off] (0 header, 1 communication, 2 terminator), -1 if it fails its CRC. */
    fun fichFI(pkt: ByteArray, off: Int): Int {
        if (pkt.size < off + 25) return -1
        val c = deinterleave(bitsOf(pkt, off * 8, 200), 20)
        val g = viterbi(c, 100)
        val d = IntArray(48)
        for (w in 0..3) { val v = golayDecode(value(g, w * 24, 24)); for (i in 0..11) d[w * 12 + i] = (v shr (11 - i)) and 1 }
        val b = bytes(d)
        if (crc(b, 4) != value(d, 32, 16)) return -1
        return (b[0].toInt() shr 6) and 3
    }

    /** Source callsign of a header's CSD1 (frame at [po]), "" if it fails its CRC. */
    fun headerSrc(pkt: ByteArray, po: Int): String {
        if (pkt.size < po + 120) return ""
        val c = IntArray(360)
        for (k in 0..4) System.arraycopy(bitsOf(pkt, (po + 30) * 8 + k * 144, 72), 0, c, k * 72, 72)
        val b = bytes(viterbi(deinterleave(c, 36), 180).copyOf(176))
        if (crc(b, 20) != ((b[20].toInt() and 0xFF) shl 8 or (b[21].toInt() and 0xFF))) return ""
        return String(b, 10, 10, Charsets.US_ASCII).trim(' ', '\u0000')
    }

    /** The five 49-bit AMBE frames of a V/D mode 2 frame, 7 bytes each (MSB first). */
    fun extractDN(pkt: ByteArray, po: Int): Array<ByteArray> = Array(5) { k ->
        val v = whiten(deinterleave(bitsOf(pkt, (po + 30) * 8 + k * 144 + 40, 104), 4))
        val a = IntArray(56)
        for (i in 0 until 27) a[i] = if (v[3 * i] + v[3 * i + 1] + v[3 * i + 2] >= 2) 1 else 0
        System.arraycopy(v, 81, a, 27, 22)
        bytes(a)
    }

    /** The five 72-bit voice frames of a V/D mode 1 frame, 9 bytes each. */
    fun extractVW(pkt: ByteArray, po: Int): Array<ByteArray> =
        Array(5) { k -> bytes(bitsOf(pkt, (po + 30) * 8 + k * 144 + 72, 72)) }

    // ---- encoders ----
    /** A V/D mode 2 frame: frame number [fn] of the superframe, five 7-byte AMBE frames. */
    fun voicePayload(fn: Int, cs10: ByteArray, chunk35: ByteArray): ByteArray {
        val out = frame(1, fn)
        val dch = when (fn) { 0 -> DEST; 1 -> cs10; else -> BLANK }
        val d = interleave(convolve(bitsOfBytes(dch.copyOf(10) + crcBytes(dch.copyOf(10))) + IntArray(4)), 20)
        for (k in 0..4) {
            val a = bitsOf(chunk35, k * 56, 49)
            val v = IntArray(104)
            for (i in 0 until 27) { v[3 * i] = a[i]; v[3 * i + 1] = a[i]; v[3 * i + 2] = a[i] }
            System.arraycopy(a, 27, v, 81, 22)
            putBits(out, 240 + k * 144, d.copyOfRange(k * 40, k * 40 + 40))
            putBits(out, 240 + k * 144 + 40, interleave(whiten(v), 4))
        }
        return out
    }

    /** A header (or, with [term], a terminator) naming [cs10] as the source. */
    fun headTermPayload(term: Boolean, cs10: ByteArray): ByteArray {
        val out = frame(if (term) 2 else 0, 0)
        fun csd(a: ByteArray, b: ByteArray): IntArray {
            val m = a.copyOf(10) + b.copyOf(10)
            return interleave(convolve(bitsOfBytes(m + crcBytes(m)) + IntArray(4)), 36)
        }
        val c1 = csd(DEST, cs10); val c2 = csd(BLANK, BLANK)
        for (k in 0..4) {
            putBits(out, 240 + k * 144, c1.copyOfRange(k * 72, k * 72 + 72))
            putBits(out, 240 + k * 144 + 72, c2.copyOfRange(k * 72, k * 72 + 72))
        }
        return out
    }

    /** Sync and FICH: FI, one block, frame [fn] of 8 (FT 7), V/D mode 2. */
    private fun frame(fi: Int, fn: Int): ByteArray {
        val out = ByteArray(120)
        SYNC.copyInto(out)
        val f = byteArrayOf((fi shl 6).toByte(), (((fn and 7) shl 3) or 7).toByte(), DT_VD2.toByte(), 0)
        val d = bitsOfBytes(f + crcBytes(f))
        val g = IntArray(100)
        for (w in 0..3) { val v = golayEncode(value(d, w * 12, 12)); for (i in 0..23) g[w * 24 + i] = (v shr (23 - i)) and 1 }
        putBits(out, 40, interleave(convolve(g), 20))
        return out
    }

    // ---- Golay(24,12): the (23,12) code of x^11+x^10+x^6+x^5+x^4+x^2+1 and an overall parity ----
    private fun golayEncode(d: Int): Int {
        var r = d shl 11
        for (i in 22 downTo 11) if (r and (1 shl i) != 0) r = r xor (0xC75 shl (i - 11))
        val c = (d shl 11) or r
        return (c shl 1) or (Integer.bitCount(c) and 1)
    }
    private val GOLAY = IntArray(4096) { golayEncode(it) }
    /** Data bits of the nearest codeword (corrects up to 3 errors). */
    private fun golayDecode(w: Int): Int = (0 until 4096).minBy { Integer.bitCount(GOLAY[it] xor w) }

    // ---- rate 1/2, K=5 convolutional code (G1 = 1+D^3+D^4, G2 = 1+D+D^2+D^4) ----
    private fun convolve(b: IntArray): IntArray {
        val out = IntArray(b.size * 2); var s = 0
        for (i in b.indices) {
            s = ((s shl 1) or b[i]) and 0x1F
            out[2 * i] = Integer.bitCount(s and 0x19) and 1
            out[2 * i + 1] = Integer.bitCount(s and 0x17) and 1
        }
        return out
    }
    /** Hard-decision Viterbi over [n] input bits. */
    private fun viterbi(c: IntArray, n: Int): IntArray {
        var metric = IntArray(16) { if (it == 0) 0 else 1 shl 20 }
        val from = Array(n) { IntArray(16) }
        for (i in 0 until n) {
            val next = IntArray(16) { Int.MAX_VALUE }
            for (s in 0 until 16) for (bit in 0..1) {
                val r = ((s shl 1) or bit) and 0x1F
                val m = metric[s] + ((Integer.bitCount(r and 0x19) and 1) xor c[2 * i]) +
                    ((Integer.bitCount(r and 0x17) and 1) xor c[2 * i + 1])
                val t = r and 0xF
                if (m < next[t]) { next[t] = m; from[i][t] = s }
            }
            metric = next
        }
        val out = IntArray(n)
        var s = metric.indices.minBy { metric[it] }
        for (i in n - 1 downTo 0) { out[i] = s and 1; s = from[i][s] }
        return out
    }

    // ---- CRC-CCITT (x^16+x^12+x^5+1, preset 0xFFFF, inverted) ----
    private fun crc(b: ByteArray, n: Int): Int {
        var c = 0xFFFF
        for (i in 0 until n) {
            c = c xor ((b[i].toInt() and 0xFF) shl 8)
            repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x1021 else c shl 1 }
        }
        return c.inv() and 0xFFFF
    }
    private fun crcBytes(b: ByteArray) = crc(b, b.size).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }

    // ---- whitening (PN9, x^9+x^5+1, preset all ones) and block interleaving ----
    private fun whiten(b: IntArray): IntArray {
        var r = 0x1FF
        return IntArray(b.size) { i ->
            val o = b[i] xor (r and 1)
            r = (r shr 1) or ((((r shr 0) xor (r shr 5)) and 1) shl 8)
            o
        }
    }
    private fun interleave(b: IntArray, cols: Int): IntArray {
        val rows = b.size / cols
        return IntArray(b.size).also { o -> for (j in b.indices) o[(j % cols) * rows + j / cols] = b[j] }
    }
    private fun deinterleave(b: IntArray, cols: Int): IntArray {
        val rows = b.size / cols
        return IntArray(b.size) { j -> b[(j % cols) * rows + j / cols] }
    }

    // ---- bits ----
    private fun bitsOf(b: ByteArray, bitOff: Int, n: Int) =
        IntArray(n) { val i = bitOff + it; (b[i / 8].toInt() shr (7 - i % 8)) and 1 }
    private fun bitsOfBytes(b: ByteArray) = bitsOf(b, 0, b.size * 8)
    private fun putBits(out: ByteArray, bitOff: Int, v: IntArray) {
        for (k in v.indices) if (v[k] != 0) { val i = bitOff + k; out[i / 8] = (out[i / 8].toInt() or (0x80 ushr (i % 8))).toByte() }
    }
    private fun bytes(bits: IntArray) = ByteArray((bits.size + 7) / 8).also { putBits(it, 0, bits) }
    private fun value(b: IntArray, off: Int, n: Int) = (0 until n).fold(0) { v, i -> (v shl 1) or b[off + i] }
}
