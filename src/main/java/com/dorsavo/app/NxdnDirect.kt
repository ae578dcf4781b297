/*
 * Bridges a WebView page to an NXDN reflector over UDP. connect() starts a daemon thread whose
 * runLoop opens a socket, polls with the callsign and hands off to receiveLoop, retrying every
 * four seconds until disconnect() clears enabled. Received 43-byte voice packets are filtered by
 * group, tracked as calls and re-packed into four 7-byte frames that emit() posts to page
 * JavaScript. For transmit, txStart/txAmbe/txEnd buffer the page's 7-byte frames, and flush() and
 * buildPkt() wrap each group of four with LICH, SACCH and Layer-3 fields. The worker thread and
 * page calls share sock, connected and txActive, while txBuf is guarded by its own lock.
 */
package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Native NXDN reflector client exposed to the WebView.
 * Receives 43-byte UDP voice packets and re-packs the vocoder bits into the
 * 7-byte frames the webapp expects; on tx it frames the webapp's 7-byte frames
 * with LICH/SACCH/Layer-3 and sends them back to the reflector.
 */
class NxdnDirect(private val webView: WebView, leg: Int = 0) {
    private val TAG = "NxdnDirect"
    private val MAGIC = "".toByteArray()

    @Volatile private var enabled = false
    @Volatile private var connected = false
    @Volatile private var lastErr = ""
    /**
     * True only while enabled and when the caller is the currently registered worker thread, so an
     * older loop still running after a reconnect exits at its next check instead of racing the new
     * one.
     */
    private fun live() = enabled && Thread.currentThread() === thread

    /**
     * 0xFFFF means no group filter: handleVoice then accepts every destination, and the same value
     * is sent as the destination in tx packets.
     */
    private var groupId = 0xFFFF
    private var callsign = ""
    private var myId = 1

    @Volatile private var thread: Thread? = null
    @Volatile private var sock: DatagramSocket? = null
    @Volatile private var txActive = false
    /**
     * Count of 28-byte chunks flushed in the current transmission; zero makes flush send a header
     * packet first, and buildPkt derives the SACCH sequence from it.
     */
    private var txFrame = 0

    /** True: NXDN bridge is available in this runtime. */
    @JavascriptInterface fun isAvailable() = true

    @JavascriptInterface fun isConnected() = connected
    @JavascriptInterface fun status() = JSONObject().put("connected", connected).put("err", lastErr).toString()

    /** Connects to host:port (41400 when port <= 0). callsign → 10-char poll callsign. */
    @JavascriptInterface
    fun connect(host: String, port: Int, groupId: Int, callsign: String) {
        // Stopping first drops any previous thread, so the new one becomes the only thread live()
        // accepts.
        disconnect()
        enabled = true
        this.groupId = if (groupId > 0) groupId else 0xFFFF
        this.callsign = callsign.uppercase().trim()
        // Derive a 16-bit NXDN source ID deterministically from the callsign.
        val h = MessageDigest.getInstance("").digest(this.callsign.toByteArray())
        // The first two digest bytes form the ID, e.g. bytes 0x12 and 0x34 give 0x1234 = 4660; a
        // zero result is replaced by 1 just below.
        myId = ((h[0].toInt() and 0xFF) shl 8) or (h[1].toInt() and 0xFF)
        if (myId == 0) myId = 1
        val p = if (port > 0) port else 41400
        // The thread must be registered before it starts, since live() compares against it.
        Thread({ runLoop(host, p) }, "nxdn-direct").apply { isDaemon = true; this@NxdnDirect.thread = this; start() }
    }

    @JavascriptInterface
    fun disconnect() {
        enabled = false
        // Clearing thread makes live() false for the old loop; its finally block then sends the
        // disconnect poll and closes the socket.
        thread?.interrupt(); thread = null
        connected = false; txActive = false
    }

    // ---- address poll / disconnect ----
    private fun pollPkt(disc: Boolean): ByteArray {
        // Pads with spaces and cuts to exactly 10 characters, e.g. "AB1CD" becomes "AB1CD"
        // followed by five spaces.
        val cs10 = (callsign + "          ").substring(0, 10).toByteArray()
        // 'U' marks the disconnect poll, 'P' the keep-alive poll.
        return MAGIC + byteArrayOf(if (disc) 'U'.code.toByte() else 'P'.code.toByte()) + cs10 + byteArrayOf()
    }

    private fun runLoop(host: String, port: Int) {
        while (live()) {
            var s: DatagramSocket? = null
            try {
                val addr = InetAddress.getByName(host)
                // The 50 ms receive timeout keeps receiveLoop cycling, so it can send polls and
                // time out calls even when no packets arrive.
                s = DatagramSocket().apply { soTimeout = 50 }
                s.connect(addr, port); sock = s
                snd(s, pollPkt(false)); connected = true; lastErr = ""
                emit(JSONObject().put("type", "dmr_direct").put("state", "connected").put("net", ""))
                receiveLoop(s)
            } catch (e: Exception) {
                lastErr = e.toString(); Log.w(TAG, "loop: $e")
            } finally {
                // Only the registered thread resets shared state, so a stale loop finishing late
                // cannot mark a newer connection as down.
                if (Thread.currentThread() === thread) { connected = false; txActive = false; sock = null }
                // The disconnect poll goes out only when the loop is ending for good, not before a
                // retry.
                try { if (!live()) s?.let { snd(it, pollPkt(true)) }; s?.close() } catch (_: Exception) {}
            }
            // Retry delay after a socket error or a failed poll send.
            if (live()) sleep(4000)
        }
    }

    // ---- rx ----
    private var lastVoiceAt = 0L
    private var activeSrc = -1
    private fun receiveLoop(s: DatagramSocket) {
        var lastPoll = 0L
        // Reset per connection, so the first voice packet after connecting starts a new call.
        activeSrc = -1
        while (live()) {
            val now = System.currentTimeMillis()
            // A call with no voice for more than 1.5 s is closed, which covers lost end packets.
            if (activeSrc >= 0 && now - lastVoiceAt > 1500) endCall()
            // A failing poll send leaves receiveLoop, and runLoop then reconnects.
            if (now - lastPoll > 1000) { try { snd(s, pollPkt(false)) } catch (_: Exception) { break }; lastPoll = now }
            val p = recv(s) ?: continue
            // Only packets with the MAGIC prefix continue; of those, 43-byte packets go to
            // handleVoice and 17-byte or other sizes are ignored.
            if (p.size < 4 || !region(p, 0, MAGIC, 0, 4)) continue
            when {
                p.size == 17 -> {}
                p.size == 43 -> handleVoice(p, now)
                else -> {}
            }
        }
    }

    private fun handleVoice(p: ByteArray, now: Long) {
        // Source ID is big-endian in bytes 5-6, destination in 7-8, status in byte 9 and LICH in
        // byte 10, the same layout buildPkt writes.
        val src = ((p[5].toInt() and 0xFF) shl 8) or (p[6].toInt() and 0xFF)
        val dst = ((p[7].toInt() and 0xFF) shl 8) or (p[8].toInt() and 0xFF)
        val status = p[9].toInt() and 0xFF
        // Bits 5-4 of the LICH byte, e.g. 0xAC gives (0xAC shr 4) and 3 = 2 = SACCH_SS, a voice
        // packet.
        val fct = (p[10].toInt() shr 4) and 3   // LICH function bits
        // Packets for other groups are dropped unless no filter is set.
        if (groupId != 0xFFFF && dst != groupId) return
        if (fct == SACCH_NS) {                   // no voice in this packet
            // Header or end packet: status flag 0x08, which buildPkt sets for Transmission
            // Release, ends the call; otherwise a new source starts one.
            if (status and 0x08 == 0x08) endCall() else if (activeSrc != src) { activeSrc = src; lastVoiceAt = now; startCall(src, dst) }
            return
        }
        // A voice packet from a new source also starts a call, so a missed header still yields
        // rx_start.
        if (activeSrc != src) { activeSrc = src; startCall(src, dst) }
        lastVoiceAt = now

        // Four 7-byte frames per packet.
        val frames = extractAmbe(p)
        val f7 = 7; val all = ByteArray(28)
        for (i in 0..3) System.arraycopy(frames[i], 0, all, i * f7, f7)
        emit(JSONObject().put("type", "ambe").put("codec", "2450").put("frame_size", f7)
            .put("count", 4).put("frames", Base64.encodeToString(all, Base64.NO_WRAP)))
    }

    // Re-pack the packet's voice bits into 4×7-byte frames, MSB-first.
    private fun extractAmbe(p: ByteArray): Array<ByteArray> {
        fun b(i: Int) = p[i].toInt()
        // Frames 1 and 3 are byte-aligned at offsets 15 and 29; frames 2 and 4 begin one bit into
        // bytes 21 and 35, so each of their bytes is shifted left by one and takes the top bit of
        // the following byte.
        val f1 = p.copyOfRange(15, 22)
        val f2 = ByteArray(7); val o2 = 21
        // E.g. bytes 0x81 then 0xC0 give ((0x81 shl 1) and 0xFF) or 1 = 0x03.
        for (i in 0..5) f2[i] = (((b(o2 + i) shl 1) and 0xFF) or ((b(o2 + 1 + i) shr 7) and 1)).toByte()
        // The last byte has no following byte to borrow from, so its low bit stays zero.
        f2[6] = ((b(o2 + 6) shl 1) and 0xFF).toByte()
        val f3 = p.copyOfRange(29, 36)
        val f4 = ByteArray(7); val o4 = 35
        for (i in 0..5) f4[i] = (((b(o4 + i) shl 1) and 0xFF) or ((b(o4 + 1 + i) shr 7) and 1)).toByte()
        f4[6] = ((b(o4 + 6) shl 1) and 0xFF).toByte()
        return arrayOf(f1, f2, f3, f4)
    }

    private fun startCall(src: Int, dst: Int) {
        // The timestamp is sent in whole seconds.
        emit(JSONObject().put("type", "rx_start").put("src_id", src.toString()).put("", dst)
            .put("tg_name", "$dst").put("call_type", "group").put("", System.currentTimeMillis() / 1000))
    }
    /**
     * A no-op without an active call, so a timeout after an end packet does not emit a second
     * rx_stop.
     */
    private fun endCall() { if (activeSrc < 0) return; emit(JSONObject().put("type", "rx_stop").put("src_id", activeSrc.toString())); activeSrc = -1 }

    // ---- tx (4 × 7-byte frames → one NXDN voice packet) ----
    private val txBuf = ArrayList<Byte>()
    /**
     * Ignored while disconnected; resetting txFrame and the buffer makes the next flush start with
     * a header packet.
     */
    @JavascriptInterface fun txStart() { if (!connected) return; txFrame = 0; synchronized(txBuf) { txBuf.clear() }; txActive = true }
    @JavascriptInterface fun txAmbe(frameB64: String) {
        if (!txActive) return
        val b: ByteArray = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (e: Exception) { return }
        // expect 7-byte frames; accumulate, emit when 4 are buffered
        if (b.size < 7) return
        val chunk: ByteArray? = synchronized(txBuf) {
            for (i in 0 until 7) txBuf.add(b[i])
            // Once 28 bytes (four frames) are buffered they are removed in order, and the send
            // happens after the lock is released.
            if (txBuf.size >= 28) { val c = ByteArray(28); for (i in 0 until 28) c[i] = txBuf.removeAt(0); c } else null
        }
        chunk?.let { flush(it) }
    }
    @JavascriptInterface fun txEnd() {
        if (!txActive) return
        val rem = synchronized(txBuf) { val r = ArrayList(txBuf); txBuf.clear(); r }
        // A partial chunk is zero-padded to 28 bytes, e.g. two leftover frames give 14 data bytes
        // followed by 14 zeros.
        if (rem.isNotEmpty()) { val c = ByteArray(28); for (i in rem.indices) c[i] = rem[i]; flush(c) }
        // After the remaining audio, an end packet carrying Transmission Release is sent.
        sock?.let { try { snd(it, buildPkt(ByteArray(28), true, true)) } catch (_: Exception) {} }
        txActive = false
    }
    private fun flush(chunk: ByteArray) {
        val s = sock ?: return
        // keep 49 bits per frame: only the top bit of each frame's last byte stays.
        for (f in 0 until 4) chunk[f * 7 + 6] = (chunk[f * 7 + 6].toInt() and 0x80).toByte()
        // The first chunk of a transmission is preceded by a Voice Call header; if that send fails
        // the chunk is dropped and txFrame stays zero, so the next chunk retries the header.
        if (txFrame == 0) try { snd(s, buildPkt(ByteArray(28), true, false)) } catch (e: Exception) { return }
        try { snd(s, buildPkt(chunk, false, false)) } catch (e: Exception) {}
        txFrame++
    }

    // ---- NXDN packet for a TX slice (header or 4 voice frames) ----
    private val RFCT_RDCH = 2          // LICH RF channel type bits
    private val DIR_INBOUND = 0        // LICH direction bit
    private val SACCH_NS = 0           // LICH function: header / end packets
    private val SACCH_SS = 2           // LICH function: voice packets
    private val STEAL_FACCH = 0        // LICH option: header / end packets
    private val STEAL_NONE = 3         // LICH option: voice packets
    private val MSG_VCALL = 0x01       // Voice Call
    private val MSG_TXREL = 0x08       // Transmission Release

    private fun buildLich(fct: Int, option: Int): Int {
        // With RFCT_RDCH = 2 and inbound direction, voice gives 0x80 | 0x20 | 0x0C = 0xAC and
        // header/end gives 0x80.
        var lich = (RFCT_RDCH and 3 shl 6) or ((fct and 3) shl 4) or ((option and 3) shl 2) or ((DIR_INBOUND and 1) shl 1)
        // 0b1000xxxx / 0b1011xxxx -> set the low bit
        if (lich and 0xF0 == 0x80 || lich and 0xF0 == 0xB0) lich = lich or 1
        // Header/end therefore becomes 0x81, the value buildPkt matches when setting status flags.
        return lich and 0xFF
    }

    // Bit helpers, MSB-first within each byte.
    private fun readBit(buf: ByteArray, idx: Int): Int = (buf[idx shr 3].toInt() shr (7 - (idx and 7))) and 1
    private fun writeBit(buf: ByteArray, idx: Int, b: Int) {
        val mask = 1 shl (7 - (idx and 7))
        if (b != 0) buf[idx shr 3] = (buf[idx shr 3].toInt() or mask).toByte()
        else buf[idx shr 3] = (buf[idx shr 3].toInt() and mask.inv()).toByte()
    }
    // CRC-6 MSB-first over `lenBits`, written into the 6 bits that follow.
    private fun crc6(data: ByteArray, lenBits: Int) {
        // The register starts as all ones; each input bit XORed with the register's top bit
        // decides whether 0x27 is applied after the shift.
        var crc = 0x3F
        for (i in 0 until lenBits) {
            val b = readBit(data, i) != 0
            val msb = (crc and 0x20) != 0
            crc = (crc shl 1) and 0x3F
            if (b xor msb) crc = crc xor 0x27
        }
        crc = crc and 0x3F
        // The caller's buffer must have room for lenBits + 6 bits.
        for (i in 0 until 6) writeBit(data, lenBits + i, (crc shr (5 - i)) and 1)
    }

    // 176-bit Layer-3 message: type, group-call option, source ID, destination group
    private fun layer3(msgtype: Int): ByteArray {
        val l3 = ByteArray(22)
        // Only bytes 0 and 2-6 are set; the rest of the 22-byte message stays zero.
        l3[0] = (msgtype and 0x3F).toByte()
        val opt = 0x20 // group call
        l3[2] = opt.toByte()
        l3[3] = ((myId shr 8) and 0xFF).toByte(); l3[4] = (myId and 0xFF).toByte()
        l3[5] = ((groupId shr 8) and 0xFF).toByte(); l3[6] = (groupId and 0xFF).toByte()
        return l3
    }

    // 4-byte SACCH: Structure(2) | RAN(6) | 18 data bits, CRC-6 over the first 26 bits.
    private fun sacch(ran: Int, structVal: Int, data18: ByteArray?): ByteArray {
        val s = ByteArray(5)   // 26 bits + 6 CRC = 32
        // Byte 0 carries the structure in its top two bits and RAN in its low six, e.g. RAN 1 with
        // structure 3 gives 0xC1.
        s[0] = ((ran and 0x3F) or ((structVal shl 6) and 0xC0)).toByte()
        if (data18 != null) for (i in 0 until 18) writeBit(s, 8 + i, readBit(data18, i))
        crc6(s, 26)
        // Only the 32 bits of fields and CRC are returned.
        return s.copyOfRange(0, 4)
    }

    private fun buildPkt(ambe28: ByteArray, header: Boolean, eot: Boolean): ByteArray {
        val pkt = ByteArray(43)
        System.arraycopy("".toByteArray(), 0, pkt, 0, 5)
        pkt[5] = ((myId shr 8) and 0xFF).toByte(); pkt[6] = (myId and 0xFF).toByte()
        pkt[7] = ((groupId shr 8) and 0xFF).toByte(); pkt[8] = (groupId and 0xFF).toByte()
        // Status starts at 1; flags 0x04, 0x08 or 0x02 are ORed in below.
        pkt[9] = 1

        if (header || eot) {
            pkt[10] = buildLich(SACCH_NS, STEAL_FACCH).toByte()
            val l3 = layer3(if (eot) MSG_TXREL else MSG_VCALL)
            System.arraycopy(sacch(1, 0, null), 0, pkt, 11, 4)
            System.arraycopy(l3, 0, pkt, 15, 14)                    // Layer-3 in both halves
            System.arraycopy(l3, 0, pkt, 29, 14)
        } else {
            pkt[10] = buildLich(SACCH_SS, STEAL_NONE).toByte()
            val l3 = layer3(MSG_VCALL)
            // seq follows txFrame: the first voice chunk (txFrame 0) gets seq 1, structure 2 and
            // Layer-3 bits 18-35, and the fourth (txFrame 3) wraps to seq 0, structure 3 and bits
            // 0-17.
            val seq = (txFrame + 1) % 4
            val structVal = intArrayOf(3, 2, 1, 0)[seq]
            val offBits = intArrayOf(0, 18, 36, 54)[seq]
            val data18 = ByteArray(3)
            // The bound keeps reads inside the 176-bit message.
            for (i in 0 until 18) if (offBits + i < 176) writeBit(data18, i, readBit(l3, offBits + i))
            System.arraycopy(sacch(1, structVal, data18), 0, pkt, 11, 4)
            // frames 1 and 2:
            System.arraycopy(ambe28, 0, pkt, 15, 7)
            for (i in 0 until 7) {
                // Frame 2 is placed one bit later than frame 1: each byte's top seven bits fill
                // the low bits of one packet byte and its low bit becomes the top bit of the next,
                // the inverse of extractAmbe.
                pkt[21 + i] = (pkt[21 + i].toInt() or ((ambe28[7 + i].toInt() shr 1) and 0x7F)).toByte()
                pkt[22 + i] = ((ambe28[7 + i].toInt() and 1) shl 7).toByte()
            }
            pkt[28] = (pkt[28].toInt() or ((ambe28[13].toInt() shr 2) and 0x3F)).toByte()
            // frames 3 and 4:
            System.arraycopy(ambe28, 14, pkt, 29, 7)
            for (i in 0 until 7) {
                pkt[35 + i] = (pkt[35 + i].toInt() or ((ambe28[21 + i].toInt() shr 1) and 0x7F)).toByte()
                pkt[36 + i] = ((ambe28[21 + i].toInt() and 1) shl 7).toByte()
            }
            pkt[41] = (pkt[41].toInt() or ((ambe28[27].toInt() shr 2) and 0x3F)).toByte()
        }
        // status byte (offset 9): flags from the LICH and the Layer-3 message type
        val l = pkt[10].toInt() and 0xFF
        // 0x81 is the header/end LICH from buildLich, and byte 15 then holds the Layer-3 message
        // type: Voice Call adds 0x04 and Transmission Release adds 0x08, which handleVoice reads
        // as end of call.
        if (l == 0x81 || l == 0x83) {
            if ((pkt[15].toInt() and 0xFF) == MSG_VCALL) pkt[9] = (pkt[9].toInt() or 0x04).toByte()
            if ((pkt[15].toInt() and 0xFF) == MSG_TXREL) pkt[9] = (pkt[9].toInt() or 0x08).toByte()
        } else if (l and 0xF0 == 0x90) {
            pkt[9] = (pkt[9].toInt() or 0x02).toByte()
        }
        return pkt
    }
    @JavascriptInterface fun apiLevel() = 30

    // ---- helpers ----
    // Multi-room: tag every native event with this leg when leg > 0.
    private val leg = leg
    /**
     * Adds an empty "net" field when it is missing and, for pooled rooms, the leg number.
     */
    private fun emit(o: JSONObject) { try { if (!o.has("net")) o.put("net", ""); if (leg > 0 && !o.has("")) o.put("", leg) } catch (_: Exception) {}
        // The JSON is quoted as a JavaScript string literal and passed to window.__dqDmrDirect
        // only if the page defines it; errors thrown in the page are swallowed.
        val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(${JSONObject.quote(o.toString())})}catch(e){}"
        // evaluateJavascript must run on the UI thread, so the call is posted from whichever
        // thread emits.
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} } }
    private fun snd(s: DatagramSocket, b: ByteArray) { s.send(DatagramPacket(b, b.size)) }
    private fun recv(s: DatagramSocket): ByteArray? = try {
        // Returns null on timeout or error, which receiveLoop treats as no packet; the 1024-byte
        // buffer caps the received size.
        val b = ByteArray(1024); val p = DatagramPacket(b, b.size); s.receive(p); b.copyOfRange(0, p.length)
    } catch (_: Exception) { null }
    private fun region(a: ByteArray, ao: Int, b: ByteArray, bo: Int, len: Int): Boolean {
        // Returns false rather than reading past the end of a.
        if (ao + len > a.size) return false; for (i in 0 until len) if (a[ao + i] != b[bo + i]) return false; return true }
    /**
     * An interrupt only ends the sleep early; live() then stops the loop.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }
}
