/*
 * Runs one M17 reflector link over UDP for a WebView page, shaped like P25Direct. `connect` starts
 * a daemon thread that sends CONN (encoded callsign + module) and waits for ACKN or NACK; once
 * linked, `receiveLoop` answers the reflector's PING with PONG and turns 54-byte stream frames
 * into rx_start, ambe (two 8-byte Codec2 3200 frames each) and rx_stop events, which `emit` posts
 * to the page. A NACK, a silent reflector or a DISC from it ends the link; the thread tries again
 * every 4 s. For TX the page calls `txStart`, then `txAmbe` per Codec2 frame, then `txEnd`.
 */
package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * M17 reflector client (WebView-owned). Stream frame, big-endian, 54 bytes:
 * "M17 " | stream id (2) | LSD: dst (6), src (6), type (2), meta (14) | FN (2, 0x8000 = last) |
 * payload (16) | CRC-16 over the 52 bytes before it.
 *
 * Events to the page via window.__dqDmrDirect(), as the sibling *Direct classes send them.
 */
class M17Direct(private val webView: WebView, private val leg: Int = 0) {
    private val TAG = "M17Direct"

    @Volatile private var enabled = false
    @Volatile private var connected = false
    @Volatile private var sock: DatagramSocket? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var lastErr = ""
    private var module = 'A'
    private var callsign = ""
    private var me = ByteArray(6)

    private fun live() = enabled && Thread.currentThread() === thread

    @JavascriptInterface fun isAvailable() = true
    @JavascriptInterface fun isConnected() = connected
    @JavascriptInterface fun apiLevel(): Int = 30

    @JavascriptInterface
    fun status(): String = JSONObject().put("connected", connected).put("err", lastErr)
        .put("module", "$module").toString()

    /** Links callsign to host:port (17000 when port <= 0), module letter A..Z (A when empty). */
    @JavascriptInterface
    fun connect(host: String, port: Int, module: String, callsign: String) {
        disconnect()
        enabled = true
        this.module = module.trim().ifEmpty { "A" }[0].uppercaseChar()
        this.callsign = callsign.uppercase().trim()
        me = encodeCs(this.callsign)
        val p = if (port > 0) port else 17000
        val t = Thread({ runLoop(host, p) }, "m17-direct")
        t.isDaemon = true
        thread = t
        t.start()
    }

    @JavascriptInterface
    fun disconnect() {
        // The reflector is told we leave, so it stops relaying to this address at once.
        sock?.let { s -> try { if (!s.isClosed) snd(s, ctl("DISC") + me) } catch (e: Exception) {} }
        enabled = false
        thread?.interrupt()
        thread = null
        connected = false
        txActive = false
    }

    private fun ctl(magic: String) = magic.toByteArray(Charsets.US_ASCII)
    private fun magic(p: ByteArray) = if (p.size >= 4) String(p, 0, 4, Charsets.US_ASCII) else ""

    private fun runLoop(host: String, port: Int) {
        while (live()) {
            var s: DatagramSocket? = null
            try {
                val ip = InetAddress.getByName(host)
                s = DatagramSocket().apply { soTimeout = 50 }
                s.connect(ip, port)
                sock = s
                if (handshake(s)) {
                    connected = true; lastErr = ""
                    emit(JSONObject().put("type", "dmr_direct").put("state", "connected").put("module", "$module"))
                    receiveLoop(s)
                }
            } catch (e: Exception) {
                lastErr = e.toString()
                Log.w(TAG, "loop: $e")
            } finally {
                if (Thread.currentThread() === thread) { connected = false; txActive = false; sock = null }
                try { s?.close() } catch (e: Exception) {}
            }
            if (live()) sleep(4000)
        }
    }

    /** CONN, then up to 5 s for ACKN (linked) or NACK (refused, reported to the page). */
    private fun handshake(s: DatagramSocket): Boolean {
        snd(s, ctl("CONN") + me + byteArrayOf(module.code.toByte()))
        val deadline = System.currentTimeMillis() + 5000
        while (live() && System.currentTimeMillis() < deadline) {
            val p = recv(s) ?: continue
            when (magic(p)) {
                "ACKN" -> return true
                "NACK" -> {
                    lastErr = "M17 reflector refused $callsign on module $module"
                    emit(JSONObject().put("type", "error").put("msg", lastErr))
                    return false
                }
                "PING" -> snd(s, ctl("PONG") + me)
            }
        }
        if (lastErr.isEmpty()) lastErr = "M17 reflector did not answer"
        return false
    }

    // ---- rx ----
    private var activeSid = -1
    private var activeSrc = ""
    private var lastFrameAt = 0L

    private fun receiveLoop(s: DatagramSocket) {
        var heardAt = System.currentTimeMillis()
        activeSid = -1
        try {
            while (live()) {
                val now = System.currentTimeMillis()
                // 1.5 s without frames ends the call; 30 s without a PING means the link is gone.
                if (activeSid >= 0 && now - lastFrameAt > 1500) endCall()
                if (now - heardAt > 30000) { lastErr = "M17 reflector timeout"; return }
                val p = recv(s) ?: continue
                when (magic(p)) {
                    "PING" -> { heardAt = now; snd(s, ctl("PONG") + me) }
                    "DISC" -> { lastErr = "M17 reflector closed the link"; return }
                    "M17 " -> { heardAt = now; if (p.size == 54) stream(p, now) }
                }
            }
        } finally { endCall() }
    }

    private fun stream(p: ByteArray, now: Long) {
        if (crc16(p, 0, 52) != u16(p, 52)) return
        val sid = u16(p, 4)
        // One stream at a time: frames of another stream are dropped until this one ends.
        if (activeSid >= 0 && sid != activeSid) return
        val fn = u16(p, 34)
        if (activeSid < 0) {
            activeSid = sid; activeSrc = decodeCs(p, 12)
            emit(JSONObject().put("type", "rx_start").put("src_id", activeSrc).put("callsign", activeSrc)
                .put("tg", decodeCs(p, 6)).put("call_type", "group").put("ts", now / 1000))
        }
        lastFrameAt = now
        emit(JSONObject().put("type", "ambe").put("codec", "codec2_3200").put("frame_size", 8).put("count", 2)
            .put("fn", fn and 0x7FFF).put("frames", Base64.encodeToString(p.copyOfRange(36, 52), Base64.NO_WRAP)))
        if (fn and 0x8000 != 0) endCall()
    }

    private fun endCall() {
        if (activeSid < 0) return
        emit(JSONObject().put("type", "rx_stop").put("src_id", activeSrc))
        activeSid = -1; activeSrc = ""
    }

    // ---- tx: 8-byte Codec2 3200 frames, two per stream frame ----
    @Volatile private var txActive = false
    private var txSid = 0
    private var txFn = 0
    private val txBuf = ByteArrayOutputStream()

    @JavascriptInterface
    fun txStart() {
        if (!connected) return
        // A fresh non-zero stream id for each transmission.
        txSid = 1 + (Math.random() * 0xFFFF).toInt()
        txFn = 0
        synchronized(txBuf) { txBuf.reset() }
        txActive = true
    }

    @JavascriptInterface
    fun txAmbe(frameB64: String) {
        if (!txActive) return
        val b = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (e: Exception) { return }
        // Whole 8-byte frames only; a 16-byte chunk is taken as two frames.
        val n = b.size / 8 * 8
        if (n == 0) return
        val full = synchronized(txBuf) {
            txBuf.write(b, 0, n)
            val all = txBuf.toByteArray(); val k = all.size / 16 * 16
            txBuf.reset(); txBuf.write(all, k, all.size - k)
            all.copyOf(k)
        }
        for (i in full.indices step 16) send(full.copyOfRange(i, i + 16), false)
    }

    @JavascriptInterface
    fun txEnd() {
        if (!txActive) return
        // The rest (or silence) goes out as the last frame, FN bit 15 set.
        val rest = synchronized(txBuf) { val r = txBuf.toByteArray(); txBuf.reset(); r }
        send(rest.copyOf(16), true)
        txActive = false
    }

    private fun send(payload: ByteArray, last: Boolean) {
        val s = sock ?: return
        try { snd(s, frame(payload, last)) } catch (e: Exception) {}
    }

    private fun frame(payload: ByteArray, last: Boolean): ByteArray {
        val f = ByteArray(54)
        System.arraycopy(ctl("M17 "), 0, f, 0, 4)
        put16(f, 4, txSid)
        System.arraycopy(encodeCs("@ALL"), 0, f, 6, 6)
        System.arraycopy(me, 0, f, 12, 6)
        put16(f, 18, 0x0005)                 // stream mode, voice (Codec2 3200), no encryption
        put16(f, 34, txFn or (if (last) 0x8000 else 0))
        txFn = (txFn + 1) and 0x7FFF
        System.arraycopy(payload, 0, f, 36, 16)
        put16(f, 52, crc16(f, 0, 52))
        return f
    }

    // ---- M17 address (base-40) and CRC ----
    private val CS_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-/."

    /** Up to 9 characters, the first one least significant; "@ALL" is the broadcast address. */
    private fun encodeCs(cs: String): ByteArray {
        var v = 0L
        if (cs == "@ALL") v = 0xFFFFFFFFFFFFL
        else for (c in cs.take(9).reversed()) v = v * 40 + maxOf(0, CS_CHARS.indexOf(c))
        return ByteArray(6) { ((v shr (8 * (5 - it))) and 0xFF).toByte() }
    }

    private fun decodeCs(p: ByteArray, off: Int): String {
        var v = 0L
        for (i in 0 until 6) v = (v shl 8) or (p[off + i].toLong() and 0xFF)
        if (v == 0xFFFFFFFFFFFFL) return "@ALL"
        if (v >= 262144000000000L) return ""       // 40^9 and up: not a callsign
        val sb = StringBuilder()
        while (v > 0) { sb.append(CS_CHARS[(v % 40).toInt()]); v /= 40 }
        return sb.toString().trim()
    }

    /** CRC-16, polynomial 0x5935, initial 0xFFFF, MSB first, no final XOR. */
    private fun crc16(d: ByteArray, off: Int, len: Int): Int {
        var crc = 0xFFFF
        for (i in off until off + len) {
            crc = crc xor ((d[i].toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x5935) and 0xFFFF else (crc shl 1) and 0xFFFF }
        }
        return crc
    }

    private fun u16(p: ByteArray, o: Int) = ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)
    private fun put16(p: ByteArray, o: Int, v: Int) { p[o] = (v shr 8).toByte(); p[o + 1] = v.toByte() }

    /** Adds net/leg to the event and hands it to window.__dqDmrDirect() on the UI thread. */
    private fun emit(o: JSONObject) {
        try { if (!o.has("net")) o.put("net", "m17"); if (leg > 0 && !o.has("leg")) o.put("leg", leg) } catch (e: Exception) {}
        val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(${JSONObject.quote(o.toString())})}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }
    private fun snd(s: DatagramSocket, b: ByteArray) { s.send(DatagramPacket(b, b.size)) }
    private fun recv(s: DatagramSocket): ByteArray? = try {
        val b = ByteArray(1024); val p = DatagramPacket(b, b.size); s.receive(p); b.copyOfRange(0, p.length)
    } catch (e: Exception) { null }
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) {} }
}
