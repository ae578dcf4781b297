/*
 * Runs a direct UDP session to a DMR master for a WebView page and turns the master's traffic into
 * JavaScript events. The page calls connect, which starts a daemon thread in runLoop; that thread
 * logs in, then stays in receiveLoop decoding DMRD voice and data packets until the link fails,
 * and then retries. Transmit calls (txStart, txAmbe, txEnd, sendRaw, setTg) arrive on the JS
 * bridge thread and use the sock, ip, port and dmrId that the loop publishes. Every outbound event
 * goes through emit, which posts it to the WebView's UI thread.
 */
package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Native JS bridge for a direct UDP connection to a DMR master.
 *
 * Handles the RPTL -> RPTK(sha256(nonce+password)) -> RPTV -> RPTC -> RPTO login,
 * the RPTPING/PONG keepalive, inbound DMRD decoding and outbound voice.
 *
 * Inbound events are forwarded to window.__dqDmrDirect(json) on the page:
 * rx_start / ambe / rx_stop for voice, dmr_data for data frames, and
 * dmr_direct for session state.
 */
class DmrDirect(private val webView: WebView, private val leg: Int = 0) {

    private val TAG = "DmrDirect"
    /**
     * Set after a successful login and cleared in runLoop's finally; beginTx, setTg and sendRaw
     * refuse to send while it is false.
     */
    @Volatile private var connected = false
    /**
     * Cleared first by disconnect, so live() turns false even if the interrupt is swallowed by
     * sleep.
     */
    @Volatile private var enabled = false
    @Volatile private var lastErr = ""
    /**
     * Identifies the one loop thread that owns the session; live() and runLoop's finally compare
     * against it.
     */
    @Volatile private var thread: Thread? = null
    /**
     * Published by the loop thread so that bridge-thread senders can reach the current socket;
     * null while no socket is open.
     */
    @Volatile private var sock: DatagramSocket? = null
    @Volatile private var ip: InetAddress? = null
    private var port = 62031
    private var dmrId = 0
    private var tg = 0
    private var lastVoiceAt = 0L   // watchdog clock for the active inbound call
    private var curSrc = -1        // active inbound call source (-1 = idle)
    private var prevSeq = -1       // last DMRD voice seq seen
    private var curStream = -1L    // stream id of the active call

    // ---- TX (phone mic key-up: transmit on the session TG or to an explicit destination) ----
    @Volatile private var txActive = false
    /**
     * 0 means use the session talkgroup; flushVoice picks txTg only when it is positive.
     */
    @Volatile private var txTg = 0
    @Volatile private var txPriv = false
    private var txStream = 0
    private var txSeq = 0
    /**
     * Shared by txAmbe and flushVoice, so every access is synchronized on the list itself.
     */
    private val txQ = ArrayList<IntArray>()   // pending 9-byte AMBE frames

    @JavascriptInterface fun isAvailable(): Boolean = true

    /**
     * A loop that has been replaced by a newer connect sees a different thread and stops, even
     * while enabled is true again.
     */
    private fun live(): Boolean = enabled && Thread.currentThread() === thread

    @JavascriptInterface
    fun isConnected(): Boolean = connected

    @JavascriptInterface
    fun status(): String = JSONObject()
        .put("enabled", enabled).put("connected", connected).put("err", lastErr)
        .toString()

    /** Open (or switch to) a direct DMR session; any previous session is dropped first. */
    @JavascriptInterface
    fun connect(host: String, port: Int, dmrId: Int, password: String, callsign: String, tg: Int) {
        // Stops any older loop and clears its flags before the new thread is created.
        disconnect()
        enabled = true
        // A non-positive port falls back to 62031.
        val p = if (port > 0) port else 62031
        val cs = callsign.uppercase()
        val t = Thread({ runLoop(host, p, dmrId, password, cs, tg) }, "dmr-direct")
        t.isDaemon = true
        thread = t            // set before start() so the loop's live() check sees it
        t.start()
    }

    /** Switch talkgroup on the live session (RPTO) - no reconnect needed. */
    @JavascriptInterface
    fun setTg(newTg: Int) {
        // Non-positive ids are ignored and nothing is sent or emitted.
        if (newTg <= 0) return
        tg = newTg
        val s = sock; val a = ip
        // RPTO goes out only on a live link, but the local tg and the emitted event change either
        // way.
        if (s != null && a != null && connected) {
            try { send(s, a, port, "RPTO".toByteArray() + be32(dmrId) + newTg.toString().toByteArray()) }
            catch (_: Exception) {}
        }
        emit(JSONObject().put("type", "dmr_direct").put("state", "connected").put("tg", newTg))
    }

    /** Drop the session; the loop notices enabled=false and closes the socket. */
    @JavascriptInterface
    fun disconnect() {
        // The order matters: enabled goes false first, then interrupt wakes a pending sleep. The
        // loop exits at its next live() check, after at most one sleep or one receive timeout.
        enabled = false
        thread?.interrupt()
        thread = null
        connected = false
        txActive = false
    }

    /** Platform capability marker for the options UI. */
    @JavascriptInterface
    fun apiLevel(): Int = 29

    // ---- session loop: connect -> receive -> on failure back off and retry ----
    private fun runLoop(host: String, port: Int, dmrId: Int, password: String, cs: String, tg: Int) {
        // Stored on the instance for the bridge-thread methods (setTg, sendRaw, flushVoice) that
        // send on this session.
        this.port = port; this.dmrId = dmrId; this.tg = tg
        while (live()) {
            var s: DatagramSocket? = null
            try {
                val addr = InetAddress.getByName(host)
                // The 2 s timeout makes receive return regularly, so live(), the ping timer and
                // the watchdogs keep being checked.
                s = DatagramSocket().apply { soTimeout = 2000 }
                sock = s
                ip = addr
                if (!login(s, addr, port, dmrId, password, cs, tg)) {
                    // continue skips the 4 s sleep below, so a failed login waits 5 s. The finally
                    // block still closes this socket first.
                    sleep(5000); continue
                }
                if (!live()) break   // disconnected while the login waited
                connected = true; lastErr = ""
                emit(JSONObject().put("type", "dmr_direct").put("state", "connected").put("tg", tg))
                receiveLoop(s, addr, port, dmrId, tg)
                // receiveLoop returned (watchdog/close) - retry shortly
            } catch (e: Exception) {
                // Catches failures such as host lookup or send errors; the message stays available
                // through status().
                lastErr = e.toString()
                Log.w(TAG, "loop: $e")
            } finally {
                // Only the CURRENT loop owns the flags: a superseded loop unwinding
                // must not stomp the fresh loop's connected/sock/txActive.
                if (Thread.currentThread() === thread) { connected = false; txActive = false; sock = null }
                try { s?.close() } catch (_: Exception) {}
            }
            if (live()) sleep(4000)
        }
    }

    // ---- TX (native voice call out over the direct link) ----
    /** Start a group call on the session talkgroup (native DMRD TX). */
    @JavascriptInterface
    fun txStart() { beginTx(0, false) }

    /**
     * Call an explicit destination id: marked private when `priv` is set,
     * otherwise a group call to `dst`.
     */
    @JavascriptInterface
    fun txStartTo(dst: Int, priv: Boolean) { beginTx(dst, priv) }

    private fun beginTx(dst: Int, priv: Boolean) {
        if (!connected) return
        txTg = if (dst > 0) dst else 0
        txPriv = dst > 0 && priv
        // Gives a non-negative 31-bit random value, and `or 1` makes it odd and never zero.
        txStream = (Math.random() * 0x7FFFFFFF).toInt() or 1
        // A txSeq of 0 tells flushVoice to send the call header before the first burst.
        txSeq = 0
        synchronized(txQ) { txQ.clear() }
        // Set last, after the queue is cleared, so txAmbe only queues frames for the new stream.
        txActive = true
    }

    /**
     * Send one pre-built 55-byte DMRD packet verbatim (b64); refused unless the
     * packet carries OUR id so it never sources another ID.
     * @return true if the packet was accepted for sending.
     */
    @JavascriptInterface
    fun sendRaw(b64: String): Boolean {
        val s = sock; val a = ip
        if (!connected || s == null || a == null) return false
        return try {
            val pkt = Base64.decode(b64, Base64.DEFAULT)
            // Only exact 55-byte packets that start with "DMRD" pass. A bad base64 string throws
            // and returns false.
            if (pkt.size != 55 || String(pkt, 0, 4) != "DMRD") return false
            // Reads bytes 11–14 as a big-endian 32-bit id and compares it with the session dmrId.
            val src = (pkt[11].toInt() and 0xFF shl 24) or (pkt[12].toInt() and 0xFF shl 16) or
                (pkt[13].toInt() and 0xFF shl 8) or (pkt[14].toInt() and 0xFF)
            if (src != dmrId) return false
            send(s, a, port, pkt)
            true
        } catch (_: Exception) { false }
    }

    /** Queue one 9-byte AMBE frame (b64). Flushed as full 3-frame DMRD bursts. */
    @JavascriptInterface
    fun txAmbe(frameB64: String) {
        if (!txActive) return
        val raw = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (_: Exception) { return }
        // Frames shorter than 9 bytes are dropped; longer ones keep only their first 9 bytes.
        if (raw.size < 9) return
        val f = IntArray(9) { raw[it].toInt() and 0xFF }
        var flush = false
        // The flush decision is made under the lock, but flushVoice runs outside it and takes the
        // lock itself.
        synchronized(txQ) { txQ.add(f); flush = txQ.size >= 3 }
        if (flush) try { flushVoice(false) } catch (_: Exception) {}
    }

    /** End the call: silence-pad the tail, send a voice-terminator frame, reset. */
    @JavascriptInterface
    fun txEnd() {
        if (!txActive) return
        // A final flush sends any leftover frames and the terminator before txActive is cleared,
        // which also happens when the socket has gone and a send throws.
        try { flushVoice(true) } catch (_: Exception) {}
        txActive = false
    }

    private fun flushVoice(final: Boolean) {
        // If the session socket has already gone, queued frames stay queued and nothing is sent.
        val s = sock ?: return
        val a = ip ?: return
        // Call header once at call start (seq 0).
        if (txSeq == 0 && synchronized(txQ) { txQ.isNotEmpty() }) {
            send(s, a, port, DmrTx.makeCtrlPkt(161, dmrId, if (txTg > 0) txTg else tg,
                txStream, txPriv, 0))
            // Voice packets therefore start at seq 1, right after the header.
            txSeq = 1
        }
        while (true) {
            // On a final flush, once the queue is empty (the last, silence-padded burst sent), the
            // terminator goes out with the next seq and the method returns.
            val isTerm = final && synchronized(txQ) { txQ.isEmpty() }
            if (isTerm) {
                send(s, a, port, DmrTx.makeCtrlPkt(162, dmrId, if (txTg > 0) txTg else tg,
                    txStream, txPriv, txSeq))
                txSeq++
                return
            }
            val burst: ArrayList<IntArray> = synchronized(txQ) {
                if (txQ.size < 3 && !(final && txQ.isNotEmpty())) return
                val b = ArrayList<IntArray>(3)
                while (b.size < 3 && txQ.isNotEmpty()) b.add(txQ.removeAt(0))
                while (b.size < 3) b.add(DmrTx.SILENCE_AMBE)
                b
            }
            val ambe27 = IntArray(27)
            // Frame i fills bytes i*9..i*9+8, so 3 × 9 = 27 bytes go into one voice packet.
            for (i in 0 until 3) System.arraycopy(burst[i], 0, ambe27, i * 9, 9)
            send(s, a, port, DmrTx.makeVoicePkt(txSeq, ambe27, dmrId,
                if (txTg > 0) txTg else tg, txStream, txPriv))
            txSeq++
            if (!final) return
        }
    }

    // ---- login: RPTL -> RPTK -> RPTV -> RPTC -> RPTO ----
    private fun login(s: DatagramSocket, ip: InetAddress, port: Int, dmrId: Int,
                      password: String, cs: String, tg: Int): Boolean {
        send(s, ip, port, "RPTL".toByteArray() + be32(dmrId))
        // recv gives null after the 2 s socket timeout, so a silent master fails the login
        // attempt.
        val p1 = recv(s) ?: return false
        if (!startsWith(p1, "RPTACK")) { lastErr = "RPTL: ${tag(p1)}"; return false }
        // The 4 nonce bytes follow the 6-byte "RPTACK". A reply shorter than 10 bytes throws here,
        // and runLoop catches it.
        val nonce = p1.copyOfRange(6, 10)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(nonce); md.update(password.toByteArray())
        // The key is the 32-byte SHA-256 of the nonce followed by the password bytes.
        send(s, ip, port, "RPTK".toByteArray() + be32(dmrId) + md.digest())
        val p2 = recv(s) ?: return false
        if (!startsWith(p2, "RPTACK")) { lastErr = "auth rejected"; return false }
        send(s, ip, port, "RPTV".toByteArray() + be32(dmrId) + be32(2))
        var ok = false
        // At most 3 attempts. Each can wait 2 s for a reply plus 600 ms between tries, so this
        // step can take about 7.8 s.
        repeat(3) {
            if (!ok) {
                send(s, ip, port, buildRptc(dmrId, cs))
                val r = recv(s)
                if (r != null && startsWith(r, "RPTACK")) ok = true else sleep(600)
            }
        }
        if (!ok) { lastErr = "RPTC not accepted"; return false }
        // The talkgroup is sent as ASCII decimal, and no ack is waited for.
        send(s, ip, port, "RPTO".toByteArray() + be32(dmrId) + tg.toString().toByteArray())
        return true
    }

    // ---- receive: inbound DMRD -> JS events; PONG keepalive; call watchdog ----
    private fun receiveLoop(s: DatagramSocket, ip: InetAddress, port: Int, dmrId: Int, tg: Int) {
        // Starting at 0 makes the first pass send a ping at once; lastPong gets a full 60 s of
        // grace.
        var lastPing = 0L
        var lastPong = System.currentTimeMillis()
        val buf = ByteArray(512)
        curSrc = -1; prevSeq = -1; curStream = -1L
        while (live()) {
            val now = System.currentTimeMillis()
            // The timers are checked only when receive returns, so a ping can be up to one 2 s
            // timeout late.
            if (now - lastPing > 5_000) {
                send(s, ip, port, "RPTPING".toByteArray() + be32(dmrId))
                lastPing = now
            }
            // Returning hands control to runLoop, which clears the flags, sleeps 4 s and logs in
            // again.
            if (now - lastPong > 60_000) { lastErr = "pong timeout"; return }
            // No frame mid-call for 1.5s = caller stopped keying.
            if (curSrc >= 0 && now - lastVoiceAt > 1500) endCall()
            val pkt = DatagramPacket(buf, buf.size)
            try { s.receive(pkt) } catch (_: SocketTimeoutException) { continue }
            val n = pkt.length
            val d = pkt.data
            if (n >= 7 && (startsWith(d, "MSTPONG") || startsWith(d, "RPTPONG"))) { lastPong = now; continue }
            if (n >= 7 && startsWith(d, "MSTCLOS")) { lastErr = "master closed"; return }
            if (n < 55 || !startsWith(d, "DMRD")) continue
            // Passes this.tg rather than the parameter, so events follow talkgroup changes made by
            // setTg.
            onDmrd(d, this.tg)
        }
    }

    private fun onDmrd(d: ByteArray, sessionTg: Int) {
        val seq = d[4].toInt() and 0xFF
        // Source and destination are 24-bit big-endian values at offsets 5 and 8.
        val src = u24(d, 5)
        val dst = u24(d, 8)
        val flags = d[15].toInt() and 0xFF
        val callType = flags shr 6 and 1        // bit6: 0 = group, 1 = private
        val frameType = flags shr 4 and 3       // 0 voice, 1 voice sync, 2 data sync
        val dtypeVseq = flags and 0xF
        // Built as a Long so that a high byte ≥ 0x80 stays positive; for example, FF FF FF FF
        // gives 4294967295 and not -1.
        val stream = (d[16].toInt().toLong() and 0xFF shl 24) or
            (d[17].toInt().toLong() and 0xFF shl 16) or
            (d[18].toInt().toLong() and 0xFF shl 8) or (d[19].toInt().toLong() and 0xFF)

        // Data-sync frames other than voice header (1) / terminator (2): only
        // types 6 and 7 are forwarded to JS as the raw 33-byte burst.
        if (frameType == 2 && dtypeVseq != 1 && dtypeVseq != 2) {
            when (dtypeVseq) {
                6, 7 -> emit(JSONObject().put("type", "dmr_data").put("dtype", dtypeVseq)
                    .put("src", src).put("dst", dst).put("private", callType == 1)
                    .put("b64", Base64.encodeToString(d.copyOfRange(20, 53), Base64.NO_WRAP)))
                else -> {}
            }
            // Every other data-sync type is dropped here without changing call state.
            return
        }

        // New source or stream: hang up the old call and announce the new one.
        if (src != curSrc || stream != curStream) {
            if (curSrc >= 0) endCall()
            // prevSeq = -1 means the first burst of the new call skips the gap check. A dst of 0
            // is reported as the session talkgroup.
            curSrc = src; curStream = stream; prevSeq = -1; lastVoiceAt = System.currentTimeMillis()
            emit(JSONObject().put("type", "rx_start").put("src_id", src)
                .put("tg", if (dst > 0) dst else sessionTg)
                .put("call_type", if (callType == 1) "private" else "group")
                .put("ts", System.currentTimeMillis() / 1000))
        }

        // Voice header carries no audio; the terminator ends the call.
        if (frameType == 2) {
            // A terminator on a stream not seen before emits rx_start and then rx_stop straight
            // away.
            if (dtypeVseq == 2) endCall()
            return
        }

        // 33-byte burst: 108 AMBE bits, 48-bit sync/embedded field, 108 AMBE bits -> 27 AMBE bytes.
        val burst = d.copyOfRange(20, 53)
        val ambe = ByteArray(27)
        System.arraycopy(burst, 0, ambe, 0, 14)
        // Burst bits 0–107 end halfway through byte 13, and the second 108 bits start halfway
        // through byte 19. Ambe byte 13 therefore joins byte 13's high nibble with byte 19's low
        // nibble, and bytes 20–32 fill ambe 14–26.
        ambe[13] = ((ambe[13].toInt() and 0xF0) or (burst[19].toInt() and 0x0F)).toByte()
        System.arraycopy(burst, 20, ambe, 14, 13)

        var lost = 0
        if (prevSeq >= 0) {
            // The gap is taken modulo 256. For example, prev 254 and seq 1 give 3, which reports 6
            // lost frames. A gap of 5–128 is accepted but reports no loss.
            val gap = (seq - prevSeq) and 0xFF
            if (gap == 0 || gap > 128) return   // duplicate / reorder - drop the whole burst
            if (gap in 2..4) lost = (gap - 1) * 3
        }
        prevSeq = seq
        lastVoiceAt = System.currentTimeMillis()
        val b64 = Base64.encodeToString(ambe, Base64.NO_WRAP)
        // One event always carries 3 frames of 9 bytes, 27 bytes in all, in one base64 string.
        val ev = JSONObject().put("type", "ambe").put("codec", "2450x1150")
            .put("frame_size", 9).put("count", 3).put("frames", b64)
        if (lost > 0) ev.put("lost", lost)
        emit(ev)
    }

    private fun endCall() {
        // Calling it again while idle emits nothing, so the watchdog and the terminator can both
        // reach it safely.
        if (curSrc < 0) return
        emit(JSONObject().put("type", "rx_stop").put("src_id", curSrc))
        curSrc = -1; curStream = -1L; prevSeq = -1
    }

    // ---- helpers ----
    private fun emit(o: JSONObject) {
        // Tag every event with the network and, when set, the leg number.
        try {
            // An existing net value is left in place; leg is added only for positive leg numbers.
            if (!o.has("net")) o.put("net", "dmr")
            if (leg > 0) o.put("leg", leg)
        } catch (_: Exception) {}
        // JSONObject.quote turns the JSON text into a JS string literal, so the page handler
        // receives a string, and only when the handler exists.
        val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(${JSONObject.quote(o.toString())})}catch(e){}"
        // evaluateJavascript has to run on the WebView's UI thread, so the call is posted there
        // from the loop and bridge threads.
        webView.post {
            // Ignore failures if the WebView has gone away.
            try { webView.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }
    private fun send(s: DatagramSocket, ip: InetAddress, port: Int, b: ByteArray) =
        s.send(DatagramPacket(b, b.size, ip, port))

    /**
     * Any failure, including the socket timeout, becomes null; the result is trimmed to the
     * received length.
     */
    private fun recv(s: DatagramSocket): ByteArray? = try {
        val b = ByteArray(512); val p = DatagramPacket(b, b.size); s.receive(p)
        b.copyOfRange(0, p.length)
    } catch (_: Exception) { null }

    /**
     * Big-endian: for example, 0x01020304 becomes bytes 01 02 03 04.
     */
    private fun be32(v: Int) = byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun u24(d: ByteArray, o: Int) = (d[o].toInt() and 0xFF shl 16) or
        (d[o + 1].toInt() and 0xFF shl 8) or (d[o + 2].toInt() and 0xFF)

    private fun put(p: ByteArray, off: Int, s: String) {
        val b = s.toByteArray(); System.arraycopy(b, 0, p, off, b.size)
    }
    private fun startsWith(p: ByteArray, s: String) =
        p.size >= s.length && String(p, 0, s.length) == s
    private fun tag(p: ByteArray) = String(p, 0, minOf(6, p.size))
    /**
     * The interrupt is swallowed, so callers re-check live() themselves after sleeping.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    // RPTC configuration packet: fixed-width, space-filled fields.
    private fun buildRptc(dmrId: Int, cs: String): ByteArray {
        // Space-filled, so gaps between fields stay 0x20. The last field, at 262 + 40, ends
        // exactly at byte 302.
        val p = ByteArray(302) { 0x20 }
        put(p, 0, "RPTC"); System.arraycopy(be32(dmrId), 0, p, 4, 4)
        // The callsign is NUL-padded and cut to exactly 8 bytes: 5 characters get 3 NULs, and 10
        // characters lose the last 2.
        put(p, 8, cs.padEnd(8, 0.toChar()).substring(0, 8))
        put(p, 16, "440000000"); put(p, 25, "445000000")
        put(p, 34, "1 "); put(p, 36, "1 ")
        put(p, 38, "+00.0000"); put(p, 46, "-000.0000")
        put(p, 55, "000")
        put(p, 58, "hotspot.example".padEnd(20, 0.toChar()).substring(0, 20))
        put(p, 78, "hotspot.example".padEnd(20, 0.toChar()).substring(0, 20))
        put(p, 98, "https://hotspot.example".padEnd(124, 0.toChar()).substring(0, 124))
        put(p, 222, "20220101".padEnd(40, 0.toChar()).substring(0, 40))
        put(p, 262, "MMDVM-HS".padEnd(40, 0.toChar()).substring(0, 40))
        return p
    }
}
