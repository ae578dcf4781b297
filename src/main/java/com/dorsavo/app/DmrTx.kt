/*
 * Builds the 55-byte DMRD packets (MMDVM homebrew protocol) that DmrDirect sends when it
 * transmits on time slot 2: the voice LC header and the terminator with LC (full LC, Reed-Solomon
 * (12,9) parity under the header/terminator mask, BPTC(196,96), slot type in Golay(20,8), data
 * sync) and the six voice bursts A-F of a superframe (voice sync in A; EMB and the four fragments
 * of the embedded LC in B-E; a null fragment in F), laid out as ETSI TS 102 361-1 gives them.
 * The 27 AMBE bytes of a voice packet fill the burst's two 108-bit halves, the way DmrDirect's
 * receive side takes them out.
 */
package com.dorsavo.app

object DmrTx {
    /** One 72-bit AMBE+2 (2450x1150) frame of silence, used to pad the last burst. */
    val SILENCE_AMBE = intArrayOf(0xB9, 0xE8, 0x81, 0x52, 0x61, 0x73, 0x00, 0x2A, 0x6B)

    private const val CC = 1                       // colour code
    private const val VOICE_SYNC = 0x755FD7DF75F7L // BS-sourced voice sync
    private const val DATA_SYNC = 0xDFF57D75DF5DL  // BS-sourced data sync

    /** Voice LC header (flags' data type 1) or terminator with LC (data type 2). */
    fun makeCtrlPkt(flags: Int, src: Int, dst: Int, stream: Int, priv: Boolean, seq: Int): ByteArray {
        val lc = fullLc(src, dst, priv)
        val mask = if (flags and 0xF == 2) 0x99 else 0x96
        val info = bits(lc + rs129(lc).map { (it xor mask).toByte() })
        val coded = bptc196(info)
        val slot = golay208((CC shl 4) or (flags and 0xF))
        val b = IntArray(264)
        System.arraycopy(coded, 0, b, 0, 98)
        System.arraycopy(slot, 0, b, 98, 10)
        putBits(b, 108, DATA_SYNC, 48)
        System.arraycopy(slot, 10, b, 156, 10)
        System.arraycopy(coded, 98, b, 166, 98)
        return packet(seq, src, dst, flags or (if (priv) 0x40 else 0), stream, b)
    }

    /**
     * Voice burst for packet [seq]: the header went out as seq 0, so seq 1 is burst A of the
     * first superframe and the bursts run A-F from there.
     */
    fun makeVoicePkt(seq: Int, ambe27: IntArray, src: Int, dst: Int, stream: Int, priv: Boolean): ByteArray {
        val n = (seq - 1).mod(6)
        val a = bits(ByteArray(27) { ambe27[it].toByte() })
        val b = IntArray(264)
        System.arraycopy(a, 0, b, 0, 108)
        System.arraycopy(a, 108, b, 156, 108)
        if (n == 0) putBits(b, 108, VOICE_SYNC, 48)
        else {
            // LCSS: B first fragment, C and D continuation, E last; F a single (null) fragment.
            val lcss = when (n) { 1 -> 1; 4 -> 2; 5 -> 0; else -> 3 }
            val emb = qr1676((CC shl 3) or lcss)
            System.arraycopy(emb, 0, b, 108, 8)
            if (n < 5) System.arraycopy(embeddedLc(fullLc(src, dst, priv)), (n - 1) * 32, b, 116, 32)
            System.arraycopy(emb, 8, b, 148, 8)
        }
        val flags = 0x80 or (if (priv) 0x40 else 0) or (if (n == 0) 0x10 else n)
        return packet(seq, src, dst, flags, stream, b)
    }

    // ---- packet and LC ----
    private fun packet(seq: Int, src: Int, dst: Int, flags: Int, stream: Int, burst: IntArray): ByteArray {
        val p = ByteArray(55)
        "DMRD".toByteArray().copyInto(p)
        p[4] = seq.toByte()
        for (i in 0..2) { p[5 + i] = (src shr (16 - 8 * i)).toByte(); p[8 + i] = (dst shr (16 - 8 * i)).toByte() }
        for (i in 0..3) { p[11 + i] = (src shr (24 - 8 * i)).toByte(); p[16 + i] = (stream shr (24 - 8 * i)).toByte() }
        p[15] = flags.toByte()
        for (i in 0 until 264) if (burst[i] != 0) p[20 + i / 8] = (p[20 + i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
        return p
    }

    /** Full LC: FLCO 0 (group voice) or 3 (unit to unit), FID 0, no service options, dst, src. */
    private fun fullLc(src: Int, dst: Int, priv: Boolean) = byteArrayOf(
        (if (priv) 3 else 0).toByte(), 0, 0,
        (dst shr 16).toByte(), (dst shr 8).toByte(), dst.toByte(),
        (src shr 16).toByte(), (src shr 8).toByte(), src.toByte())

    private fun bits(b: ByteArray) = IntArray(b.size * 8) { (b[it / 8].toInt() shr (7 - it % 8)) and 1 }
    private fun putBits(b: IntArray, off: Int, v: Long, n: Int) { for (i in 0 until n) b[off + i] = ((v shr (n - 1 - i)) and 1).toInt() }

    // ---- Reed-Solomon (12,9) over GF(256), x^8+x^4+x^3+x^2+1, g(x) = (x+a)(x+a^2)(x+a^3) ----
    private val EXP = IntArray(512); private val LOG = IntArray(256)
    init {
        var x = 1
        for (i in 0 until 255) { EXP[i] = x; LOG[x] = i; x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11D }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }
    private fun mul(a: Int, b: Int) = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]
    private fun rs129(m: ByteArray): IntArray {
        val g = intArrayOf(0x0E, 0x38, 0x40)   // x^2, x, 1 coefficients
        val p = IntArray(3)
        for (byte in m) {
            val f = (byte.toInt() and 0xFF) xor p[0]
            p[0] = p[1] xor mul(f, g[0]); p[1] = p[2] xor mul(f, g[1]); p[2] = mul(f, g[2])
        }
        return p
    }

    // ---- BPTC(196,96): 13 x 15 matrix after bit R(3); Hamming(15,11,3) rows, (13,9,3) columns ----
    private fun bptc196(info: IntArray): IntArray {
        val m = IntArray(196)
        var k = 0
        for (r in 0..8) {
            for (c in (if (r == 0) 3 else 0)..10) m[1 + 15 * r + c] = info[k++]
            val d = IntArray(11) { m[1 + 15 * r + it] }
            intArrayOf(d[0] xor d[1] xor d[2] xor d[3] xor d[5] xor d[7] xor d[8],
                d[1] xor d[2] xor d[3] xor d[4] xor d[6] xor d[8] xor d[9],
                d[2] xor d[3] xor d[4] xor d[5] xor d[7] xor d[9] xor d[10],
                d[0] xor d[1] xor d[2] xor d[4] xor d[6] xor d[7] xor d[10]).copyInto(m, 1 + 15 * r + 11)
        }
        for (c in 0..14) {
            val d = IntArray(9) { m[1 + 15 * it + c] }
            val p = intArrayOf(d[0] xor d[1] xor d[3] xor d[5] xor d[6],
                d[0] xor d[1] xor d[2] xor d[4] xor d[6] xor d[7],
                d[0] xor d[1] xor d[2] xor d[3] xor d[5] xor d[7] xor d[8],
                d[0] xor d[2] xor d[4] xor d[5] xor d[8])
            for (i in 0..3) m[1 + 15 * (9 + i) + c] = p[i]
        }
        val out = IntArray(196)
        for (i in 0 until 196) out[i * 181 % 196] = m[i]
        return out
    }

    // ---- slot type: colour code and data type in Golay(20,8) ----
    private fun golay208(v: Int): IntArray {
        val d = IntArray(8) { (v shr (7 - it)) and 1 }
        return d + intArrayOf(d[1] xor d[4] xor d[5] xor d[6] xor d[7], d[1] xor d[2] xor d[4],
            d[0] xor d[2] xor d[3] xor d[5], d[0] xor d[1] xor d[3] xor d[4] xor d[6],
            d[0] xor d[1] xor d[2] xor d[4] xor d[5] xor d[7], d[0] xor d[2] xor d[3] xor d[4] xor d[7],
            d[3] xor d[6] xor d[7], d[0] xor d[1] xor d[5] xor d[6], d[0] xor d[1] xor d[2] xor d[6] xor d[7],
            d[2] xor d[3] xor d[4] xor d[5] xor d[6], d[0] xor d[3] xor d[4] xor d[5] xor d[6] xor d[7],
            d[1] xor d[2] xor d[3] xor d[5] xor d[7])
    }

    // ---- EMB: CC, PI, LCSS in the (16,7,6) quadratic residue code: the cyclic (17,9) code of
    // x^8+x^5+x^4+x^3+1 with an overall parity bit, shortened by its two top data bits ----
    private fun qr1676(v: Int): IntArray {
        var r = v shl 8
        for (i in 16 downTo 8) if (r and (1 shl i) != 0) r = r xor (0x139 shl (i - 8))
        val cw = (v shl 8) or r
        val w = (cw shl 1) or (Integer.bitCount(cw) and 1)
        return IntArray(16) { (w shr (15 - it)) and 1 }
    }

    // ---- embedded LC: 72 bits + 5-bit checksum in BPTC(128,77), read out by columns ----
    private fun embeddedLc(lc: ByteArray): IntArray {
        val cs = lc.sumOf { it.toInt() and 0xFF } % 31
        val lb = bits(lc)
        val m = Array(8) { IntArray(16) }
        var k = 0
        for (r in 0..6) {
            val row = m[r]
            for (c in 0 until (if (r < 2) 11 else 10)) row[c] = lb[k++]
            if (r >= 2) row[10] = (cs shr (6 - r)) and 1
            val d = row
            row[11] = d[0] xor d[1] xor d[2] xor d[3] xor d[5] xor d[7] xor d[8]
            row[12] = d[1] xor d[2] xor d[3] xor d[4] xor d[6] xor d[8] xor d[9]
            row[13] = d[2] xor d[3] xor d[4] xor d[5] xor d[7] xor d[9] xor d[10]
            row[14] = d[0] xor d[1] xor d[2] xor d[4] xor d[6] xor d[7] xor d[10]
            row[15] = d[0] xor d[2] xor d[5] xor d[6] xor d[8] xor d[9] xor d[10]
        }
        for (c in 0..15) for (r in 0..6) m[7][c] = m[7][c] xor m[r][c]
        return IntArray(128) { m[it % 8][it / 8] }
    }
}
