/*
 * Builds and reads the framed command protocol for a radio module. `request` wraps a command body
 * in a frame: header, route, command, read/write byte, big-endian length, body, checksum and tail.
 * The body builders produce the little-endian payloads that go inside a frame. On receive,
 * `Parser` buffers raw bytes, finds and checks frames, and passes each one to a callback as a
 * `Frame`. `parseCaller`, `parseSms`, `rssiDbm` and `statusName` then decode the bodies of
 * particular replies.
 */
package com.dorsavo.app.radio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * AG-GOLD framed command protocol.
 *
 * Frame = HDR(3: 7E 96 69) · ROUTE · CMD · RW · LEN(2,BE) · DATA · CHK(2,BE) · TAIL(81)
 *   CHK = ones-complement sum of the bytes from route..end-of-data.
 *
 * ROUTE: 0x00 = bridge; 0x01 = module.
 * RW:    defaults to 0x01 in [request].
 */
object AgoldProtocol {

    /**
     * The route is the first byte after the header, so it is covered by the checksum, unlike the
     * header itself.
     */
    const val ROUTE_BRIDGE = 0x00
    const val ROUTE_MODULE = 0x01

    // ── Commands ───────────────────────────────────────────────────────────────
    const val CMD_SET_DIGITAL = 0x22
    const val CMD_SET_ANALOG = 0x23
    const val CMD_LAUNCH = 0x26
    const val CMD_QUERY_INIT = 0x27
    const val CMD_STATUS = 0x36
    const val CMD_CALLER_INFO = 0x2B
    const val CMD_SEND_SMS = 0x2C
    const val CMD_FETCH_SMS = 0x2D
    const val CMD_VOLUME = 0x2E
    const val CMD_MONITOR = 0x2F
    const val CMD_RSSI = 0x32
    const val CMD_SQUELCH = 0x30
    const val CMD_VERSION = 0x34
    const val CMD_TX_TIMEOUT = 0x3B

    /** One's-complement 16-bit sum over [from, to): inclusive start, exclusive end. */
    fun checksum(f: ByteArray, from: Int, to: Int): Int {
        var s = 0
        var i = from
        // Bytes are paired big-endian into 16-bit words and summed in an Int, so carries pile up
        // above bit 15 until the fold below. Example: bytes 01 02 03 give 0x0102 + 0x0300 =
        // 0x0402, which is returned as 0xFBFD.
        while (i + 1 < to) { s += ((f[i].toInt() and 0xFF) shl 8) or (f[i + 1].toInt() and 0xFF); i += 2 }
        if (i < to) s += (f[i].toInt() and 0xFF) shl 8           // odd byte padded into the high half
        // Wraps overflow back into the low 16 bits until none is left. Example: 0x10001 becomes
        // 0x0001 + 0x1 = 0x0002.
        while (s ushr 16 != 0) s = (s and 0xFFFF) + (s ushr 16) // fold carry
        return s xor 0xFFFF
    }

    /** Build a complete request frame with 16-bit CHK. */
    fun request(route: Int, cmd: Int, body: ByteArray, rw: Int = 0x01): ByteArray {
        // The 11 fixed bytes are 3 header, route, command, rw, 2 length, 2 checksum and 1 tail. A
        // 2-byte body gives a 13-byte frame with the checksum at 10..11 and the tail at 12.
        val f = ByteArray(11 + body.size)
        f[0] = 0x7E.toByte(); f[1] = 0x96.toByte(); f[2] = 0x69.toByte()
        f[3] = route.toByte(); f[4] = cmd.toByte(); f[5] = rw.toByte()
        f[6] = (body.size ushr 8).toByte(); f[7] = body.size.toByte()
        System.arraycopy(body, 0, f, 8, body.size)
        // Covers index 3 (route) up to the end of the body, leaving out the header, the checksum
        // field and the tail.
        val c = checksum(f, 3, 8 + body.size)
        f[8 + body.size] = (c ushr 8).toByte(); f[9 + body.size] = c.toByte()
        f[10 + body.size] = 0x81.toByte()
        return f
    }

    /**
     * Every body builder uses this little-endian buffer, while the frame's length and checksum
     * fields stay big-endian.
     */
    private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** 163-B DMR channel body (little-endian).
     *  Static groups fill 32 slots, unused slots stay 0. */
    fun digitalBody(
        rxHz: Int, txHz: Int, localId: Int,
        groups: List<Int>,                 // static group IDs
        txContact: Int,
        contactType: Int,                  // 1 = group
        power: Int, cc: Int, inSlot: Int, outSlot: Int,
        channelMode: Int,                  // 4 is sent as-is, anything else as 0
        volume: Int, mic: Int,
    ): ByteArray {
        val bb = le(163)
        // Layout: 12 bytes of ids, 128 of group slots, 4 for the tx contact, 7 flag bytes, 8 zero
        // bytes, then 4 more bytes, which totals 163.
        bb.putInt(rxHz).putInt(txHz).putInt(localId)
        // 32 groups: valid, distinct ones first; a group tx contact is appended if missing
        val g = IntArray(32)
        var k = 0
        // Zero, out-of-range and repeated ids are dropped, and anything past 32 kept ids is
        // ignored. Empty slots hold 0, which never matches, because x is at least 1.
        for (x in groups) if (k < 32 && x in 1..0xFFFFFE && x !in g) g[k++] = x
        // Example: groups [5, 5, 7] with contactType 1 and txContact 9 give slots 5, 7, 9 followed
        // by 29 zeros.
        if (contactType == 1 && txContact in 1..0xFFFFFF && txContact !in g && k < 32) g[k++] = txContact
        for (x in g) bb.putInt(x)
        bb.putInt(txContact)
        bb.put(contactType.toByte()).put(power.toByte()).put(cc.toByte()).put(inSlot.toByte()).put(outSlot.toByte())
        bb.put((if (channelMode == 4) 4 else 0).toByte()).put(0x02.toByte())
        bb.put(ByteArray(8))
        bb.put(0x02.toByte())
        bb.put(volume.toByte()).put(mic.toByte()).put(0x02.toByte())
        return bb.array()                  // == 163 B
    }

    /** 19-B FM channel body (little-endian). */
    fun analogBody(
        rxHz: Int, txHz: Int, band: Int, power: Int, sq: Int,
        rxType: Int, rxSub: Int, txType: Int, txSub: Int, volume: Int, monitor: Boolean,
    ): ByteArray {
        val bb = le(19)
        // 4 + 4 + 3 bytes here and 8 single bytes below make the 19-byte body.
        bb.putInt(rxHz).putInt(txHz).put(band.toByte()).put(power.toByte()).put(sq.toByte())
        bb.put(rxType.toByte()).put(rxSub.toByte()).put(txType.toByte()).put(txSub.toByte())
        bb.put(0x02.toByte())
        bb.put(volume.toByte())
        bb.put((if (monitor) 0x01 else 0x02).toByte())   // monitor: 1 = on, 2 = off
        bb.put(0x02.toByte())
        return bb.array()
    }

    /** SMS body: byte0=message type, byte1-4=call number (LE),
     *  byte5+=text as UTF-16LE (no BOM), tail = int32 LE 0. Max 320 B. */
    fun smsBody(msgType: Int, callNumber: Int, text: String): ByteArray {
        // The UTF_16LE charset writes no byte-order mark, so "Hi" becomes 4 bytes and a 13-byte
        // body.
        val t = text.toByteArray(Charsets.UTF_16LE)
        val body = le(5 + t.size + 4).put(msgType.toByte()).putInt(callNumber).put(t).putInt(0).array()
        // Throws IllegalArgumentException when the body is too long. With 9 fixed bytes, text can
        // be at most 310 bytes, which is 155 UTF-16 code units.
        require(body.size <= MAX_SMS_BODY) { "text too long for one DMR message (${body.size} > $MAX_SMS_BODY bytes)" }
        return body
    }

    const val MAX_SMS_BODY = 320

    /**
     * Out-of-range levels are clamped, not rejected: 0 sends 1 and 12 sends 9.
     */
    fun volumeBody(level: Int): ByteArray = byteArrayOf(level.coerceIn(1, 9).toByte())
    /**
     * 10 seconds sends 30 and 300 sends 255, so the value always fits in one unsigned byte.
     */
    fun txTimeoutBody(seconds: Int): ByteArray = byteArrayOf(seconds.coerceIn(30, 255).toByte())

    // ── Inbound helpers ────────────────────────────────────────────────────────
    data class Caller(val callType: Int, val callerId: Int, val target: Int, val cc: Int, val slot: Int) {
        // 1 is the same value `digitalBody` treats as a group contact type.
        val isGroup get() = callType == 1
    }

    /** 0x2B reply: byte0=type byte1-4=callerID (LE) byte5-8=targetID (LE) byte9=cc byte10=slot. */
    fun parseCaller(b: ByteArray): Caller? {
        // A 9- or 10-byte reply still parses, but cc and slot are set to -1. The caller id is
        // masked to 24 bits, while the target is kept as a full signed Int.
        if (b.size < 9) return null
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).let {
            val type = it.get().toInt() and 0xFF
            val caller = it.int and 0xFFFFFF
            val target = it.int
            val cc = if (b.size >= 11) b[9].toInt() and 0xFF else -1
            val slot = if (b.size >= 11) b[10].toInt() and 0xFF else -1
            Caller(type, caller, target, cc, slot)
        }
    }

    /** RSSI as -120 dBm + raw × stepDb + offsetDb; null for raw ≤ 0 or above ceilingDbm. */
    fun rssiDbm(raw: Int, stepDb: Double = 0.5, offsetDb: Double = 0.0, ceilingDbm: Double = -20.0): Double? {
        if (raw <= 0) return null
        // Example with the defaults: raw 100 gives -70.0, raw 200 gives -20.0 and is returned, and
        // raw 201 gives -19.5, which is over the ceiling, so null.
        val dbm = -120 + raw * stepDb + offsetDb
        return if (dbm > ceilingDbm) null else dbm
    }

    data class Sms(val type: Int, val fromId: Int, val text: String)
    /** 0x2D reply: byte0=type byte1-4=id (LE) then UTF-16LE text. */
    fun parseSms(b: ByteArray): Sms? {
        // The text is read both from byte 5 and from byte 9; the more plausible
        // reading wins. Plausible = letters/digits/space/punct ratio.
        if (b.size < 5) return null
        val type = b[0].toInt() and 0xFF
        /**
         * Only the low 24 bits of the id are kept.
         */
        val from = ByteBuffer.wrap(b, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int and 0xFFFFFF
        val a = parseSmsTextAt(b, 5)
        val c = parseSmsTextAt(b, 9)
        /**
         * Ties go to the reading that starts at byte 5.
         */
        val best = if (parseSmsPlausible(c) > parseSmsPlausible(a)) c else a
        return Sms(type, from, best)
    }
    /** UTF-16LE text from [off], cut at the first NUL code unit. */
    private fun parseSmsTextAt(b: ByteArray, off: Int): String {
        if (off >= b.size) return ""
        // Example: 12 bytes read from offset 5 leave 7, so end becomes 11 and 3 characters are
        // decoded.
        val end = b.size - ((b.size - off) and 1)              // drop odd trailing byte
        var s = String(b, off, end - off, Charsets.UTF_16LE)
        val z = s.indexOf('\u0000')
        if (z >= 0) s = s.substring(0, z)
        return s
    }
    private fun parseSmsPlausible(s: String): Double {
        if (s.isEmpty()) return 0.0
        // The score is the fraction of accepted characters plus 0.001 per character, so "Hi!"
        // scores 1.003 and an empty string scores 0.
        var ok = 0
        for (c in s) if (c.isLetterOrDigit() || c.isWhitespace() ||
            ".,!?:;'\"-()@#/&+=*%\$".indexOf(c) >= 0) ok++
        return ok.toDouble() / s.length + s.length * 0.001     // mostly-plausible wins, longer breaks ties
    }

    /** Names for known 0x36 status codes. */
    fun statusName(code: Int): String = when (code) {
        // Unknown codes are named in decimal, so 0x10 becomes "STATUS_16".
        0x05 -> "SMS_RECEIVED"; 0x06 -> "RELAY_ACTIVITY_TIME_OUT"; 0x07 -> "CHANNEL_BUSY"
        0x08 -> "SMS_SENT_SUCCESS"; 0x09 -> "SMS_SENT_FAIL"
        else -> "STATUS_$code"
    }

    data class Frame(val route: Int, val cmd: Int, val rw: Int, val body: ByteArray)

    // ── Streaming receive parser ──────────────────────────────────────────────
    /** Accumulates received bytes, emits complete validated frames (CHK-verified). */
    class Parser(
        private val onFrame: (Frame) -> Unit,
        private val onBad: (reason: String) -> Unit = {},
    ) {
        // n is the number of valid bytes in buf. Bytes left over from one feed are kept at the
        // front of buf for the next.
        private var buf = ByteArray(4096); private var n = 0

        fun feed(data: ByteArray, len: Int = data.size) {
            // Growth at least doubles the buffer, so repeated small feeds do not copy it every
            // time.
            if (n + len > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, n + len))
            System.arraycopy(data, 0, buf, n, len); n += len
            var i = 0
            while (true) {
                // find next header 7E 96 69
                while (i + 3 < n + 1 && !(i + 2 < n && buf[i] == 0x7E.toByte() && buf[i + 1] == 0x96.toByte() && buf[i + 2] == 0x69.toByte())) i++
                if (i + 2 >= n) break
                // A header was found, but the length field at i+6..i+7 is not buffered yet, so
                // parsing stops until more data arrives.
                if (i + 8 > n) break                       // need full header
                val dl = ((buf[i + 6].toInt() and 0xFF) shl 8) or (buf[i + 7].toInt() and 0xFF)
                // Lengths over 2048 are treated as a false header, and the scan restarts one byte
                // later.
                if (dl > 2048) { onBad("length $dl"); i++; continue }
                val total = 11 + dl
                // The partial frame stays in the buffer through the compaction at the end of feed.
                if (i + total > n) break                   // wait for more bytes
                val ck = ((buf[i + 8 + dl].toInt() and 0xFF) shl 8) or (buf[i + 9 + dl].toInt() and 0xFF)
                // A frame is delivered only if both the tail byte and the checksum match. On any
                // mismatch the scan moves by a single byte, so a real header inside bad data can
                // still be found.
                if (buf[i + 10 + dl] == 0x81.toByte() && checksum(buf, i + 3, i + 8 + dl) == ck) {
                    onFrame(Frame(buf[i + 3].toInt() and 0xFF, buf[i + 4].toInt() and 0xFF, buf[i + 5].toInt() and 0xFF,
                                  buf.copyOfRange(i + 8, i + 8 + dl)))
                    i += total
                } else { onBad("checksum"); i++ }          // resync one byte
            }
            // Drops the consumed frames and skipped garbage, and shifts any partial frame to index
            // 0 so the next feed continues from it.
            if (i > 0) { System.arraycopy(buf, i, buf, 0, n - i); n -= i }
        }
    }
}
