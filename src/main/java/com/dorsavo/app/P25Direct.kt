/*
 * Runs one P25 network link over UDP for a WebView page. It exposes connect, disconnect and TX
 * methods to JavaScript. `connect` starts a daemon thread that opens the socket, announces the
 * callsign and hands off to `receiveLoop`. If the link fails, the thread reconnects every 4 s.
 * `receiveLoop` turns incoming records into rx_start, rx_stop and ambe events, which `emit` posts
 * to the page on the UI thread. For TX, the page calls `txStart`, then `txAmbe` once per 11-byte
 * frame, then `txEnd`. Each frame is wrapped in the next of 18 record templates.
 */
package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * P25 direct-link client running on the device (WebView-owned): keeps a UDP
 * link to a P25 network host and carries IMBE frames (11 bytes/frame).
 *
 * Events to the page via window.__dqDmrDirect(): `dmr_direct` ({state}) |
 * {type:'ambe',frames:<b64>,codec:'imbe4400',frame_size:11} |
 * {type:'rx_start'/'rx_stop'}; TX via `txStart()` / `txAmbe(frameB64)` / `txEnd()`.
 */
class P25Direct(private val webView: WebView, private val leg: Int = 0) {

    /**
     * Together with `thread`, this makes `live()`. `disconnect` clears both, so a loop that is
     * still running stops at its next check.
     */
    @Volatile private var enabled = false
    @Volatile private var connected = false
    @Volatile private var sock: DatagramSocket? = null
    @Volatile private var thread: Thread? = null

    // TX: 18 record templates cycled per frame; the IMBE slot offset is fixed
    // per record, variable fields are patched in buildTxPkt.
    private val TAG = "P25Direct"

    @Volatile private var lastErr = ""
    private var radioId = 0
    private var groupId = 1
    /**
     * Set by `connect` before the loop thread starts. The connect and disconnect packets append it
     * after their leading byte.
     */
    private lateinit var cs10: ByteArray
    @Volatile private var txActive = false
    private var txStep = 0

    /** Live = enabled AND we are the currently bound loop thread. A loop left
     *  over from an earlier connect sees false here and exits. */
    private fun live() = enabled && Thread.currentThread() === thread

    /**
     * Maps a received record type to the offset of its 11-byte IMBE frame. Types not in this map
     * carry no voice and are skipped.
     */
    private val FT_OFF = mapOf(
        0x62 to 10, 0x63 to 1, 0x64 to 5, 0x65 to 5, 0x66 to 5, 0x67 to 5,
        0x68 to 5, 0x69 to 5, 0x6A to 4, 0x6B to 10, 0x6C to 1, 0x6D to 5,
        0x6E to 5, 0x6F to 5, 0x70 to 5, 0x71 to 5, 0x72 to 5, 0x73 to 4)
    private fun rec(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Indexed by `txStep` in `buildTxPkt`. Each entry is copied before it is patched, so the
     * templates never change.
     */
    private val REC = arrayOf(
        rec(0x62,2,2,12,11,18,0x64,0,0,0x80,0,0,0,0,0,0,0,0,0,0,0,0),
        rec(0x63,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x64,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x65,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x66,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x67,0xF0,0x9D,0x6A,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x68,0x19,0xD4,0x26,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x69,0xE0,0xEB,0x7B,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x6A,0,0,2,0,0,0,0,0,0,0,0,0,0,0,0),
        rec(0x6B,2,2,12,11,18,0x64,0,0,0x80,0,0,0,0,0,0,0,0,0,0,0,0),
        rec(0x6C,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x6D,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x6E,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x6F,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x70,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x71,0xAC,0xB8,0xA4,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x72,0x9B,0xDC,0x75,0,0,0,0,0,0,0,0,0,0,0,0,0x02),
        rec(0x73,0,0,2,0,0,0,0,0,0,0,0,0,0,0,0))
    /**
     * Sent by `txEnd`. Its first byte is the same type that `receiveLoop` treats as the end of a
     * call.
     */
    private val REC80 = rec(0x80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)

    @JavascriptInterface fun isAvailable() = true
    @JavascriptInterface fun isConnected() = connected

    @JavascriptInterface
    fun status(): String = JSONObject().put("connected", connected).put("err", lastErr).toString()

    @JavascriptInterface
    fun connect(host: String, port: Int, groupId: Int, callsign: String, radioId: Int) {
        // Unbinds any earlier loop first, so only the new thread passes `live()`.
        disconnect()
        enabled = true
        this.groupId = if (groupId > 0) groupId else 1
        this.radioId = radioId
        // The callsign is padded with NULs and then cut to 10 characters. For example, "dl1abc "
        // becomes "DL1ABC" plus four NULs.
        cs10 = callsign.uppercase().trim().padEnd(10, '\u0000').substring(0, 10).toByteArray()
        val p = if (port > 0) port else 41000
        val t = Thread({ runLoop(host, p) }, "p25-direct")
        t.isDaemon = true
        thread = t
        t.start()
    }

    @JavascriptInterface
    fun disconnect() {
        enabled = false
        thread?.interrupt()
        thread = null
        connected = false
        txActive = false
    }

    private fun connPkt(): ByteArray = byteArrayOf(0xF0.toByte()) + cs10
    private fun discPkt(): ByteArray = byteArrayOf(0xF1.toByte()) + cs10

    private fun runLoop(host: String, port: Int) {
        while (live()) {
            var s: DatagramSocket? = null
            try {
                val ip = InetAddress.getByName(host)
                // The 50 ms timeout keeps `recv` from blocking for long. This lets `receiveLoop`
                // check the call timeout, the poll timer and `live()` about 20 times a second.
                s = DatagramSocket().apply { soTimeout = 50 }
                s.connect(ip, port)
                sock = s
                snd(s, connPkt())
                connected = true; lastErr = ""
                emit(JSONObject().put("type", "dmr_direct").put("state", "connected").put("net", "p25"))
                receiveLoop(s)
            } catch (e: Exception) {
                lastErr = e.toString()
                Log.w(TAG, "loop: $e")
            } finally {
                // Status reset stays bound to THIS loop thread: an orphaned loop
                // must not stomp the status/socket of its successor.
                if (Thread.currentThread() === thread) {
                    connected = false; txActive = false; sock = null
                }
                try { if (!live()) s?.let { snd(it, discPkt()) }; s?.close() } catch (e: Exception) {}
            }
            // After any error or unbinding, the thread waits 4 s before it builds a new socket.
            // `disconnect`'s interrupt cuts this wait short, and the `while` check then exits.
            if (live()) sleep(4000)
        }
    }

    private fun receiveLoop(s: DatagramSocket) {
        var lastPoll = 0L
        var callOpen = false; var callSrc = 0; var lastVoiceAt = 0L
        while (live()) {
            val now = System.currentTimeMillis()
            // 1.5s without voice frames = the call is over
            if (callOpen && now - lastVoiceAt > 1500) {
                callOpen = false
                emit(JSONObject().put("type", "rx_stop").put("src_id", callSrc)); callSrc = 0
            }
            // Every 5 s the connect packet is sent again to keep the link alive. A send failure
            // returns to `runLoop`, which reconnects.
            if (now - lastPoll > 5000) {
                try { snd(s, connPkt()); lastPoll = now } catch (e: Exception) { return }
            }
            // `recv` returns null on timeout and on any receive error, so the loop simply goes
            // round again.
            val p = recv(s) ?: continue
            // Packets of exactly 11 bytes and empty packets are skipped.
            if (p.size == 11 || p.isEmpty()) continue
            val ft = p[0].toInt() and 0xff
            if (ft == 0x80) {                                          // end-of-call record
                if (callOpen) {
                    callOpen = false
                    emit(JSONObject().put("type", "rx_stop").put("src_id", callSrc)); callSrc = 0
                }
                continue
            }
            if (ft == 0x66 && p.size >= 4) {
                // The source id is the 24-bit big-endian value in bytes 1 to 3. For example, 0x2F
                // 0x9B 0x81 gives 3120001.
                val src = ((p[1].toInt() and 0xff) shl 16) or ((p[2].toInt() and 0xff) shl 8) or (p[3].toInt() and 0xff)
                // A repeated id for the same call does not emit rx_start again. An id of zero is
                // ignored.
                if (src != 0 && src != callSrc) {
                    callSrc = src; callOpen = true
                    emit(JSONObject().put("type", "rx_start").put("src_id", src).put("call_type", "group")
                        .put("ts", System.currentTimeMillis() / 1000))
                }
            }
            val off = FT_OFF[ft] ?: continue
            // For example, an offset of 5 needs at least 16 bytes. Shorter records send nothing
            // and do not extend `lastVoiceAt`.
            if (p.size >= off + 11) {
                lastVoiceAt = System.currentTimeMillis()
                emit(JSONObject()
                    .put("type", "ambe").put("codec", "imbe4400").put("frame_size", 11).put("count", 1)
                    .put("frames", Base64.encodeToString(p.copyOfRange(off, off + 11), Base64.NO_WRAP)))
            }
        }
    }

    @JavascriptInterface
    fun txStart() {
        // Restarting at step 0 makes each transmission begin with the first template.
        if (!connected) return
        txStep = 0
        txActive = true
    }

    @JavascriptInterface
    fun txAmbe(frameB64: String) {
        if (!txActive) return
        val imbe = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (e: Exception) { return }
        if (imbe.size < 11) return
        // Frames that arrive before the loop has set `sock`, or after it has cleared it, are
        // dropped.
        val s = sock ?: return
        try { snd(s, buildTxPkt(imbe.copyOfRange(0, 11))) } catch (e: Exception) {}
    }

    @JavascriptInterface
    fun txEnd() {
        if (!txActive) return
        // Send errors are ignored here, so `txActive` is always cleared.
        sock?.let { s -> try { snd(s, REC80) } catch (e: Exception) {} }
        txStep = 0
        txActive = false
    }

    /** Next record of the 18-step cycle: template copy with the IMBE in its
     *  fixed slot; talkgroup and source id patched into records 3 and 4. */
    private fun buildTxPkt(imbe: ByteArray): ByteArray {
        // Each call advances the 18-step cycle, and step 17 wraps to 0.
        val step = txStep; txStep = (step + 1) % 18
        val dst = groupId and 0xFFFFFF
        val src = radioId and 0xFFFFFF
        val p = REC[step].copyOf()
        // These offsets match `FT_OFF` for the template's type byte, so a receiver finds the frame
        // where `receiveLoop` looks for it.
        val off = when (step) { 0, 9 -> 10; 1, 10 -> 1; 8, 17 -> 4; else -> 5 }
        System.arraycopy(imbe, 0, p, off, 11)
        when (step) {
            2 -> p[1] = 0
            // Only the low 24 bits are sent. For example, talkgroup 91 becomes the bytes 0, 0, 91.
            3 -> { p[1] = ((dst shr 16) and 0xff).toByte(); p[2] = ((dst shr 8) and 0xff).toByte(); p[3] = (dst and 0xff).toByte() }
            4 -> { p[1] = ((src shr 16) and 0xff).toByte(); p[2] = ((src shr 8) and 0xff).toByte(); p[3] = (src and 0xff).toByte() }
            14 -> p[1] = 0x80.toByte()
        }
        return p
    }

    @JavascriptInterface fun apiLevel(): Int = 30

    /** Adds net/leg to the event and hands it to window.__dqDmrDirect();
     *  JSONObject.quote keeps the JSON safe inside the script string. */
    private fun emit(o: JSONObject) {
        try { if (!o.has("net")) o.put("net", "p25"); if (leg > 0 && !o.has("leg")) o.put("leg", leg) } catch (e: Exception) {}
        // `JSONObject.quote` turns the JSON into a JavaScript string literal, so the page's
        // handler receives a string, not an object.
        val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(${JSONObject.quote(o.toString())})}catch(e){}"
        // `emit` runs on the loop thread, but evaluateJavascript must run on the WebView's UI
        // thread, so the call is posted there.
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }
    private fun snd(s: DatagramSocket, b: ByteArray) { s.send(DatagramPacket(b, b.size)) }
    /**
     * A 1024-byte buffer is trimmed to the received length. Longer datagrams are truncated to 1024
     * bytes.
     */
    private fun recv(s: DatagramSocket): ByteArray? = try {
        val b = ByteArray(1024); val p = DatagramPacket(b, b.size); s.receive(p); b.copyOfRange(0, p.length)
    } catch (e: Exception) { null }
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) {} }
}
