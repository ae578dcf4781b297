/*
 * Exposes to JavaScript in a WebView a set of calls that program and query a radio module over a
 * serial control port, and that switch its power lines by writing sysfs GPIO files through a root
 * shell. open() picks the first control port that opens, optionally opens a voice port, and starts
 * a daemon reader thread. Every command then goes through sendFrame, which builds a checksummed
 * frame with buildFrame, writes it, and waits on a one-slot queue that the reader fills with the
 * payload of each complete incoming frame other than an async event. The open flag and the stream
 * fields are shared between the calling thread and the reader, and most command methods call
 * open() themselves when the port is closed. The channel setters remember their arguments in
 * lastTune so the calibration methods can replay the last tune with corrected frequencies.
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
import org.json.JSONException

/**
 * ComJotChannelBridge — control protocol bridge for ComJot radio modules.
 * 
 * Programs channels (frequency, color code, timeslot, contacts, power) over a
 * serial control port and drives the module's power GPIOs.
 * 
 * WIRE FORMAT:
 * ┌─────┬─────┬─────┬─────┬─────┬─────┬─────┬─────┬─────────┬─────┐
 * │ Hdr │ Cmd │0x01 │0x01 │ ChkH│ ChkL│ LnH │ LnL │ Payload │Trail│
 * │0x68 │     │     │     │     │     │     │     │ N bytes │0x10 │
 * └─────┴─────┴─────┴─────┴─────┴─────┴─────┴─────┴─────────┴─────┘
 * 
 * Checksum: see buildFrame().
 * Length:   Payload length, big-endian (2 bytes).
 */
class ComJotChannelBridge(
    private val context: Context,
    private val webView: WebView
) {
    /**
     * Constants and tables shared by all instances; the two tone tables are read only by
     * resolveCtcss and resolveDcs.
     */
    companion object {
        private const val TAG = "ComJotChannelBridge"
        
        // ═══ WIRE PROTOCOL CONSTANTS ═══
        private const val HDR: Byte = 0x68
        /**
         * Every frame ends in this byte, and the reader accepts a frame only when this byte sits
         * exactly where the length field says the frame ends.
         */
        private const val TRAILER: Byte = 0x10
        
        // ═══ COMMAND IDS ═══
        private const val CMD_SET_DMR_CHANNEL: Byte     = 0x22
        private const val CMD_SET_FM_CHANNEL: Byte      = 0x23
        private const val CMD_GET_DMR_CHANNEL: Byte     = 0x24
        private const val CMD_GET_FM_CHANNEL: Byte      = 0x25
        private const val CMD_BOOL_TOGGLE_UNKNOWN: Byte = 0x26
        private const val CMD_INIT: Byte                = 0x27
        private const val CMD_ACK_STATUS: Byte          = 0x2B
        private const val CMD_MIC_GAIN: Byte            = 0x2A  // Mic gain level (0–5, 1 byte)
        private const val CMD_EVENT_ASYNC: Byte         = 0x36  // Async event, acknowledged by the reader
        private const val CMD_PING: Byte                = 0x32
        private const val CMD_SEND_TEXT: Byte           = 0x2C
        private const val CMD_GENERIC_BYTE_UNKNOWN: Byte= 0x3B
        private const val CMD_SPEAKER_ROUTE: Byte       = 0x3C  // payload 0x03
        private const val CMD_GET_VERSION_CJ1: Byte     = 0x2D
        private const val CMD_STANDBY: Byte             = 0x31
        
        // ═══ SERIAL PORT CONFIG ═══
        // dorsavo.devRoot is a test run's device root; unset on a phone.
        private val ROOT = System.getProperty("dorsavo.devRoot", "")
        // Control port candidates, tried in order until one opens.
        private val CONTROL_PORT_CANDIDATES = listOf(
            PortCandidate("$ROOT/dev/ttyS1", 38400, 0, 1625000, 28),
            PortCandidate("$ROOT/dev/ttyS1", 57600, 2),
            PortCandidate("$ROOT/dev/ttyS1", 115200, 2),
            PortCandidate("$ROOT/dev/ttyS0", 57600, 2),
        )
        
        /**
         * Opened only after a control port succeeds; if it fails, that is just logged and the
         * bridge runs control-only.
         */
        private val VOICE_PORT = "$ROOT/dev/ttyS0"
        private const val VOICE_PORT_BAUD = 230400

        // ═══ GPIO PINS ═══
        private const val GPIO_DMRPTT      = "/sys/devices/platform/dmr_gpio/dmrptt"
        /**
         * The power sequences below write 0, 1 and 4 here; powerUp leaves it at 1 and powerDown
         * leaves it at 0.
         */
        private const val GPIO_AUCTUSCTL   = "/sys/bus/platform/drivers/dmr_gpio/auctusctl"
        private const val GPIO_DMR_PWR     = "/sys/bus/platform/drivers/dmr_gpio/dmr_pwr"

        // ═══ CTCSS TABLE ═══
        // 51 supported tone frequencies in tenths of Hz (wire index = table index + 1)
        // Wire index 0 = OFF, wire index 1 = 63.0 Hz, etc.
        private val CTCSS_TENTHS_HZ = intArrayOf(
            630, 670, 693, 719, 744, 770, 797, 825,       // 63.0–82.5
            854, 885, 915, 948, 974, 1000, 1035, 1072,    // 85.4–107.2
            1109, 1148, 1188, 1230, 1273, 1318, 1365, 1413, // 110.9–141.3
            1462, 1514, 1567, 1598, 1622, 1655, 1679, 1713, // 146.2–171.3
            1738, 1773, 1799, 1835, 1862, 1899, 1928, 1966, // 173.8–196.6
            1995, 2035, 2065, 2107, 2181, 2257, 2291, 2336, // 199.5–233.6
            2418, 2503, 2541                               // 241.8–254.1
        )
        
        // ═══ DCS CODE TABLE ═══
        // 83 supported DCS codes; resolveDcs() returns the 0-based table index.
        private val DCS_CODES = intArrayOf(
            23, 25, 26, 31, 32, 43,
            47, 51, 54, 65, 71, 72,
            73, 74, 114, 115, 116, 125,
            131, 132, 134, 143, 152, 155,
            156, 162, 165, 172, 174, 205,
            223, 226, 243, 244, 245, 251,
            261, 263, 265, 271, 306, 311,
            315, 331, 343, 346, 351, 364,
            365, 371, 411, 412, 413, 423,
            431, 432, 445, 464, 465, 466,
            503, 506, 516, 532, 546, 565,
            606, 612, 624, 627, 631, 632,
            654, 662, 664, 703, 712, 723,
            731, 732, 734, 743, 754
        )
        
        // ═══ TIMEOUTS ═══
        private const val DEFAULT_TIMEOUT_MS = 1000L

        /** Contact types with their wire values. */
        enum class ContactType(val wireValue: Int) {
            /**
             * The wire value goes into payload byte 144 of the DMR channel frame; setDmrChannel
             * picks the entry by ordinal, which here equals the wire value.
             */
            PRIVATE(0),
            GROUP(1),
            ALL(2)
        }

        /** A control port candidate: device path, baud rate, mode and optional custom baud settings. */
        private data class PortCandidate(
            val path: String,
            val baud: Int,
            val mode: Int,
            val customBaud: Int? = null,
            val customFlags: Int? = null
        )
    }
    
    /**
     * Set only after a control port opens and cleared by close(); the reader loop and sendFrame
     * both check it, and the command methods use it to decide whether to call open() first.
     */
    @Volatile private var open = false
    /**
     * Stream fields are written by open() and read by the reader thread and sendFrame, hence
     * volatile; close() closes the streams and clears these references.
     */
    @Volatile private var controlFis: FileInputStream? = null
    @Volatile private var controlFos: FileOutputStream? = null
    @Volatile private var voiceFis: FileInputStream? = null
    @Volatile private var voiceFos: FileOutputStream? = null
    
    /**
     * Kept so close() can interrupt the reader; each successful open() starts a new one and
     * replaces it.
     */
    @Volatile private var readerThread: Thread? = null
    
    /** Single-slot response queue. sendFrame polls this after writing. */
    private val responseQueue = ArrayBlockingQueue<ByteArray>(1)
    
    /** Last tune recipe — setDmrChannel and setAnalogChannel each store one so it
     * can be re-applied after a calibration change. null until the first tune.
     * Replayed by the setFreqCalibration* methods. */
    @Volatile private var lastTune: (() -> Unit)? = null

    /** Frequency calibration — shared impl in RadioFreqCal. */
    private val cal by lazy { RadioFreqCal(context, webView, "comjot", "cj") }
    
    // ═══ PUBLIC API ═══
    
    /**
     * Open the control serial port for channel programming.
     * Tries each control port candidate in order, then the voice port.
     */
    @JavascriptInterface
    fun open(): Boolean {
        // Repeat calls while open return at once, so a second reader is never started.
        if (open) return true
        
        // Try each candidate port in order
        var controlPath = ""
        for (candidate in CONTROL_PORT_CANDIDATES) {
            try {
                // Sets the baud rate and raw mode through a root shell; the exit code from waitFor
                // is not examined, so a candidate counts as opened when both streams can be
                // constructed.
                Runtime.getRuntime().exec(arrayOf(
                    "su", "-c", "stty -F ${candidate.path} ${candidate.baud} raw -echo"
                )).run { waitFor(); destroy() }
                
                // Open streams
                val fos = FileOutputStream(candidate.path)
                val fis = FileInputStream(candidate.path)
                
                // customBaud and customFlags are only reported here; the port stays at the stty
                // baud, and mode is only logged below.
                if (candidate.customBaud != null) {
                    Log.w(TAG, "open: ${candidate.path} opened at ${candidate.baud}; custom baud ${candidate.customBaud}/${candidate.customFlags} NOT applied (no native HAL hook wired) — module may need it to respond")
                }
                
                controlFos = fos
                controlFis = fis
                controlPath = candidate.path

                Log.i(TAG, "control port open: ${candidate.path} @ ${candidate.baud} mode=${candidate.mode}")
                // Stops at the first candidate whose streams open, so list order sets the
                // preference: ttyS1 at 38400, then 57600, then 115200, then ttyS0 at 57600.
                break
            } catch (e: Exception) {
                Log.w(TAG, "control port ${candidate.path}@${candidate.baud} failed: ${e.message}")
                continue
            }
        }
        
        // Reached with no stream when every candidate threw; the reader is not started in that
        // case.
        if (controlFos == null) {
            Log.e(TAG, "open: no control port available")
            return false
        }
        
        // Try to open voice port, unless the control port already sits on that device
        if (controlPath != VOICE_PORT) try {
            // The voice port gets the same stty setup at 230400; if any step throws, or the
            // control port took the voice device, the bridge runs control-only and open() still
            // returns true.
            Runtime.getRuntime().exec(arrayOf(
                "su", "-c", "stty -F $VOICE_PORT $VOICE_PORT_BAUD raw -echo"
            )).run { waitFor(); destroy() }
            voiceFos = FileOutputStream(VOICE_PORT)
            voiceFis = FileInputStream(VOICE_PORT)
        } catch (e: Exception) {
            Log.w(TAG, "voice port open failed: ${e.message} — continuing control-only")
        }
        
        // Must be set before startReader, because the reader loop runs only while this flag is
        // true.
        open = true
        startReader()
        return true
    }
    
    /**
     * Close both serial ports.
     */
    @JavascriptInterface
    fun close() {
        // Interrupts the reader, then closes the streams; the reader also stops when open is false
        // at the top of its loop, or when a read throws, which it catches silently.
        readerThread?.interrupt()
        readerThread = null
        try { controlFos?.close() } catch (_: IOException) {}
        try { controlFis?.close() } catch (_: IOException) {}
        try { voiceFos?.close() } catch (_: IOException) {}
        try { voiceFis?.close() } catch (_: IOException) {}
        controlFos = null; controlFis = null; voiceFos = null; voiceFis = null
        // Cleared last, after the streams, so sendFrame refuses to write from here on; a later
        // open() runs the full candidate search again.
        open = false
    }
    
    /**
     * Power down radio via GPIO sequence.
     */
    @JavascriptInterface
    fun powerDown(): Boolean {
        // Sequence: PTT line to 1, auctusctl to 4 then 0, power to 0, a 350 ms pause, then the
        // three lines written again to their final values 1, 0 and 0.
        return try {
            writeGpio(GPIO_DMRPTT, "1")
            writeGpio(GPIO_AUCTUSCTL, "4")
            writeGpio(GPIO_AUCTUSCTL, "0")
            writeGpio(GPIO_DMR_PWR, "0")
            Thread.sleep(350)
            writeGpio(GPIO_DMRPTT, "1")
            writeGpio(GPIO_AUCTUSCTL, "0")
            writeGpio(GPIO_DMR_PWR, "0")
            // writeGpio logs and absorbs its own failures, so false here comes only from an
            // exception outside it, such as an interrupted sleep.
            true
        } catch (e: Exception) {
            Log.e(TAG, "powerDown failed: ${e.message}")
            false
        }
    }
    
    /**
     * Power up radio via GPIO sequence.
     */
    @JavascriptInterface
    fun powerUp(): Boolean {
        return try {
            // Same PTT value as powerDown, then auctusctl stepped 0 then 1, then module power to
            // 1; unlike powerDown there is no pause.
            writeGpio(GPIO_DMRPTT, "1")
            writeGpio(GPIO_AUCTUSCTL, "0")
            writeGpio(GPIO_AUCTUSCTL, "1")
            writeGpio(GPIO_DMR_PWR, "1")
            // True even when single writes failed, since writeGpio never throws.
            true
        } catch (e: Exception) {
            Log.e(TAG, "powerUp failed: ${e.message}")
            false
        }
    }
    
    /**
     * Runs echo with shell redirection as root; the exit status of the shell is not checked.
     */
    private fun writeGpio(path: String, value: String) {
        try {
            Runtime.getRuntime().exec(
                arrayOf("su", "-c", "echo $value > $path")
            ).run { waitFor(); destroy() }
        } catch (e: Exception) {
            Log.w(TAG, "GPIO write failed ($path <= $value): ${e.message}")
        }
    }
    
    // ═══ SERIAL I/O ═══
    
    /**
     * Reader thread — reads from the control serial port, extracts complete
     * frames and queues their payloads for sendFrame(). An async event
     * (CMD 0x36) is acknowledged with CMD 0x36 and not queued.
     */
    private fun startReader() {
        // Reads chunks of up to 512 bytes; a frame cut off at the end of a chunk is moved to the
        // start of the buffer, the next read appends to it, and the scan runs again.
        val thread = Thread {
            val buf = ByteArray(512)
            // Bytes of an unfinished frame kept at the start of buf from the previous read.
            var have = 0
            // Takes the stream once at start; with no control stream the thread ends at once.
            val fis = controlFis ?: return@Thread
            
            try {
                while (open) {
                    val got = fis.read(buf, have, buf.size - have)
                    // Empty reads loop back and re-check open; a -1 at end of stream also lands
                    // here.
                    if (got <= 0) { continue }
                    val n = have + got
                    have = 0
                    
                    // Scan for complete frames (header 0x68, trailer 0x10)
                    var i = 0
                    while (i < n) {
                        // A header byte too close to the end for its 8-byte head is kept for the
                        // next read.
                        if (buf[i] == HDR && i + 8 > n) { buf.copyInto(buf, 0, i, n); have = n - i; break }
                        if (buf[i] == HDR && i + 8 <= n) {
                            // Parse length
                            val payloadLen = ((buf[i + 6].toInt() and 0xFF) shl 8) or
                                             (buf[i + 7].toInt() and 0xFF)
                            // Example: length bytes 00 01 give payloadLen 1 and frameLen 10, with
                            // the trailer expected at i + 9.
                            val frameLen = 8 + payloadLen + 1 // +1 for trailer
                            // A frame that runs past the bytes read but fits the buffer is kept
                            // for the next read.
                            if (i + frameLen > n && frameLen <= buf.size) { buf.copyInto(buf, 0, i, n); have = n - i; break }
                            
                            // If the frame is longer than the buffer, or the trailer is not where
                            // the length puts it, only this byte is skipped and scanning resumes
                            // at i + 1.
                            if (i + frameLen <= n && buf[i + frameLen - 1] == TRAILER) {
                                val cmd = buf[i + 1]
                                // Only the payload is kept; command byte and checksum are not
                                // compared with what was sent, so any complete frame other than
                                // an event answers the pending sendFrame.
                                val payload = buf.copyOfRange(i + 8, i + 8 + payloadLen)
                                
                                if (cmd == CMD_EVENT_ASYNC) {
                                    // The acknowledgement is written straight from this thread,
                                    // with a one-byte payload 0x01; going through sendFrame would
                                    // clear a pending reply and wait on this very thread.
                                    try { controlFos?.write(buildFrame(CMD_EVENT_ASYNC, byteArrayOf(0x01))) } catch (_: IOException) {}
                                } else {
                                    // Queue every other payload for sendFrame() callers
                                    responseQueue.offer(payload)
                                }
                                
                                // Jumps past the whole frame, so several frames in one chunk are
                                // each handled.
                                i += frameLen
                                continue
                            }
                        }
                        i++
                    }
                }
            } catch (e: Exception) {
                // Normal during close()
            }
        }
        
        // Daemon, so a reader blocked in read does not keep the JVM from exiting.
        thread.isDaemon = true
        thread.start()
        readerThread = thread
    }
    
    /**
     * Build a wire frame.
     * 
     * Checksum: 16-bit sum where bytes at even indices count as the high byte
     * and bytes at odd indices as the low byte, carries folded back in, then
     * XOR 0xFFFF. Stored big-endian at offsets 4-5.
     */
    private fun buildFrame(cmd: Byte, payload: ByteArray): ByteArray {
        // The length field keeps only 16 bits, so payloads must stay under 65536 bytes; the frame
        // is always 9 bytes longer than the payload.
        val len = payload.size
        val frame = ByteArray(8 + len + 1)
        frame[0] = HDR
        frame[1] = cmd
        frame[2] = 0x01
        frame[3] = 0x01
        // frame[4..5] = checksum (computed below)
        frame[6] = ((len shr 8) and 0xFF).toByte()  // LEN high
        frame[7] = (len and 0xFF).toByte()             // LEN low
        System.arraycopy(payload, 0, frame, 8, len)
        frame[8 + len] = TRAILER
        
        // 16-bit big-endian sum: each byte at even index is *256,
        // at odd index *1.  Fold carry, then XOR 0xFFFF.
        var sum = 0
        // Bytes 4-5 are still zero here, so the checksum does not include itself. Example for PING
        // (cmd 0x32, payload 01): frame 68 32 01 01 00 00 00 01 01 10; even bytes sum to 0x6A, odd
        // bytes to 0x44, giving 0x6A44.
        for (idx in 0 until frame.size) {
            val shift = if (idx % 2 == 0) 8 else 0
            sum += (frame[idx].toInt() and 0xFF) shl shift
        }
        // Fold carry bits
        while ((sum shr 16) > 0) sum = (sum and 0xFFFF) + (sum shr 16)
        // The fold above adds overflow beyond 16 bits back into the low word, e.g. 0x12345 becomes
        // 0x2346; in the PING example 0x6A44 XOR 0xFFFF gives 0x95BB, stored as 95 BB.
        sum = sum xor 0xFFFF
        frame[4] = ((sum shr 8) and 0xFF).toByte()
        frame[5] = (sum and 0xFF).toByte()
        
        return frame
    }
    
    /**
     * Send a frame and wait for the next response.
     * Returns the response payload, or null on timeout.
     */
    private fun sendFrame(cmd: Byte, payload: ByteArray, timeoutMs: Long = DEFAULT_TIMEOUT_MS): ByteArray? {
        // Returns null without writing when closed; the methods that auto-open have already called
        // open() by now.
        if (!open) return null
        val fos = controlFos ?: return null
        
        // Drain any stale responses
        responseQueue.clear()
        
        // The queue is cleared before the write so a reply left over from an earlier command is
        // not taken as this command's answer.
        try {
            val frame = buildFrame(cmd, payload)
            fos.write(frame)
            fos.flush()
            
            // Blocks the calling thread for up to timeoutMs: 1000 ms by default, 200 for ping, 700
            // for speaker route, 1200 for init, and 2000 for text and version.
            val response = responseQueue.poll(timeoutMs, TimeUnit.MILLISECONDS)
            if (response == null) {
                Log.w(TAG, "sendFrame: timeout for CMD 0x${(cmd.toInt() and 0xFF).toString(16)}")
            }
            // Callers treat any non-null payload, even an empty one, as success.
            return response
        } catch (e: Exception) {
            Log.e(TAG, "sendFrame failed: ${e.message}")
            return null
        }
    }
    
    // ═══ 32-BIT LITTLE-ENDIAN ENCODING ═══
    
    /**
     * Encode a value as 4-byte little-endian at the given offset in dst.
     */
    private fun encodeU32LE(v: Long, dst: ByteArray, offset: Int) {
        // Only the low 32 bits are written. Example: 145500000 (0x08AC2760) becomes 60 27 AC 08.
        // The same helper also encodes radio and contact IDs.
        dst[offset]     = ((v          ) and 0xFF).toByte()
        dst[offset + 1] = ((v shr  8 ) and 0xFF).toByte()
        dst[offset + 2] = ((v shr 16 ) and 0xFF).toByte()
        dst[offset + 3] = ((v shr 24 ) and 0xFF).toByte()
    }
    
    // ═══ CTCSS / DCS TABLES ═══
    
    /**
     * Resolve a CTCSS frequency (in tenths of Hz) to the tone type and index.
     * @return JSON text [type, index], since the bridge hands no arrays to the page
     */
    @JavascriptInterface
    fun resolveCtcss(tenthsHz: Int): String {
        // Example: 885 (88.5 Hz) is table index 9, so the result is [1, 10]; the wire index is
        // 1-based because 0 means OFF.
        if (tenthsHz == 0) return listOf(0, 0).toString() // OFF
        val idx = CTCSS_TENTHS_HZ.indexOf(tenthsHz)
        return if (idx >= 0) {
            listOf(1, idx + 1).toString() // type=CTCSS, index (1-51)
        } else {
            // An unlisted value gives the same [0, 0] as OFF, so the caller cannot tell the two
            // apart.
            listOf(0, 0).toString() // Invalid frequency — fall back to OFF
        }
    }
    
    /**
     * Resolve a DCS code to the tone type and table index.
     * @return JSON text [type, index] where type: 2=DCS normal, 3=DCS inverted
     */
    @JavascriptInterface
    fun resolveDcs(code: Int, inverted: Boolean): String {
        if (code == 0) return listOf(0, 0).toString() // OFF
        // Unlike CTCSS, the index is 0-based: code 23 gives index 0 and code 754 gives index 82.
        val idx = DCS_CODES.indexOf(code)
        if (idx < 0) {
            Log.w(TAG, "resolveDcs: code=$code not in the (inferred) 83-entry table")
            return listOf(0, 0).toString()
        }
        // Example: resolveDcs(754, true) returns [3, 82], and resolveDcs(23, false) returns [2,
        // 0].
        return listOf(if (inverted) 3 else 2, idx).toString()
    }
    
    
    // ═══ CHANNEL PROGRAMMING API ═══
    
    /**
     * CMD 0x22 — SET DMR CHANNEL
     * 
     * Payload encoding (163 bytes):
     *   0-3:   RX freq (LE uint32, Hz, calibration-corrected)
     *   4-7:   TX freq (LE uint32, Hz, calibration-corrected)
     *   8-11:  local radio ID (LE uint32)
     *   12-139: 32 contact slots * 4 bytes (LE uint32)
     *   140-143: TX contact (LE uint32)
     *   144:   contact type wire value
     *   145:   power flag (0x01=high, 0x00=low)
     *   146:   color code (0-15)
     *   147:   timeslot (0=TS1, 1=TS2)
     *   148:   timeslot copy
     *   149:   0x00
     *   150:   0x02
     *   151-158: zeros
     *   159:   0x02
     *   160:   0x08
     *   161:   0x05
     *   162:   0x02
     * 
     * @param rxFreqHz    RX frequency in Hz
     * @param txFreqHz    TX frequency in Hz
     * @param localId     Our radio ID
     * @param contact     TX contact ID
     * @param contactType 0=Private, 1=Group, 2=All (ContactType enum ordinal)
     * @param colorCode   0-15
     * @param timeSlot    1=TS1, 2=TS2
     * @param highPower   true=high, false=low
     */
    @JavascriptInterface
    fun setDmrChannel(
        rxFreqHz: Int,
        txFreqHz: Int,
        localId: Int,
        contact: Int,
        contactType: Int,   // 0=Private, 1=Group, 2=All
        colorCode: Int,
        timeSlot: Int,      // 1 or 2
        highPower: Boolean
    ): Boolean {
        // Opens on demand; returns false without storing lastTune if no control port can be
        // opened.
        if (!open && !open()) return false
        
        // Stored before sending and holding the uncorrected arguments, so a replay after a
        // calibration change runs cal.corr again with the new value; it is kept even if this send
        // fails.
        lastTune = { setDmrChannel(rxFreqHz, txFreqHz, localId, contact, contactType, colorCode, timeSlot, highPower) }
        // An out-of-range contactType, such as 5 or -1, falls back to GROUP.
        val ct = ContactType.entries.getOrNull(contactType) ?: ContactType.GROUP

        val payload = ByteArray(163)

        // 0-3: RX frequency (calibration-corrected actual RF)
        encodeU32LE(cal.corr(rxFreqHz), payload, 0)

        // 4-7: TX frequency (calibration-corrected actual RF)
        encodeU32LE(cal.corr(txFreqHz), payload, 4)
        
        // 8-11: Radio ID
        encodeU32LE(localId.toLong().coerceIn(1, 16_776_415), payload, 8)
        
        // 12-139: Contact slots (32 slots × 4 bytes); first 5 hold the contact for group calls
        for (i in 0 until 32) {
            // Only group calls fill slots 0-4 with the contact, clamped to 1..16776415; every
            // other slot, and all slots for private or all calls, stays zero.
            val slotValue = if (i < 5 && ct == ContactType.GROUP) contact.toLong().coerceIn(1, 16_776_415) else 0L
            encodeU32LE(slotValue, payload, 12 + i * 4)
        }
        
        // 140-143: TX contact
        encodeU32LE(contact.toLong().coerceIn(1, 0xFF_FF_FF), payload, 140)
        
        // 144-150: config flags
        payload[144] = ct.wireValue.toByte()
        // Byte 145 is 0x01 only for high power.
        payload[145] = if (highPower) 0x01 else 0x00
        payload[146] = colorCode.coerceIn(0, 15).toByte()
        // Timeslot is clamped to 1..2 and shifted to 0-based, so TS2 is written as 1 into both 147
        // and 148; a color code of 20 is written as 15.
        payload[147] = (timeSlot.coerceIn(1, 2) - 1).toByte()
        payload[148] = (timeSlot.coerceIn(1, 2) - 1).toByte()
        payload[149] = 0x00
        payload[150] = 0x02
        
        // 151-158: zeros
        for (i in 151..158) payload[i] = 0x00
        
        // 159-162: flags
        payload[159] = 0x02
        payload[160] = 0x08
        payload[161] = 0x05
        payload[162] = 0x02
        
        // The 163-byte payload gives a 172-byte frame with length field 00 A3; success means only
        // that some frame arrived within 1000 ms after the write.
        return sendFrame(CMD_SET_DMR_CHANNEL, payload) != null
    }
    
    /**
     * CMD 0x23 — SET FM/ANALOG CHANNEL
     * 
     * Payload encoding (19 bytes):
     *   0-3:   RX freq (LE uint32, Hz, calibration-corrected)
     *   4-7:   TX freq (LE uint32, Hz, calibration-corrected)
     *   8:     flag_e (0x00=OFF, 0x01=ON)
     *   9:     flag_f (0x00=OFF, 0x01=ON)
     *   10:    squelch (0-9)
     *   11:    TX tone type (0-3)
     *   12:    TX tone code
     *   13:    RX tone type (0-3)
     *   14:    RX tone code
     *   15:    fixed 0x02
     *   16:    fixed 0x08
     *   17:    0x01=wide, 0x02=not wide
     *   18:    fixed 0x02
     * 
     * @param rxFreqHz     RX frequency in Hz
     * @param txFreqHz     TX frequency in Hz
     * @param flagE        flag byte 8
     * @param flagF        flag byte 9
     * @param squelch      0-9
     * @param txToneType   0=None, 1=CTCSS, 2=DCS, 3=DCS Inverted
     * @param txToneCode   tone index (see resolveCtcss / resolveDcs)
     * @param rxToneType   0=None, 1=CTCSS, 2=DCS, 3=DCS Inverted
     * @param rxToneCode   tone index (see resolveCtcss / resolveDcs)
     * @param flagWide     true=wide, false=not wide
     */
    @JavascriptInterface
    fun setAnalogChannel(
        rxFreqHz: Int,
        txFreqHz: Int,
        flagE: Boolean,
        flagF: Boolean,
        squelch: Int,
        txToneType: Int,
        txToneCode: Int,
        rxToneType: Int,
        rxToneCode: Int,
        flagWide: Boolean
    ): Boolean {
        // Same auto-open rule as setDmrChannel.
        if (!open && !open()) return false
        
        // As in the DMR setter, the stored recipe keeps the raw Hz values so a calibration replay
        // corrects them again.
        lastTune = { setAnalogChannel(rxFreqHz, txFreqHz, flagE, flagF, squelch, txToneType, txToneCode, rxToneType, rxToneCode, flagWide) }
        val payload = ByteArray(19)

        // 0-3: RX freq (calibration-corrected actual RF)
        encodeU32LE(cal.corr(rxFreqHz), payload, 0)

        // 4-7: TX freq (calibration-corrected actual RF)
        encodeU32LE(cal.corr(txFreqHz), payload, 4)
        
        // 8-9: flags
        payload[8] = (if (flagE) 0x01 else 0x00).toByte()
        payload[9] = (if (flagF) 0x01 else 0x00).toByte()
        
        // 10: squelch
        payload[10] = squelch.coerceIn(0, 9).toByte()
        
        // 11: TX tone type, 12: TX tone code
        payload[11] = txToneType.coerceIn(0, 3).toByte()
        // Tone codes are clamped to a byte; the caller passes the index from resolveCtcss or
        // resolveDcs, e.g. resolveCtcss(885) gives type 1 and code 10.
        payload[12] = txToneCode.coerceIn(0, 255).toByte()
        
        // 13: RX tone type, 14: RX tone code
        payload[13] = rxToneType.coerceIn(0, 3).toByte()
        payload[14] = rxToneCode.coerceIn(0, 255).toByte()
        
        // 15: fixed value 0x02
        payload[15] = 0x02
        // 16: fixed value 0x08
        payload[16] = 0x08
        
        // 17: bandwidth (0x01=wide, 0x02=not wide)
        payload[17] = (if (flagWide) 0x01 else 0x02).toByte()
        payload[18] = 0x02  // fixed
        
        // The 19-byte payload gives a 28-byte frame with length field 00 13.
        return sendFrame(CMD_SET_FM_CHANNEL, payload) != null
    }
    

    /**
     * @return the current frequency calibration as JSON
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun getFreqCalibration(): String = cal.json()

    /** Apply a calibration value in ppb. Re-tunes the current channel with the
     * corrected frequencies iff the control port is open. */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun setFreqCalibrationPpb(value: Int): Boolean { cal.set(value, lastTune.takeIf { this.open }); return true }

    /** Derive the calibration from a nominal and a measured frequency. */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun setFreqCalibrationFromError(nominalHz: Int, measuredHz: Int): Boolean = cal.setFromError(nominalHz, measuredHz, lastTune.takeIf { this.open })

    /** This bridge cannot measure the frequency offset itself. */
    @JavascriptInterface
    fun canMeasureFreqOffset(): Boolean = false

    /**
     * CMD 0x24 — GET DMR CHANNEL
     * Returns raw channel data from the radio.
     */
    @JavascriptInterface
    fun getDmrChannel(): String? {
        // Does not auto-open, so it returns null while the port is closed; the reply payload is
        // returned raw, without parsing, as JSON text of its byte values.
        return sendFrame(CMD_GET_DMR_CHANNEL, byteArrayOf(0x01))?.map { it.toInt() and 0xFF }?.toString()
    }
    
    /**
     * CMD 0x25 — GET FM/ANALOG CHANNEL
     * Returns raw channel data from the radio.
     */
    @JavascriptInterface
    fun getAnalogChannel(): String? {
        return sendFrame(CMD_GET_FM_CHANNEL, byteArrayOf(0x01))?.map { it.toInt() and 0xFF }?.toString()
    }
    
    /**
     * CMD 0x27 — INIT
     */
    @JavascriptInterface
    fun init(): Boolean {
        if (!open && !open()) return false
        // Init gets a longer 1200 ms wait than the default.
        return sendFrame(CMD_INIT, byteArrayOf(0x01), 1200L) != null
    }

    /**
     * CMD 0x3C — SPEAKER ROUTE (payload 0x03).
     */
    @JavascriptInterface
    fun setSpeakerRoute(): Boolean {
        if (!open && !open()) return false
        // Fixed payload 0x03; no parameter selects another route.
        return sendFrame(CMD_SPEAKER_ROUTE, byteArrayOf(0x03), 700L) != null
    }

    /**
     * CMD 0x2A — MIC GAIN. Payload 1 byte, level clamped to 0–5.
     */
    @JavascriptInterface
    fun setMicGain(level: Int): Boolean {
        if (!open && !open()) return false
        // Example: level 9 is sent as 5, and -1 is sent as 0.
        return sendFrame(CMD_MIC_GAIN, byteArrayOf(level.coerceIn(0, 5).toByte())) != null
    }

    /**
     * CMD 0x31 — STANDBY ON/OFF.
     * Payload [0x01]=standby, [0x02]=operational.
     */
    @JavascriptInterface
    fun setStandby(standby: Boolean): Boolean {
        if (!open && !open()) return false
        // standby=true sends 0x01, and false sends 0x02.
        return sendFrame(CMD_STANDBY, byteArrayOf(if (standby) 0x01 else 0x02)) != null
    }

    /**
     * CMD 0x2C — SEND TEXT.
     * payload: [0x01][destination ID u32-le][UTF-8 text bytes]
     */
    @JavascriptInterface
    fun sendText(destDmrId: Int, text: String): Boolean {
        if (!open && !open()) return false
        // Example: sendText(1234, "hi") builds 01 D2 04 00 00 68 69, a 7-byte payload.
        val textBytes = text.toByteArray(Charsets.UTF_8)
        val payload = ByteArray(5 + textBytes.size)
        payload[0] = 0x01
        // The ID is clamped to 1..0xFFFFFF, so 0 is sent as 1.
        encodeU32LE(destDmrId.toLong().coerceIn(1, 0xFF_FF_FF), payload, 1)
        System.arraycopy(textBytes, 0, payload, 5, textBytes.size)
        return sendFrame(CMD_SEND_TEXT, payload, 2000L) != null
    }

    /**
     * CMD 0x32 — PING / heartbeat.
     * Polls radio. Returns true if radio responds within 200 ms.
     */
    @JavascriptInterface
    fun ping(): Boolean {
        if (!open && !open()) return false
        // A short 200 ms wait, so ping returns false quickly when the module is silent.
        return sendFrame(CMD_PING, byteArrayOf(0x01), 200L) != null
    }

    /**
     * CMD 0x2D — GET_VERSION.
     * @return ASCII version string (whitespace trimmed), or null on failure/timeout.
     */
    @JavascriptInterface
    fun getVersion(): String? {
        if (!open && !open()) return null
        val rsp = sendFrame(CMD_GET_VERSION_CJ1, byteArrayOf(0x01), 2000L) ?: return null
        // The reply payload is decoded as ASCII and trimmed; an empty payload gives an empty
        // string, not null.
        return String(rsp, Charsets.US_ASCII).trim()
    }

    /**
     * Check if the control port is currently open.
     */
    @JavascriptInterface
    fun isOpen(): Boolean = open
}
