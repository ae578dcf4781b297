/*
 * Compresses byte arrays with LZSS matching over a 2048-byte sliding window and an adaptive
 * Huffman code, then wraps the result in a length and CRC-16 header. compress looks up the longest
 * earlier match for each position in a binary search tree and emits a literal, or a length symbol
 * plus an offset. decompress rebuilds the bytes from an identical window. Both sides update the
 * same Huffman tree after every symbol, so their codes stay in step only while the update rules
 * match. Each call builds its own Tree, and no state is shared between calls.
 */
package com.dorsavo.app.winlink

import java.io.ByteArrayOutputStream

/**
 * LZHUF compression. Compressed block layout:
 *
 *     [crc16 lo, crc16 hi, origLen lo, b2, b3, b4, <lzhuf data>]  (little-endian)
 *
 * where crc16 covers length + data (not itself).
 */
object Lzhuf {
    /**
     * Positions are masked with N - 1, so N must stay a power of two.
     */
    private const val N = 2048
    private const val F = 60
    private const val THRESHOLD = 2
    private const val NIL = N
    private const val MAX_FREQ = 32768
    /**
     * 256 literals plus 58 length symbols, for matches of 3 to 60 bytes.
     */
    private const val NUM_CHAR = 256 - THRESHOLD + F
    private const val T = NUM_CHAR * 2 - 1
    private const val R = T - 1

    /**
     * Prefix codes for the upper bits of a position, left-aligned in a byte. p_len gives their
     * lengths, from 3 bits for value 0 up to 8 bits.
     */
    private val p_code = intArrayOf(
        0x00, 0x20, 0x30, 0x40, 0x50, 0x58, 0x60, 0x68, 0x70, 0x78, 0x80, 0x88, 0x90, 0x94, 0x98, 0x9C,
        0xA0, 0xA4, 0xA8, 0xAC, 0xB0, 0xB4, 0xB8, 0xBC, 0xC0, 0xC2, 0xC4, 0xC6, 0xC8, 0xCA, 0xCC, 0xCE,
        0xD0, 0xD2, 0xD4, 0xD6, 0xD8, 0xDA, 0xDC, 0xDE, 0xE0, 0xE2, 0xE4, 0xE6, 0xE8, 0xEA, 0xEC, 0xEE,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0xFA, 0xFB, 0xFC, 0xFD, 0xFE, 0xFF
    )
    private val p_len = IntArray(64) { i -> if (i < 1) 3 else if (i < 4) 4 else if (i < 12) 5 else if (i < 24) 6 else if (i < 48) 7 else 8 }
    /**
     * Indexed by the next 8 stream bits. Each upper position value fills 2^(8 - its prefix length)
     * entries, and d_len gives that length.
     */
    private val d_code = IntArray(256).apply {
        var n = 0
        fun fill(v: Int, c: Int) { repeat(c) { this[n++] = v } }
        fill(0, 32); for (i in 1 until 4) fill(i, 16); for (i in 4 until 12) fill(i, 8)
        for (i in 12 until 24) fill(i, 4); for (i in 24 until 48) fill(i, 2); for (i in 48 until 64) fill(i, 1)
    }
    private val d_len = IntArray(256).apply {
        var n = 0
        fun fill(v: Int, c: Int) { repeat(c) { this[n++] = v } }
        fill(3, 32); fill(4, 48); fill(5, 64); fill(6, 48); fill(7, 48); fill(8, 16)
    }

    private fun crcStep(cp: Int, sum: Int): Int =
        (((sum shl 8) and 0xff00) xor CRC_TAB[(sum shr 8) and 0xff] xor cp) and 0xffff

    fun crc16(p: ByteArray, from: Int = 0, to: Int = p.size): Int {
        var s = 0
        for (i in from until to) s = crcStep(p[i].toInt() and 0xff, s)
        // The two zero steps push the last data bytes fully through the 16-bit register.
        s = crcStep(0, s)
        s = crcStep(0, s)
        return s
    }

    fun compress(input: ByteArray): ByteArray {
        val z = Tree()
        z.initTree()
        val out = ByteArrayOutputStream()

        var putbuf = 0
        var putlen = 0
        // Appends the top l bits of the left-aligned code c, most significant bit first, and
        // putbuf keeps pending bits at its top. Example: with 5 pending bits in 0xF800, putCode(4,
        // 0xA000) gives 0xFD00 with 9 bits, so 0xFD is written and one zero bit stays on top.
        fun putCode(l: Int, c: Int) {
            putbuf = putbuf or (c ushr putlen)
            putlen += l
            if (putlen < 8) return
            out.write((putbuf ushr 8) and 0xff)
            putlen -= 8
            if (putlen >= 8) {
                out.write(putbuf and 0xff)
                putlen -= 8
                putbuf = c shl (l - putlen)
            } else putbuf = putbuf shl 8
            putbuf = putbuf and 0xffff
        }

        // Climbs from leaf c to the root and uses each node's index parity as its branch bit. Each
        // bit enters at bit 15 and pushes earlier ones down, which yields a root-first,
        // left-aligned code of j bits.
        fun encodeChar(c: Int) {
            var i = 0; var j = 0
            var k = z.prnt[c + T]
            do { i = i ushr 1; j++; if ((k and 1) != 0) i += 0x8000; k = z.prnt[k] } while (k != R)
            putCode(j, i)
            z.update(c)
        }
        fun encodePosition(c: Int) {
            val i = c ushr 6
            putCode(p_len[i], p_code[i] shl 8)
            putCode(6, (c and 0x3f) shl 10)
        }

        var len = 0
        var r = N - F
        var s = 0
        var lastMatchLength = 0

        // Emits the match found for r. Matches of THRESHOLD bytes or fewer become one literal, and
        // longer ones become a length symbol plus an offset. A 3-byte match is symbol 256, which
        // the decoder maps back with c - 255 + THRESHOLD. lastMatchLength is the number of slides
        // before the next emission.
        fun encode() {
            if (len == 0) return
            if (z.matchLength > len) z.matchLength = len
            if (z.matchLength <= THRESHOLD) {
                z.matchLength = 1
                encodeChar(z.text[r].toInt() and 0xff)
            } else {
                encodeChar(255 - THRESHOLD + z.matchLength)
                encodePosition(z.matchPosition)
            }
            lastMatchLength = z.matchLength
        }

        // Slides the window one byte: a new byte overwrites the oldest slot s, while c = -1 at end
        // of input only shrinks the lookahead. Deleting s after inserting r keeps the tree limited
        // to positions still in the window.
        fun advance(c: Int) {
            if (c >= 0) {
                z.text[s] = c.toByte()
                // The first bytes are mirrored past N, so comparisons at r + i need no masking.
                if (s < F - 1) z.text[s + N] = c.toByte()
                len++
            }
            z.insertNode(r)
            lastMatchLength--
            if (lastMatchLength == 0) encode()
            z.deleteNode(s)
            s = (s + 1) and (N - 1)
            r = (r + 1) and (N - 1)
            len--
        }

        for (i in 0 until N - F) z.text[i] = ' '.code.toByte()
        var ip = 0
        var primed = false
        // Loads up to F lookahead bytes. Input shorter than F skips the next loop and is drained
        // directly.
        while (!primed && ip < input.size) {
            z.text[r + len] = input[ip++]; len++
            z.insertNode(r - len)
            lastMatchLength = 1
            if (len == F) primed = true
        }
        while (ip < input.size) advance(input[ip++].toInt() and 0xff)
        while (len > 0) advance(-1)
        encode()
        if (putlen != 0) out.write((putbuf ushr 8) and 0xff)

        // Empty input gives a 6-byte block whose length field is zero.
        val body = out.toByteArray()
        val lenBytes = byteArrayOf(
            (input.size and 0xff).toByte(),
            ((input.size ushr 8) and 0xff).toByte(),
            ((input.size ushr 16) and 0xff).toByte(),
            ((input.size ushr 24) and 0xff).toByte()
        )
        val crc = crc16(lenBytes + body)
        return byteArrayOf((crc and 0xff).toByte(), ((crc ushr 8) and 0xff).toByte()) + lenBytes + body
    }

    class ChecksumException(msg: String) : Exception(msg)

    @Throws(ChecksumException::class)
    fun decompress(data: ByteArray): ByteArray {
        if (data.size < 6) throw ChecksumException("lzhuf: short data")
        val crc = (data[0].toInt() and 0xff) or ((data[1].toInt() and 0xff) shl 8)
        if (crc16(data, 2, data.size) != crc) throw ChecksumException("lzhuf: invalid checksum")
        var origlen = (data[2].toInt() and 0xff) or ((data[3].toInt() and 0xff) shl 8) or
                ((data[4].toInt() and 0xff) shl 16) or ((data[5].toInt() and 0xff) shl 24)
        /**
         * A set top bit makes the length negative, so it is rejected. The upper limit caps the
         * allocation below.
         */
        if (origlen < 0 || origlen > 16_000_000) throw ChecksumException("lzhuf: bad length")

        val z = Tree()
        var pos = 6
        var getbuf = 0L
        var getlen = 0
        fun readBits(n: Int): Int {
            while (n > getlen) {
                if (pos >= data.size) throw ChecksumException("lzhuf: unexpected end of data")
                getbuf = (getbuf shl 8) or (data[pos++].toLong() and 0xff)
                getlen += 8
            }
            val v = ((getbuf ushr (getlen - n)) and ((1L shl n) - 1)).toInt()
            getlen -= n
            return v
        }
        /**
         * Follows son links from the root, adding each bit to choose a child, until it reaches a
         * leaf index of at least T.
         */
        fun decodeChar(): Int {
            var c = z.son[R]
            while (c < T) { c += readBits(1); c = z.son[c] }
            c -= T
            z.update(c)
            return c
        }
        /**
         * The 8 bits read hold the prefix and part of the low 6 bits, so d_len - 2 more bits
         * complete them. Example: a 3-bit prefix leaves 5 raw bits, so one more bit is read and
         * the low 6 bits of ii form the low part of the offset.
         */
        fun decodePosition(): Int {
            val i = readBits(8)
            val c = d_code[i] shl 6
            var j = d_len[i]
            j -= 2
            var ii = i
            while (j > 0) { ii = (ii shl 1) + readBits(1); j-- }
            return c or (ii and 0x3f)
        }

        for (i in 0 until N - F) z.text[i] = ' '.code.toByte()
        var r = 1422
        var count = 0
        val outBuf = ByteArray(origlen)
        while (count < origlen) {
            val c = decodeChar()
            if (c < 256) {
                outBuf[count] = c.toByte()
                z.text[r] = c.toByte()
                r = (r + 1) and (N - 1)
                count++
            } else {
                // Inverts the offset ((r - p) and (N - 1)) - 1 that insertNode records.
                val i = (r - decodePosition() - 1) and (N - 1)
                val j = c - 255 + THRESHOLD
                // Copying one byte at a time lets a match overlap its own output. Offset 0 repeats
                // the previous byte j times.
                for (k in 0 until j) {
                    val b = z.text[(i + k) and (N - 1)]
                    // a match may run past the declared length; extra bytes only feed the window
                    if (count < origlen) outBuf[count++] = b
                    z.text[r] = b
                    r = (r + 1) and (N - 1)
                }
            }
        }
        return outBuf
    }

    /**
     * Most-significant-bit-first CRC-16 table for polynomial 0x1021.
     */
    private val CRC_TAB = IntArray(256) { i ->
        var c = i shl 8
        repeat(8) { c = if ((c and 0x8000) != 0) ((c shl 1) xor 0x1021) else (c shl 1) }
        c and 0xffff
    }

    /**
     * Holds the adaptive Huffman tree (freq, son, prnt), the window text, and the binary search
     * tree over window positions used for matching (dad, lson, rson), which is rooted at rson[N +
     * 1 + first byte].
     */
    private class Tree {
        val freq = IntArray(T + 1)
        val prnt = IntArray(T + NUM_CHAR)
        val son = IntArray(T)
        val text = ByteArray(N + F - 1)
        val dad = IntArray(N + 1)
        val lson = IntArray(N + 1)
        val rson = IntArray(N + 257)
        var matchPosition = 0
        var matchLength = 0

        /**
         * Leaves start at count 1 and are paired into parents from index NUM_CHAR upward, so
         * counts rise with index. freq[T] is a sentinel that stops the swap search in update, and
         * prnt[R] = 0 ends its climb.
         */
        init {
            for (i in 0 until NUM_CHAR) { freq[i] = 1; son[i] = i + T; prnt[i + T] = i }
            var i = 0; var j = NUM_CHAR
            while (j <= R) {
                freq[j] = freq[i] + freq[i + 1]
                son[j] = i
                prnt[i] = j; prnt[i + 1] = j
                i += 2; j++
            }
            freq[T] = 0xffff
            prnt[R] = 0
        }

        fun initTree() {
            for (i in N + 1..N + 256) rson[i] = NIL
            for (i in 0 until N) dad[i] = NIL
        }

        /**
         * Positions not in the tree are ignored. A node with two children is replaced by the
         * rightmost node of its left subtree.
         */
        fun deleteNode(p: Int) {
            if (dad[p] == NIL) return
            var q: Int
            if (rson[p] == NIL) q = lson[p]
            else if (lson[p] == NIL) q = rson[p]
            else {
                q = lson[p]
                if (rson[q] != NIL) {
                    while (rson[q] != NIL) q = rson[q]
                    rson[dad[q]] = lson[q]
                    dad[lson[q]] = dad[q]
                    lson[q] = lson[p]
                    dad[lson[p]] = q
                }
                rson[q] = rson[p]
                dad[rson[p]] = q
            }
            dad[q] = dad[p]
            if (rson[dad[p]] == p) rson[dad[p]] = q else lson[dad[p]] = q
            dad[p] = NIL
        }

        /**
         * Descends from the root for the first byte of r, comparing up to F bytes at each node. It
         * records the longest match over THRESHOLD bytes and, among equal lengths, the smallest
         * offset.
         */
        fun insertNode(r: Int) {
            var cmp = 1
            var p = N + 1 + (text[r].toInt() and 0xff)
            rson[r] = NIL; lson[r] = NIL
            matchLength = 0
            while (true) {
                if (cmp >= 0) {
                    if (rson[p] != NIL) p = rson[p]
                    else { rson[p] = r; dad[r] = p; return }
                } else {
                    if (lson[p] != NIL) p = lson[p]
                    else { lson[p] = r; dad[r] = p; return }
                }
                var i = 1
                while (i < F) {
                    cmp = (text[r + i].toInt() and 0xff) - (text[p + i].toInt() and 0xff)
                    if (cmp != 0) break
                    i++
                }
                if (i > THRESHOLD) {
                    if (i > matchLength) {
                        matchPosition = ((r - p) and (N - 1)) - 1
                        matchLength = i
                        // A full-length match replaces the old node p with r, which keeps the
                        // newer copy, and ends the search.
                        if (matchLength >= F) {
                            dad[r] = dad[p]; lson[r] = lson[p]; rson[r] = rson[p]
                            dad[lson[p]] = r; dad[rson[p]] = r
                            if (rson[dad[p]] == p) rson[dad[p]] = r else lson[dad[p]] = r
                            dad[p] = NIL
                            return
                        }
                    }
                    if (i == matchLength) {
                        val c = ((r - p) and (N - 1)) - 1
                        if (c < matchPosition) matchPosition = c
                    }
                }
            }
        }

        /**
         * Runs when the root count reaches MAX_FREQ. Leaf counts are halved, rounding up so none
         * becomes zero, and the leaves are gathered at the front. Parents are then rebuilt
         * pairwise, each shifted into its sorted slot, and prnt is relinked.
         */
        private fun reconst() {
            var j = 0
            for (i in 0 until T) {
                if (son[i] >= T) { freq[j] = (freq[i] + 1) / 2; son[j] = son[i]; j++ }
            }
            var i = 0; j = NUM_CHAR
            while (j < T) {
                val k = i + 1
                freq[j] = freq[i] + freq[k]
                val f = freq[j]
                var ll = j
                while (f < freq[ll - 1]) ll--
                val d = j - ll
                System.arraycopy(freq, ll, freq, ll + 1, d)
                freq[ll] = f
                System.arraycopy(son, ll, son, ll + 1, d)
                son[ll] = i
                i += 2; j++
            }
            for (ii in 0 until T) {
                val k = son[ii]
                if (k >= T) prnt[k] = ii else { prnt[k] = ii; prnt[k + 1] = ii }
            }
        }

        /**
         * Increments counts from leaf c0 up to the root. A count that overtakes the next node's
         * count is swapped with the last node of smaller count, which keeps counts nondecreasing
         * by index. Example: if freq[c] becomes 4 and the next counts are 3, 3 and 5, then l = c +
         * 2.
         */
        fun update(c0: Int) {
            if (freq[R] == MAX_FREQ) reconst()
            var c = prnt[c0 + T]
            do {
                freq[c]++
                val k = freq[c]
                if (k > freq[c + 1] && freq.size > c + 2) {
                    var l = c + 1
                    while (k > freq[l + 1]) l++
                    freq[c] = freq[l]
                    freq[l] = k
                    val i = son[c]
                    prnt[i] = l; if (i < T) prnt[i + 1] = l
                    val j = son[l]
                    son[l] = i
                    prnt[j] = c; if (j < T) prnt[j + 1] = c
                    son[c] = j
                    c = l
                }
                c = prnt[c]
            } while (c != 0)
        }
    }
}
