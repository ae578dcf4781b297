/*
 * Drives a serial-attached module from a WebView page. The page calls the @JavascriptInterface
 * methods, which pack channel, volume, power or version requests into checksummed frames and write
 * them to the control port. Every command goes through sendFrame, which clears the one-slot
 * responseQueue, writes the frame and waits for the background reader thread to offer the next
 * payload it parses off the control port. The open flag and the stream fields are shared between
 * calling threads and the reader, so they are volatile. The command methods call open() lazily
 * when the ports are not yet open, while the tone lookups only translate user values into table
 * indices and send nothing.
 */
package com.dorsavo.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Opens the /dev/ttyS0 (voice, 230400) and /dev/ttyS1 (control, 38400)
 * serial ports, builds checksummed command frames, and exposes methods
 * the page can call.
 */
class AnysecuChannelBridge(private val context: Context, private val webView: WebView) {

    companion object {
        private const val TAG = "AnysecuChannelBridge"

        // dorsavo.devRoot is a test run's device root; unset on a phone.
        private val ROOT = System.getProperty("dorsavo.devRoot", "")
        private val CONTROL_PORT = "$ROOT/dev/ttyS1"
        private val VOICE_PORT   = "$ROOT/dev/ttyS0"

        private const val CONTROL_PORT_INIT_BAUD = 38400
        private const val VOICE_PORT_BAUD = 230400

        // Custom control-port baud rate. It is not a standard termios Bxxxxx
        // constant and is not applied here yet — see open().
        private const val CONTROL_PORT_CUSTOM_BAUD = 1625000
        // Flags accompanying the custom baud rate.
        private const val CONTROL_PORT_CUSTOM_BAUD_FLAGS = 28

        // Frame constants.
        private const val HDR: Byte = 0x68
        /**
         * SUBTYPE_QUERY is used only by the STOP frame in close(); every other command,
         * GET_VERSION included, goes out as SUBTYPE_SET.
         */
        private const val SUBTYPE_QUERY: Byte = 0x00
        private const val SUBTYPE_SET: Byte = 0x01
        /**
         * buildFrame places this after the payload; the reader does not inspect it but steps one
         * byte past the payload to skip it.
         */
        private const val TRAILER: Byte = 0x10

        // CMD codes.
        private const val CMD_PING: Byte = 0x32
        private const val CMD_SET_VOLUME: Byte = 0x2A
        private const val CMD_STOP: Byte = 0x2B
        private const val CMD_SET_POWER: Byte = 0x2E
        private const val CMD_PROGRAM_FM: Byte = 0x23
        private const val CMD_PROGRAM_DMR: Byte = 0x22
        private const val CMD_GET_VERSION: Byte = 0x34

        /**
         * Used by every command except GET_VERSION; a reply arriving later is still offered to the
         * queue but is cleared before the next send.
         */
        private const val DEFAULT_TIMEOUT_MS = 1000L
        // Longer timeout for GET_VERSION.
        private const val VERSION_TIMEOUT_MS = 2000L

        // CTCSS tone table (Hz × 10).
        private val CTCSS_TENTHS_HZ = intArrayOf(
            670, 693, 719, 744, 770, 797, 825, 854, 885, 915,
            948, 974, 1000, 1035, 1072, 1109, 1148, 1188, 1230, 1273,
            1318, 1365, 1413, 1462, 1514, 1567, 1598, 1622, 1655, 1679,
            1713, 1738, 1773, 1799, 1835, 1862, 1899, 1928, 1966, 1995,
            2035, 2065, 2107, 2181, 2257, 2291, 2336, 2418, 2503, 2541
        )

        // DCS code table (octal digits, no leading 0).
        private val DCS_CODES = intArrayOf(
            23, 25, 26, 31, 32, 43, 47, 51, 54, 65,
            71, 72, 73, 74, 114, 115, 116, 125, 131, 132,
            134, 143, 152, 155, 156, 162, 165, 172, 174, 205,
            223, 226, 243, 244, 245, 251, 261, 263, 265, 271,
            306, 311, 315, 331, 343, 346, 351, 364, 365, 371,
            411, 412, 413, 423, 431, 432, 445, 464, 465, 466,
            503, 506, 516, 532, 546, 565, 606, 612, 624, 627,
            631, 632, 654, 662, 664, 703, 712, 723, 731, 732,
            734, 743, 754
        )
    }

    /**
     * Set only after both ports open and before the reader starts; the reader loop runs while it
     * is true, and sendFrame refuses to write while it is false. Volatile because WebView calls
     * bridge methods on its own background thread while the reader thread polls the flag.
     */
    @Volatile private var open: Boolean = false
    @Volatile private var controlFos: FileOutputStream? = null
    @Volatile private var controlFis: FileInputStream? = null
    @Volatile private var voiceFos: FileOutputStream? = null
    @Volatile private var voiceFis: FileInputStream? = null
    @Volatile private var readerThread: Thread? = null
    @Volatile private var lastCmdSent: Byte = 0

    // Holds the latest response payload handed over by the reader thread.
    private val responseQueue = ArrayBlockingQueue<ByteArray>(1)

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Configures and opens /dev/ttyS1 and /dev/ttyS0, then starts the reader.
     * Returns true on success.
     */
    @JavascriptInterface
    fun open(): Boolean {
        // Repeated calls while already open return at once, so the lazy open in each command
        // method costs nothing after the first success.
        if (open) return true
        try {
            // Configure the control port at its initial baud rate.
            val controlStty = Runtime.getRuntime().exec(arrayOf(
                "su", "-c",
                "stty -F $CONTROL_PORT ${CONTROL_PORT_INIT_BAUD} raw -echo"
            ))
            // Waiting for stty to finish means the port is already raw with echo off when the
            // streams are opened below; the exit status is not read.
            controlStty.waitFor()
            controlFos = FileOutputStream(CONTROL_PORT)
            controlFis = FileInputStream(CONTROL_PORT)

            Log.w(TAG, "open: control port opened at $CONTROL_PORT_INIT_BAUD baud; " +
                "custom baud $CONTROL_PORT_CUSTOM_BAUD from the reference app is NOT " +
                "applied (no HAL hook wired yet) — module may not respond until this is added")

            val voiceStty = Runtime.getRuntime().exec(arrayOf(
                "su", "-c",
                "stty -F $VOICE_PORT ${VOICE_PORT_BAUD} raw -echo"
            ))
            voiceStty.waitFor()
            voiceFos = FileOutputStream(VOICE_PORT)
            voiceFis = FileInputStream(VOICE_PORT)

            // The flag has to be true before startReader, since the reader checks its loop
            // condition first and would exit at once otherwise.
            open = true
            startReader()
            Log.i(TAG, "Anysecu ports open: control=$CONTROL_PORT voice=$VOICE_PORT")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "open failed: ${e.message}")
            // close() releases whatever was opened before the exception; its STOP frame is skipped
            // because open is still false, so sendFrame returns null at once.
            close()
            return false
        }
    }

    @JavascriptInterface
    fun close() {
        // Send CMD_STOP before closing the ports.
        sendFrame(CMD_STOP, SUBTYPE_QUERY, ByteArray(0))
        readerThread?.interrupt()
        readerThread = null
        try { controlFos?.close() } catch (_: IOException) {}
        try { controlFis?.close() } catch (_: IOException) {}
        try { voiceFos?.close() } catch (_: IOException) {}
        try { voiceFis?.close() } catch (_: IOException) {}
        // The stream fields keep the closed streams; a later open() replaces all four before
        // setting the flag again.
        open = false
    }

    // -------------------------------------------------------------------------
    // Background reader thread.
    //
    // Scans each read for complete frames (header byte, 8-byte head, payload,
    // trailer) and hands each payload to responseQueue. A frame split across
    // reads is kept at the start of the buffer and completed by the next read.
    // -------------------------------------------------------------------------

    private fun startReader() {
        readerThread = Thread {
            val buf = ByteArray(512)
            // Bytes of an unfinished frame kept at the start of buf from the previous read.
            var have = 0
            // The control stream is captured once; if it is null the thread ends without reading.
            val fis = controlFis ?: return@Thread
            try {
                while (open) {
                    val got = fis.read(buf, have, buf.size - have)   // blocks until bytes available
                    if (got > 0) {
                        val n = have + got
                        have = 0
                        var i = 0
                        while (i < n) {
                            // Requiring i + 8 <= n guarantees that bytes i+6 and i+7 exist before
                            // the length is read; a header byte too close to the end of the read
                            // is kept for the next read.
                            if (buf[i] == HDR && i + 8 > n) { buf.copyInto(buf, 0, i, n); have = n - i; break }
                            if (buf[i] == HDR && i + 8 <= n) {
                                // The length is big-endian, e.g. bytes 0x00 0x13 give 19.
                                val arrLen = ((buf[i + 6].toInt() and 0xFF) shl 8) or (buf[i + 7].toInt() and 0xFF)
                                // A payload that runs past the read but whose frame fits the
                                // buffer is kept for the next read.
                                if (i + 8 + arrLen > n && arrLen + 9 <= buf.size) { buf.copyInto(buf, 0, i, n); have = n - i; break }
                                // Only the head and payload must fit in this read: for arrLen 3 at
                                // i = 0 that needs n >= 11, and the trailer position at 11 is not
                                // inspected.
                                if (i + 8 + arrLen <= n) {
                                    val payloadOffset = i + 8
                                    val payload = buf.copyOfRange(payloadOffset, payloadOffset + arrLen)
                                    // offer never blocks. With capacity 1, a payload is dropped
                                    // while an earlier one is still waiting. The reply's cmd byte
                                    // is not compared with the command sent, so any parsed frame
                                    // counts as the answer.
                                    responseQueue.offer(payload)
                                    // Skip head, payload and trailer.
                                    i += arrLen + 8 + 1
                                    continue
                                }
                            }
                            i++
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }.also {
            // Daemon, so the reader does not keep the process alive if close() is never called.
            it.isDaemon = true
            it.start()
        }
    }

    // -------------------------------------------------------------------------
    // Frame construction.
    //
    // Frame layout:
    //   bytes 0-5:   header (hdr=0x68, cmd, subtype, 0x01, checksum[2])
    //   bytes 6-7:   arrLen (big-endian)
    //   bytes 8+:    payload (arrLen bytes)
    //   final byte:  trailer (0x10)
    //
    // Checksum: computed over the entire frame (with checksum field zeroed)
    // as big-endian 16-bit words, folded to 16 bits, then one's-complemented.
    // -------------------------------------------------------------------------

    private fun buildFrame(cmd: Byte, subtype: Byte, payload: ByteArray): ByteArray {
        // arrLen is carried in two bytes; the largest payload built here is 163 bytes, sent as
        // 0x00 0xA3.
        val arrLen = payload.size
        // A 1-byte payload gives a 10-byte frame, while the 19- and 163-byte channel payloads give
        // 28- and 172-byte frames.
        val frameLen = 6 + 2 + arrLen + 1   // header + arrLen + payload + trailer
        val frame = ByteArray(frameLen)
        frame[0] = HDR
        frame[1] = cmd
        frame[2] = subtype
        frame[3] = 0x01
        frame[4] = 0      // checksum high (filled below)
        frame[5] = 0      // checksum low (filled below)
        frame[6] = ((arrLen shr 8) and 0xFF).toByte()
        frame[7] = (arrLen and 0xFF).toByte()
        payload.copyInto(frame, 8)
        frame[8 + arrLen] = TRAILER

        // Compute checksum over entire frame with checksum field zeroed.
        var sum = 0
        // The Int sum stays far within range: even 172 bytes of 0xFF shifted high add up to under
        // 12 million.
        for (i in frame.indices) {
            // Even positions are the high byte of a word and odd positions the low byte, so an
            // odd-length frame's last byte, as in the 9-byte STOP frame, counts as a word with a
            // zero low byte.
            val hi = if (i % 2 == 0) 8 else 0
            sum += (frame[i].toInt() and 0xFF) shl hi
        }
        // Carries above 16 bits are added back in, e.g. 0x12345 folds to 0x2345 + 0x1 = 0x2346;
        // the loop repeats in case that addition carries again.
        while (sum shr 16 > 0) sum = (sum and 0xFFFF) + (sum shr 16)
        // For SET_VOLUME with value 5 (68 2A 01 01 00 00 00 01 05 10), the words sum to 0x6E3C,
        // and the complement 0x91C3 goes into bytes 4 and 5.
        val cs = sum xor 0xFFFF
        frame[4] = ((cs shr 8) and 0xFF).toByte()
        frame[5] = (cs and 0xFF).toByte()
        return frame
    }

    // -------------------------------------------------------------------------
    // Send a command frame and wait for a response.
    // Returns the response payload, or null on timeout / error.
    // -------------------------------------------------------------------------

    private fun sendFrame(cmd: Byte, subtype: Byte, payload: ByteArray, timeoutMs: Long = DEFAULT_TIMEOUT_MS): ByteArray? {
        // Callers treat null as failure, so on a closed bridge every command reports false or
        // null.
        if (!open) return null
        val fos = controlFos ?: return null
        // Clearing first drops any payload left from an earlier command or an unsolicited frame,
        // so it is not taken as this command's reply.
        responseQueue.clear()
        lastCmdSent = cmd
        return try {
            fos.write(buildFrame(cmd, subtype, payload))
            fos.flush()
            // poll blocks the calling thread until the reader offers a payload or the timeout
            // ends.
            val resp = responseQueue.poll(timeoutMs, TimeUnit.MILLISECONDS)
            if (resp == null) Log.w(TAG, "sendFrame: timeout for CMD 0x${cmd.toInt().and(0xFF).toString(16)}")
            resp
        } catch (e: Exception) {
            Log.e(TAG, "sendFrame failed: ${e.message}")
            null
        }
    }

    // -------------------------------------------------------------------------
    // CTCSS / DCS resolution — table lookup.
    //
    // CTCSS Hz×10 value → [1, 1-based index]. If not found → [0, 0].
    // DCS code → [2 (or 3 if inverted), 0-based index]. If not found → [0, 0].
    // Each pair is returned as JSON text, since the bridge hands no arrays to the page.
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun resolveCtcss(tenthsHz: Int): String {
        // Zero means no tone and is answered before the lookup.
        if (tenthsHz == 0) return listOf(0, 0).toString() // toneType 0, toneIndex 0
        // Only exact matches count: 885 (88.5 Hz) sits at index 8 and gives [1, 9], while 886
        // gives [0, 0], the same as no tone.
        val idx = CTCSS_TENTHS_HZ.indexOf(tenthsHz)
        return (if (idx >= 0) listOf(1, idx + 1) else listOf(0, 0)).toString()
    }

    @JavascriptInterface
    fun resolveDcs(code: Int, inverted: Boolean): String {
        if (code == 0) return listOf(0, 0).toString()
        // 23 is the first entry, so resolveDcs(23, false) gives [2, 0] and resolveDcs(23, true)
        // gives [3, 0]. Codes are compared as written digits, so a code passed as its numeric
        // octal value does not match.
        val idx = DCS_CODES.indexOf(code)
        return if (idx >= 0) {
            val baseType = if (inverted) 3 else 2
            listOf(baseType, idx).toString()
        } else {
            listOf(0, 0).toString()
        }
    }

    // -------------------------------------------------------------------------
    // Little-endian 32-bit encoder for frequencies and ids.
    // -------------------------------------------------------------------------

    private fun encodeU32LE(v: Long, out: ByteArray, offset: Int) {
        // The lowest byte comes first: 146520000 Hz (0x08BBB7C0) is written C0 B7 BB 08. Each byte
        // is masked, so a negative Int sign-extended by toLong still yields its own four
        // two's-complement bytes.
        out[offset]     = (v and 0xFF).toByte()
        out[offset + 1] = ((v shr 8) and 0xFF).toByte()
        out[offset + 2] = ((v shr 16) and 0xFF).toByte()
        out[offset + 3] = ((v shr 24) and 0xFF).toByte()
    }

    // -------------------------------------------------------------------------
    // setAnalogChannel — builds a 19-byte CMD 0x23 (PROGRAM_FM) frame.
    //
    // Payload layout:
    //   bytes 0-3:   TX freq Hz (little-endian)
    //   bytes 4-7:   RX freq Hz (little-endian)
    //   byte  8:     unknown scalar I
    //   byte  9:     unknown scalar C
    //   byte 10:     unknown scalar D
    //   byte 11:     0
    //   byte 12:     0
    //   byte 13:     toneType (0=none,1=CTCSS,2=DCS,3=DCS-inv)
    //   byte 14:     toneIndex
    //   bytes 15-18: fixed 0x02, 0x08, 0x02, 0x02
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun setAnalogChannel(
        txFreqHz: Int, rxFreqHz: Int,
        toneType: Int, toneIndex: Int,
        unknownI: Int, unknownC: Int, unknownD: Int
    ): Boolean {
        // The inner call is the open() method, not the flag. The first command after construction
        // opens the ports, and if that fails nothing is sent.
        if (!open) if (!open()) return false
        val p = ByteArray(19)
        encodeU32LE(txFreqHz.toLong(), p, 0)
        encodeU32LE(rxFreqHz.toLong(), p, 4)
        p[8]  = (unknownI and 0xFF).toByte()  // unknown
        p[9]  = (unknownC and 0xFF).toByte()  // unknown
        p[10] = (unknownD and 0xFF).toByte()  // unknown
        p[11] = 0x00.toByte()
        p[12] = 0x00.toByte()
        // These two bytes take the pairs produced by resolveCtcss and resolveDcs, e.g. [1, 9] for
        // 88.5 Hz; values are masked to one byte, not checked.
        p[13] = (toneType and 0xFF).toByte()   // toneType
        p[14] = (toneIndex and 0xFF).toByte()  // toneIndex
        p[15] = 0x02.toByte()                  // fixed
        p[16] = 0x08.toByte()                  // fixed
        p[17] = 0x02.toByte()                  // fixed
        p[18] = 0x02.toByte()                  // fixed
        // Success means only that some frame came back within DEFAULT_TIMEOUT_MS; the reply's
        // content is not examined.
        return sendFrame(CMD_PROGRAM_FM, SUBTYPE_SET, p) != null
    }

    // -------------------------------------------------------------------------
    // setDmrChannel — builds a 163-byte CMD 0x22 (PROGRAM_DMR) frame.
    //
    // Payload layout:
    //   bytes 0-3:    TX freq Hz (little-endian)
    //   bytes 4-7:    RX freq Hz (little-endian)
    //   bytes 8-11:   contact ID (little-endian)
    //   bytes 12-139: scan list: 32 × 4-byte LE IDs taken from scanListIds;
    //                   missing slots 0-4 = contact ID, missing slots 5-31 = 0
    //   bytes 140-143: contact ID (little-endian)
    //   byte  144:     wire call type (callType 0 → 2, 2 → 0, otherwise 1)
    //   byte  145:     unknown E
    //   byte  146:     unknown F
    //   byte  147:     TX color code - 1
    //   byte  148:     RX color code - 1
    //   byte  149:     0
    //   byte  150:     2
    //   bytes 151-158: 0x30 ('0') each
    //   bytes 159-162: fixed 1, 8, 3, 2
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun setDmrChannel(
        txFreqHz: Int, rxFreqHz: Int,
        contactId: Int,       // written to bytes 8-11, 140-143 and unfilled scan slots 0-4
        callType: Int,        // mapped to the wire call type below
        colorCode: Int,       // 1-based; sent as colorCode - 1 in bytes 147 and 148
        unknownE: Int,
        unknownF: Int,
        scanListIds: IntArray // scan list slot IDs (up to 32)
    ): Boolean {
        if (!open) if (!open()) return false
        val r = ByteArray(163)
        encodeU32LE(txFreqHz.toLong(), r, 0)
        encodeU32LE(rxFreqHz.toLong(), r, 4)
        encodeU32LE(contactId.toLong(), r, 8)
        // Scan List slots 0-31, bytes 12-139
        for (i in 0 until 32) {
            // With two IDs and contactId 91, slots 0-1 hold the two IDs, slots 2-4 hold 91 and
            // slots 5-31 hold 0; entries past 32 are ignored.
            val slotId = if (i < scanListIds.size) scanListIds[i] else if (i < 5) contactId else 0
            encodeU32LE(slotId.toLong(), r, 12 + i * 4)
        }
        encodeU32LE(contactId.toLong(), r, 140)

        // 0 and 2 swap on the wire, and every other value, 1 included, becomes 1.
        r[144] = when (callType) {
            0    -> 0x02
            2    -> 0x00
            else -> 0x01
        }.toByte()
        r[145] = (unknownE and 0xFF).toByte()

        r[146] = (unknownF and 0xFF).toByte()
        // Subtraction binds tighter than the infix and, so colorCode 1 sends 0 and colorCode 0
        // wraps to 0xFF.
        r[147] = (colorCode - 1 and 0xFF).toByte()  // ccTx
        r[148] = (colorCode - 1 and 0xFF).toByte()  // ccRx
        r[149] = 0x00.toByte()
        r[150] = 0x02.toByte()
        for (i in 151..158) r[i] = 0x30.toByte()
        r[159] = 0x01.toByte()
        r[160] = 0x08.toByte()
        r[161] = 0x03.toByte()
        r[162] = 0x02.toByte()
        // The 163-byte payload travels in a 172-byte frame with arrLen 0x00A3.
        return sendFrame(CMD_PROGRAM_DMR, SUBTYPE_SET, r) != null
    }

    // -------------------------------------------------------------------------
    // setVolume — CMD 0x2A (SET_VOLUME).
    //
    // Payload: 1 byte, volume clamped to 0-9.
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun setVolume(value: Int): Boolean {
        if (!open) if (!open()) return false
        // For example, -3 sends 0 and 12 sends 9.
        val clamped = value.coerceIn(0, 9)
        return sendFrame(CMD_SET_VOLUME, SUBTYPE_SET, byteArrayOf(clamped.toByte())) != null
    }

    // -------------------------------------------------------------------------
    // setPower — CMD 0x2E (SET_POWER).
    //
    // Payload: 1 byte, power level clamped to 1-9.
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun setPower(value: Int): Boolean {
        if (!open) if (!open()) return false
        // Power has no zero level here: 0 or below sends 1, and anything above 9 sends 9.
        val clamped = value.coerceIn(1, 9)
        return sendFrame(CMD_SET_POWER, SUBTYPE_SET, byteArrayOf(clamped.toByte())) != null
    }

    // -------------------------------------------------------------------------
    // getVersion — CMD 0x34 (GET_VERSION).
    //
    // Waits up to VERSION_TIMEOUT_MS. The response payload is read as a
    // US-ASCII version string.
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun getVersion(): String? {
        if (!open) if (!open()) return null
        // GET_VERSION goes out with subtype SET and a one-byte payload of 1, and it waits twice as
        // long as other commands.
        val payload = sendFrame(CMD_GET_VERSION, SUBTYPE_SET, byteArrayOf(0x01), VERSION_TIMEOUT_MS) ?: return null
        // Each payload byte becomes one character, and leading and trailing whitespace is trimmed;
        // an empty payload gives an empty string, not null.
        return String(payload, Charsets.US_ASCII).trim()
    }

    @JavascriptInterface
    fun isOpen(): Boolean = open
}
