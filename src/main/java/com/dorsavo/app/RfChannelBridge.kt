package com.dorsavo.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.ParcelFileDescriptor
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class RfChannelBridge(
    private val context: Context,
    private val webView: WebView
) {
    companion object {
        private const val TAG = "RfChannelBridge"
        private const val READ_TIMEOUT_MS = 900L
        private const val UART_SLEEP_MS = 300L

        // UART path candidates and default baud rate
        private val UART_CANDIDATES = listOf(
            "", "", "",
        )
        private const val DEFAULT_BAUD_RATE = 38400

        // Module power and audio routing via native ioctl on /dev/intercom_device.
        private const val IOCTL_POWER       = 0x4900
        private const val IOCTL_PTT         = 0x4902
        private const val IOCTL_AMP_SPEAKER = 0x4906
        private const val IOCTL_MIC_SWITCH  = 0x4907
        private const val IOCTL_MODULE      = 0x4908
        private const val IOCTL_AMP_ARG     = 0x03
        private const val DEV_INTERCOM      = "/dev/intercom_device"
        private const val MODULE_ID_QUERY_ARG = 0x55AA01

        // Command frame headers
        // Request: 55 AA [size-hi] [size-lo] [CC] [payload...]
        // Response: 5A A5 [CC] [status] [payload...]
        // Status OK = 0xD0.
        private const val HDR_REQ_0: Byte = 0x55
        private const val HDR_REQ_1: Byte = 0xAA.toByte()
        private const val HDR_RSP_0: Byte = 0x5A
        private const val HDR_RSP_1: Byte = 0xA5.toByte()
        private const val STATUS_OK: Int  = 0xD0

        // Command codes. Note: some names share the same numeric byte.

        private const val CC_PROGRAM_UNLOCK: Byte = 0x1B
        private const val CC_TX_TIMEOUT: Byte     = 0x1B

        // ── Common ──
        private const val CC_COMMIT: Byte         = 0x0B

        // ── Analog ──
        private const val CC_ANALOG_CHANNEL: Byte = 0x01

        // ── DMR ──
        private const val CC_DMR_CHANNEL: Byte    = 0x02
        private const val CC_SET_DMR_CONTACT: Byte = 0x03
        private const val CC_SET_RADIO_ID: Byte   = 0x04

        // ── TX/RX ──
        private const val CC_SET_LEVEL: Byte      = 0x05   // 0..0x10 media level

        // ── AMBE ──
        private const val CC_AMBE_MODE: Byte      = 0x52
        private const val CC_AMBE_TX: Byte        = 0x54
        private const val CC_AMBE_RX: Byte        = 0x53

        // ── Diagnosis ──
        private const val CC_GET_RSSI: Byte       = 0x09

        private const val CC_MIC_GAIN: Byte       = 0x0B   // mic gain 1..9

        // CTCSS tone table in tenths of Hz; wire index = table index + 1 (see resolveCtcssIndex).
        private val CTCSS_TENTHS_HZ = intArrayOf()
        // DCS codes in wire order; wire index = table index + 52 (see resolveDcsIndex).
        private val DCS_CODES = intArrayOf()
    }

    @Volatile private var pfd: ParcelFileDescriptor? = null
    @Volatile private var uartPath: String? = null
    @Volatile private var open = false
    @Volatile private var opening = false
    @Volatile private var lastError: String = ""
    @Volatile private var moduleId: Int = -1

    // baudOverride > 0 forces the baud rate; otherwise it is derived from the detected module id.
    // Synchronized, so a call made while openAsync's open runs waits for it instead of opening again.
    @Synchronized
    fun open(baudOverride: Int = -1): Boolean {
        if (open) return true
        if (!NativeIoctl.isAvailable()) {
            Log.e(TAG, "open: libdigiqso_ioctl.so not loaded — cannot sequence module power/speaker route")
            return false
        }
        // 1) Reset: everything off, then wait before powering up.
        NativeIoctl.ioctlInt(DEV_INTERCOM, 0x4905, 0)
        NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_PTT, 0)
        NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_MIC_SWITCH, 0)
        NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_POWER, 0)
        Thread.sleep(1000)
        NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_PTT, 0)
        // 2) Module power-up.
        if (!NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_POWER, 1)) {
            Log.e(TAG, "open: module power-on ioctl failed, errno=${NativeIoctl.lastErrno()}")
            lastError = "The radio module didn't power on (error ${NativeIoctl.lastErrno()})."
            return false
        }
        NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_MIC_SWITCH, 1)
        Thread.sleep(3000)
        // 3) Module identity: the module id selects the baud rate.
        moduleId = NativeIoctl.queryInt(DEV_INTERCOM, IOCTL_MODULE, MODULE_ID_QUERY_ARG)
        RfLog.add("open: power cycled, module id $moduleId")
        if (moduleId == Int.MIN_VALUE) {
            Log.w(TAG, "Module ID query failed, errno=${NativeIoctl.lastErrno()} — falling back to default baud")
        }
        val baud = if (baudOverride > 0) baudOverride else baudForModule(moduleId)
        Log.i(TAG, "Module ID: $moduleId; baud: $baud")
        // 4) Route audio to the speaker.
        NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_AMP_SPEAKER, IOCTL_AMP_ARG)
        // 5) Open the UART. openSerial configures the port (no stty).
        val errs = StringBuilder()
        for (path in UART_CANDIDATES) {
            if (!File(path).exists()) continue
            val fdRaw = NativeIoctl.openSerial(path, baud)
            if (fdRaw < 0) {
                errs.append("$path: error ${NativeIoctl.lastErrno()}; ")
                continue
            }
            try {
                val p = ParcelFileDescriptor.adoptFd(fdRaw)
                pfd = p
                fis = java.io.FileInputStream(p.fileDescriptor)
                fos = java.io.FileOutputStream(p.fileDescriptor)
                uartPath = path
                lastError = ""
                Log.i(TAG, "UART open (native): $path @ $baud")
                RfLog.add("open: port $path @ $baud")
                if (!initModule()) return false
                open = true
                return true
            } catch (e: Exception) {
                errs.append("$path: ${e.message}; ")
            }
        }

        // Fallback: Runtime.exec + stty.
        for (path in UART_CANDIDATES) {
            if (!File(path).exists()) continue
            try {
                val proc = Runtime.getRuntime().exec(
                    arrayOf("", "", "stty -F $path $baud raw -echo")
                )
                proc.waitFor()
                fos = java.io.FileOutputStream(path)
                fis = java.io.FileInputStream(path)
                uartPath = path
                Log.i(TAG, "UART open: $path @ $baud")
                if (!initModule()) return false
                open = true
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Cannot open $path: ${e.message}")
            }
        }
        lastError = "Couldn't open the radio port (module $moduleId, $baud baud): $errs"
        RfLog.add("open: FAILED $errs")
        Log.e(TAG, "No UART available — RF module not accessible: $errs")
        return false
    }

    fun open(): Boolean = open(-1)

    // Wait 2 s after opening, then send unlock (0x1B), level (0x05) and mic gain (0x0B).
    // If none is acknowledged, close the port and power the module down.
    private fun initModule(): Boolean {
        Thread.sleep(2000)
        val ack1 = sendFrame(CC_PROGRAM_UNLOCK, byteArrayOf())
        val ack2 = sendFrame(CC_SET_LEVEL, byteArrayOf(mediaLevel().toByte()))
        val ack3 = sendFrame(CC_MIC_GAIN, byteArrayOf(micGain.toByte()))
        if (!ack1 && !ack2 && !ack3) {
            lastError = "The radio module didn't answer on $uartPath."
            Log.e(TAG, "initModule: no answer")
            close(); NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_PTT, 0); NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_MIC_SWITCH, 0); NativeIoctl.ioctlInt(DEV_INTERCOM, IOCTL_POWER, 0); return false
        }
        // Follow the media volume.
        watchVolume()
        return true
    }

    // Media volume scaled to 0..16: (v*16 + max/2)/max.
    @Volatile private var lastLevel = -1
    private fun mediaLevel(): Int {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val v = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (max > 0) ((v * 16 + max / 2) / max).coerceIn(0, 16) else 8
        } catch (e: Exception) { 8 }
    }
    @Volatile private var volReceiver: android.content.BroadcastReceiver? = null
    private fun watchVolume() {
        lastLevel = mediaLevel()
        if (volReceiver != null) return
        val r = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                        != AudioManager.STREAM_MUSIC) return
                val lvl = mediaLevel()
                if (lvl == lastLevel || !open) return
                lastLevel = lvl
                Thread { sendFrame(CC_SET_LEVEL, byteArrayOf(lvl.toByte())); RfLog.add("volume -> $lvl") }.start()
            }
        }
        try {
            context.applicationContext.registerReceiver(
                r, android.content.IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
            volReceiver = r
        } catch (e: Exception) {
            Log.w(TAG, "volume watch: ${e.message}")
        }
    }

    fun close() {
        try { fos?.close() } catch (_: IOException) {}
        try { fis?.close() } catch (_: IOException) {}
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
        fos = null; fis = null
        open = false
        Log.i(TAG, "UART closed")
    }

    // Baud rate from the module id range; unknown modules get the default.
    private fun baudForModule(id: Int): Int = when (id) {
        in 100..112 -> 9_600
        in 200..202 -> 19_200
        in 300..304 -> 19_200
        in 400..433 -> 115_200
        else       -> 38_400
    }

    // ── CTCSS/DCS index resolvers — codes/tones → wire index used by CC 0x01 ─────────
    // wire index = table index + 1 (CTCSS) or + 52 (DCS); 0 = off or not found.
    @JavascriptInterface
    fun resolveCtcssIndex(tenthsHz: Int): Int {
        if (tenthsHz == 0) return 0  // Off
        val idx = CTCSS_TENTHS_HZ.indexOf(tenthsHz)
        return if (idx >= 0) (idx + 1) else 0
    }

    @JavascriptInterface
    fun resolveDcsIndex(code: Int): Int {
        if (code == 0) return 0
        val idx = DCS_CODES.indexOf(code)
        return if (idx >= 0) (52 + idx) else 0  // wire index for DCS = 52 + DCS_CODES_index
    }

    // ── Analog channel setup (CC 0x01) ──
    // 15-byte payload:
    //   [0..3]  txFreqHz  (32-bit big-endian, calibrated) — via encodeFreq
    //   [4..7]  rxFreqHz  (32-bit BE, calibrated)
    //   [8..9]  txToneIdx (16-bit BE)
    //   [10..11] rxToneIdx (16-bit BE)
    //   [12]    bandwidth (0=Narrow, 1=Wide)
    //   [13]    power
    //   [14]    squelch   (see encodeSquelch)
    @JavascriptInterface
    fun setAnalogChannel(txFreqHz: Int, rxFreqHz: Int, txToneIdx: Int, rxToneIdx: Int,
                         wide: Boolean, power: Int, squelch: Int): Boolean {
        if (!open && !open()) return false
        lastTune = { setAnalogChannel(txFreqHz, rxFreqHz, txToneIdx, rxToneIdx, wide, power, squelch) }
        val buf = ByteArray(15)
        encodeFreq(cal.corr(txFreqHz), buf, 0)
        encodeFreq(cal.corr(rxFreqHz), buf, 4)
        buf[8]  = ((txToneIdx shr 8) and 0xFF).toByte()
        buf[9]  = (txToneIdx and 0xFF).toByte()
        buf[10] = ((rxToneIdx shr 8) and 0xFF).toByte()
        buf[11] = (rxToneIdx and 0xFF).toByte()
        buf[12] = (if (wide) 1 else 0).toByte()
        buf[13] = (power and 0xFF).toByte()
        buf[14] = encodeSquelch(squelch)
        val ok = sendFrame(CC_ANALOG_CHANNEL, buf)
        sendFrame(CC_MIC_GAIN, byteArrayOf(micGain.toByte()))
        return ok
    }

    // ── DMR channel setup (CC 0x02 + radio ID + talkgroup contact) ──
    // 17-byte payload:
    //   [0..3]  txFreqHz (BE, calibrated)
    //   [4..7]  rxFreqHz (BE, calibrated)
    //   [8..9]  colorCode (same byte twice)
    //   [10]    callType
    //   [11..14] talkgroup id (BCD, 8 digits in 4 bytes)
    //   [15]    timeslot
    //   [16]    power
    // Preceded by CC_SET_RADIO_ID (0x04), followed by CC_SET_DMR_CONTACT (0x03).
    @JavascriptInterface
    fun setDmrChannel(txFreqHz: Int, rxFreqHz: Int, colorCode: Int, callType: Int,
                      tgId: Int, timeslot: Int, power: Int, radioId: Int): Boolean {
        if (!open && !open()) return false
        lastTune = { setDmrChannel(txFreqHz, rxFreqHz, colorCode, callType, tgId, timeslot, power, radioId) }
        val buf = ByteArray(17)
        encodeFreq(cal.corr(txFreqHz), buf, 0)
        encodeFreq(cal.corr(rxFreqHz), buf, 4)
        buf[8]  = (colorCode and 0xFF).toByte()
        buf[9]  = (colorCode and 0xFF).toByte()
        buf[10] = (callType  and 0xFF).toByte()
        encodeBcdId(tgId, buf, 11)               // BCD pack 8 digits → 4 bytes at [11..14]
        buf[15] = (timeslot and 0xFF).toByte()
        buf[16] = (power and 0xFF).toByte()
        // Send radio ID first (separate frame, payload is just 4 BCD bytes for 8-digit ID).
        if (!sendFrame(CC_SET_RADIO_ID, encodeBcdStandalone(radioId))) return false
        if (!sendFrame(CC_DMR_CHANNEL, buf)) return false
        // Contact frame: flag byte 1 + BCD talkgroup.
        val contactBuf = ByteArray(5)
        contactBuf[0] = 0x01
        encodeBcdId(tgId, contactBuf, 1)
        sendFrame(CC_SET_DMR_CONTACT, contactBuf)
        sendFrame(CC_MIC_GAIN, byteArrayOf(micGain.toByte()))
        return true
    }

    // setDmrRadioId — standalone radio ID command (CC 0x04, 8-digit BCD)
    @JavascriptInterface
    fun setDmrRadioId(radioId: Int): Boolean {
        if (!open && !open()) return false
        return sendFrame(CC_SET_RADIO_ID, encodeBcdStandalone(radioId))
    }

    // setLevel — audio level (CC 0x05)
    @JavascriptInterface
    fun setLevel(value: Int): Boolean {
        if (!open && !open()) return false
        val b = (value and 0xFF).toByte()
        return sendFrame(CC_SET_LEVEL, byteArrayOf(b))
    }

    // getRssi — returns byte 4 of the response, the first after the status (0..255), or -1 on failure.
    @JavascriptInterface
    fun getRssi(): Int {
        if (!open && !open()) return -1
        if (!sendFrame(CC_GET_RSSI, byteArrayOf(0x01))) return -1
        val rsp = lastResponse ?: return -1
        return if (rsp.size >= 5) rsp[4].toInt() and 0xFF else -1
    }

    // setAmbeMode — AMBE mode command (CC 0x52), sent with no payload; the flag is not transmitted.
    @JavascriptInterface
    fun setAmbeMode(enable: Boolean): Boolean {
        if (!open && !open()) return false
        return sendFrame(CC_AMBE_MODE, byteArrayOf())
    }

    // sendAmbeFrame — TX one AMBE frame (CC 0x54). The frame arrives from JS as hex.
    @JavascriptInterface
    fun sendAmbeFrame(ambeHex: String): Boolean {
        if (!open && !open()) return false
        val payload = hexToBytes(ambeHex) ?: return false
        return sendFrame(CC_AMBE_TX, payload)
    }

    // Last tune call, replayed when the calibration changes while the port is open.
    @Volatile private var lastTune: (() -> Unit)? = null

    @JavascriptInterface
    fun getFreqCalibration(): String = cal.json()

    @JavascriptInterface
    fun setFreqCalibrationPpb(value: Int): Boolean { cal.set(value, if (open) lastTune else null); return true }

    @JavascriptInterface
    fun setFreqCalibrationFromError(nominalHz: Int, measuredHz: Int): Boolean =
        cal.setFromError(nominalHz, measuredHz, if (open) lastTune else null)

    @Volatile private var fos: java.io.FileOutputStream? = null
    @Volatile private var fis: java.io.FileInputStream? = null
    @Volatile private var lastResponse: ByteArray? = null  // last matching response frame, read by getRssi
    @Volatile private var micGain: Int = 5   // 1..9
    private val cal by lazy { RadioFreqCal(context, webView, "rfinder", "") }

    @JavascriptInterface
    fun canMeasureFreqOffset(): Boolean = true

    @JavascriptInterface
    fun measureFreqOffset(nominalHz: Int, band: Int,
                          spanHz: Int, stepHz: Int, settleMs: Int): Boolean {
        if (!open && !open()) return false
        // The current channel is restored when the measurement ends.
        val restore = lastTune
        // Tune TX and RX to each probe frequency: wide, low power, squelch 0; RSSI is the reading.
        return cal.measure(nominalHz, spanHz, stepHz, settleMs, true, { f ->
            val buf = ByteArray(15)
            encodeFreq(cal.corr(f), buf, 0)
            encodeFreq(cal.corr(f), buf, 4)
            buf[12] = 1   // wide
            buf[13] = 0   // power
            buf[14] = encodeSquelch(0)
            sendFrame(CC_ANALOG_CHANNEL, buf)
        }, { getRssi().let { if (it >= 0) it.toDouble() else null } }, { restore?.invoke() })
    }

    @JavascriptInterface
    fun stopFreqMeasure() = cal.stop()

    // Mic gain 1..9 (CC 0x0B); also resent after each channel change.
    @JavascriptInterface
    fun setMicGain(level: Int): Boolean {
        micGain = level.coerceIn(1, 9)
        return if (open) sendFrame(CC_MIC_GAIN, byteArrayOf(micGain.toByte())) else true
    }

    @JavascriptInterface fun getLastError(): String = lastError
    @JavascriptInterface fun isOpen(): Boolean = open

    // Opens on a background thread; returns true only if the port is already open.
    @JavascriptInterface fun openAsync(): Boolean {
        if (open) return true
        if (opening) return false
        opening = true
        Thread { try { open() } finally { opening = false } }.start()
        return false
    }

    @JavascriptInterface fun getUartPath(): String = uartPath ?: ""

    // moduleId — last value read at open() (-1 if never queried, Int.MIN_VALUE if the query failed).
    @JavascriptInterface fun getModuleId(): Int = moduleId

    @Synchronized
    private fun sendFrame(cc: Byte, payload: ByteArray): Boolean {
        val out = fos ?: return false
        val inp = fis ?: return false
        return try {
            flushInput(inp)
            // Build: 55 AA [sizeHi] [sizeLo] [CC] [payload...]. size = payload length.
            val size = payload.size
            val header = byteArrayOf(HDR_REQ_0, HDR_REQ_1,
                ((size shr 8) and 0xFF).toByte(),
                (size and 0xFF).toByte(),
                cc
            )
            val frame = header + payload
            out.write(frame)
            out.flush()
            Log.d(TAG, "" + frame.size + "]: " + bytesToHex(frame))

            // Read the response with a bounded poll loop. Response header is 5A A5 [CC] [status].
            val deadline = System.currentTimeMillis() + READ_TIMEOUT_MS
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(64)
            while (System.currentTimeMillis() < deadline) {
                if (inp.available() > 0) {
                    val n = inp.read(chunk)
                    if (n > 0) buf.write(chunk, 0, n)
                    val snap = buf.toByteArray()
                    // Try to extract valid ACK from accumulated buffer
                    var i = 0
                    while (i + 3 < snap.size) {
                        if ((snap[i].toInt() and 0xFF) == (HDR_RSP_0.toInt() and 0xFF)) {
                            if ((snap[i + 1].toInt() and 0xFF) == (HDR_RSP_1.toInt() and 0xFF)) {
                                // Found header: snap[i] snap[i+1] CC, then status
                                if (i + 4 <= snap.size && (snap[i + 2].toInt() and 0xFF) == (cc.toInt() and 0xFF)) {
                                    val status = snap[i + 3].toInt() and 0xFF
                                    // Keep the response frame, from header to current tail.
                                    lastResponse = snap.copyOfRange(i, snap.size)
                                    Log.d(TAG, "" + (snap.size - i) + "]: " + bytesToHex(lastResponse ?: byteArrayOf()))
                                    val ccH = String.format("", cc); val stH = String.format("", status); RfLog.add("frame $ccH status $stH")
                                    if (status != STATUS_OK) {
                                        Log.w(TAG, "Command " + String.format("", cc) + " rejected: status " + String.format("", status))
                                        return false
                                    }
                                    return true
                                }
                            }
                        }
                        i++
                    }
                    continue
                }
                Thread.sleep(10)
            }
            Log.w(TAG, "No matching ACK for command " + String.format("", cc))
            val ccT = String.format("", cc); RfLog.add("frame $ccT no answer")
            false
        } catch (e: Exception) {
            Log.e(TAG, "sendFrame CC=" + String.format("", cc) + ": " + e.message)
            false
        }
    }

    // Discard stale input before sending a frame.
    private fun flushInput(inp: java.io.FileInputStream) {
        try {
            val junk = ByteArray(256)
            while (inp.available() > 0) {
                val read = inp.read(junk)
                if (read <= 0) break
            }
        } catch (_: Exception) {}
    }

    private fun encodeFreq(hz: Long, buf: ByteArray, offset: Int) {
        buf[offset]     = ((hz shr 24) and 0xFF).toByte()
        buf[offset + 1] = ((hz shr 16) and 0xFF).toByte()
        buf[offset + 2] = ((hz shr 8) and 0xFF).toByte()
        buf[offset + 3] = (hz and 0xFF).toByte()
    }

    // encodeBcdId: id zero-padded to 8 decimal digits → 4 BCD bytes in buf[offset..offset+3],
    // two digits per byte.
    private fun encodeBcdId(id: Int, buf: ByteArray, offset: Int) {
        val s = id.toString().padStart(8, '0')
        for (i in 0 until 4) {
            val hi = s[i * 2].digitToInt()
            val lo = s[i * 2 + 1].digitToInt()
            buf[offset + i] = ((hi shl 4) or lo).toByte()
        }
    }

    // encodeBcdStandalone: id as a 4-byte BCD array.
    private fun encodeBcdStandalone(id: Int): ByteArray {
        val out = ByteArray(4)
        encodeBcdId(id, out, 0)
        return out
    }

    private fun encodeSquelch(squ: Int): Byte {
        // UI value → wire value: 0→0, 1→1, 3→5, anything else → 2.
        val v = when (squ) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 5
            else -> 2
        }
        return v.toByte()
    }

    private fun bytesToHex(b: ByteArray): String =
        b.joinToString(" ") { String.format("", it) }

    private fun hexToBytes(hex: String): ByteArray? {
        val h = hex.replace(" ", "")
        if (h.length % 2 != 0) return null
        return ByteArray(h.length / 2) { i ->
            ((h[i * 2].digitToInt(16) shl 4) + h[i * 2 + 1].digitToInt(16)).toByte()
        }
    }
}
