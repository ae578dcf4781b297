/*
 * Builds and parses a byte-framed packet format. encode writes an 8-byte header, the body and a
 * tail byte, then stores a 16-bit ones-complement checksum in bytes 4-5. Parser buffers incoming
 * bytes across feeds and scans for a head byte or banner pair. It checks each frame's length, tail
 * and checksum and passes only complete, valid frames to its callbacks. Both sides share checksum,
 * which zeroes the sum field so one routine can both compute and verify it.
 */
package com.dorsavo.app.radio

/**
 * 'h'-framed packet transport.
 *
 * Frame layout:
 *   h <cmd> rw sr sum_hi sum_lo len_hi len_lo [body] 10
 *
 * len is the big-endian body-length field (bytes 6-7); it never counts itself
 * or the checksum. Checksum is the ones-complement sum of the whole packet,
 * treating DATA[4] and DATA[5] (the sum field) as zero.
 */
object ArmorFrame {
    const val HEAD = 0x68   // 'h'
    const val TAIL = 0x10
    const val MAX_BODY = 1024

    /** Ones-complement sum over [f] with bytes 4-5 treated as 0. */
    fun checksum(f: ByteArray, off: Int, len: Int): Int {
        var s = 0L
        var i = 0
        // Sums big-endian 16-bit words and counts offsets 4-5 as zero, whether or not the sum has
        // been stored yet.
        while (i + 1 < len) {
            val hi = if (i == 4) 0 else (f[off + i].toInt() and 0xff)
            val lo = if (i + 1 == 5) 0 else (f[off + i + 1].toInt() and 0xff)
            s += ((hi shl 8) or lo)
            i += 2
        }
        // An odd trailing byte is padded with a zero low byte; for example, an empty-body 9-byte
        // frame adds its tail as 0x1000.
        if (i < len) s += ((f[off + i].toInt() and 0xff) shl 8)
        // Folds carries back into the low 16 bits until none remain.
        while ((s ushr 16) != 0L) s = (s and 0xffff) + (s ushr 16)
        return (s.toInt().inv()) and 0xffff
    }

    /** Build one 'h'-frame. [body] is the packet payload (NOT counting head). */
    fun encode(cmd: Int, body: ByteArray, rw: Int = 1, sr: Int = 1): ByteArray {
        val total = 8 + body.size + 1
        val f = ByteArray(total)
        f[0] = HEAD.toByte(); f[1] = cmd.toByte(); f[2] = rw.toByte(); f[3] = sr.toByte()
        f[6] = (body.size ushr 8).toByte(); f[7] = body.size.toByte()
        System.arraycopy(body, 0, f, 8, body.size)
        f[8 + body.size] = TAIL.toByte()
        val cs = checksum(f, 0, f.size)
        f[4] = (cs ushr 8).toByte(); f[5] = cs.toByte()
        return f
    }

    data class Frame(val cmd: Int, val rw: Int, val sr: Int, val body: ByteArray)

    /**
     * Deframing parser. Recognised packets:
     *  - 'h' frame  → [onFrame]
     *  - BF AA      → [onBanner]
     *  - any other byte outside a frame is skipped.
     */
    class Parser(
        private val onFrame: (Frame) -> Unit,
        private val onBanner: () -> Unit = {},
        private val onBad: (String) -> Unit = {},
    ) {
        private var buf = ByteArray(4096); private var n = 0

        fun feed(data: ByteArray, len: Int = data.size) {
            if (n + len > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, n + len))
            System.arraycopy(data, 0, buf, n, len); n += len
            var i = 0
            while (i < n) {
                // Banner packets.
                if ((buf[i].toInt() and 0xff) == 0xbf && i + 1 < n && (buf[i + 1].toInt() and 0xff) == 0xaa) {
                    onBanner(); i += 2; continue
                }
                if ((buf[i].toInt() and 0xff) != HEAD) { i++; continue }
                // Nine bytes is the size of an empty-body frame, so with fewer the head stays
                // buffered until the next feed.
                if (n - i < 9) break
                val blen = ((buf[i + 6].toInt() and 0xff) shl 8) or (buf[i + 7].toInt() and 0xff)
                // Rejecting a large length here stops a corrupt field from making the parser wait
                // for up to 64 KiB.
                if (blen > MAX_BODY) { onBad("length $blen"); i++; continue }
                val total = 8 + blen + 1
                if (n - i < total) break
                val sum = ((buf[i + 4].toInt() and 0xff) shl 8) or (buf[i + 5].toInt() and 0xff)
                // A bad tail or sum discards only this head byte, so a real frame starting within
                // the examined bytes can still be found.
                if ((buf[i + total - 1].toInt() and 0xff) != TAIL) { onBad("checksum"); i++; continue }
                if (checksum(buf, i, total) != sum) { onBad("checksum"); i++; continue }
                onFrame(Frame(buf[i + 1].toInt() and 0xff, buf[i + 2].toInt() and 0xff,
                              buf[i + 3].toInt() and 0xff, buf.copyOfRange(i + 8, i + 8 + blen)))
                i += total
            }
            // Moves the leftover bytes, such as a partial frame, to the start of buf for the next
            // feed.
            if (i > 0) { System.arraycopy(buf, i, buf, 0, n - i); n -= i }
        }
    }
}
