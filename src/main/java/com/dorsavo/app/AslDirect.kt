/*
 * Runs one IAX2 call over a UDP socket on a background thread and bridges it to JavaScript in a
 * WebView. connect() resets state and starts run(), which sends NEW, answers call-token and MD5
 * challenges and mirrors sequence numbers from each full frame. Once the call is answered, run()
 * passes received μ-law to JS, keeps the call alive with pings and silence, and turns K text
 * reports into rx_start/rx_stop events. JS pushes outgoing audio through txStart/txAmbe/txEnd and
 * digits through sendDtmf, which write to the same socket from other threads, while full() builds
 * headers and advances oseq under lock. Every event reaches the page through emit(), which posts a
 * script call to the UI thread.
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
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONObject

/**
 * AllStar IAX2 client exposed to the WebView. Speaks IAX2 over UDP directly to a node, either as a
 * Web Transceiver ("WT") or with IAX user credentials ("IAXD"), and forwards μ-law audio and
 * keyed-node reports to JS through window.__dqDmrDirect.
 */
class AslDirect(private val webView: WebView) {

    private val TAG = "AslDirect"

    /**
     * Replaced on each run() and nulled by hangup(); send() reads it once, so a close in between
     * only drops that packet.
     */
    @Volatile private var sock: DatagramSocket? = null
    /**
     * The current socket thread; live() and run()'s finally compare against it, so a loop that
     * outlives a reconnect stops without clearing the new call's state.
     */
    @Volatile private var thread: Thread? = null
    @Volatile private var enabled = false
    @Volatile private var connected = false
    @Volatile private var lastErr = ""
    /**
     * Set by txStart only while callUp; while it is true the loop sends no silence filler and
     * sendDtmf refuses to start.
     */
    @Volatile private var txActive = false
    @Volatile private var dtmfBusy = false
    /**
     * Set by up() when the far end answers; it gates keepalives, mini-frame RX audio, TX and DTMF.
     */
    private var callUp = false

    private var mode = "WT"          // upper-cased mode from JS; "WT" and "IAXD" are handled specially
    private var wt = false            // mode == "WT", set in connect()
    private var node = ""
    private var username = ""
    private var password = ""
    private var callsign = ""
    private var callingName = ""
    private var context = "iaxrpt"

    // ── IAX2 wire constants ──────────────────────────────────────────────────
    private val FT_VOICE = 2; private val FT_CTRL = 4; private val FT_IAX = 6; private val FT_TEXT = 7
    private val FT_DTMF_END = 1; private val FT_DTMF_BEGIN = 12
    private val SC_NEW = 1; private val SC_PING = 2; private val SC_PONG = 3
    private val SC_ACK = 4; private val SC_HANGUP = 5; private val SC_REJECT = 6
    private val SC_ACCEPT = 7; private val SC_AUTHREQ = 8; private val SC_AUTHREP = 9
    private val SC_LAGRQ = 11; private val SC_LAGRP = 12; private val SC_CALLTOKEN = 40
    private val CTRL_ANSWER = 4
    private val IE_CALLED_NUM = 1; private val IE_CALLING_NUM = 2; private val IE_CALLING_NAME = 4
    private val IE_CALLED_CTX = 5; private val IE_USERNAME = 6; private val IE_CAPABILITY = 8
    private val IE_FORMAT = 9; private val IE_VERSION = 11
    private val IE_CHALLENGE = 15; private val IE_MD5RESULT = 16
    private val IE_CALLTOKEN = 54
    private val CODEC_ULAW = 4

    /**
     * Our source call number is always 1; dcn learns the peer's number from the first full frame
     * with a non-zero source, and oseq/iseq wrap at 256.
     */
    private var scn = 1; private var dcn = 0; private var oseq = 0; private var iseq = 0
    /**
     * Zero means unset; ts() fills it on first use, so timestamps restart near 0 for each call.
     */
    private var tsStart = 0L
    /**
     * Empty until a CALLTOKEN frame supplies one; buildNew(true) then echoes it.
     */
    private var calltoken = ByteArray(0)
    private val lock = Any()          // guards header building and oseq
    private val lhActive = HashMap<String, Long>()  // node → first-heard ms
    private val lhSeen = HashMap<String, Long>()    // node → last-heard ms

    // true only while enabled and on the current socket thread
    private fun live() = enabled && Thread.currentThread() == thread

    // ── state queried from JS ────────────────────────────────────────────────
    @JavascriptInterface fun isAvailable(): Boolean = true
    @JavascriptInterface fun isConnected(): Boolean = connected
    /**
     * JSON snapshot for JS: enabled, connected, the last error text, mode and node.
     */
    @JavascriptInterface fun status(): String =
        JSONObject().put("enabled", enabled).put("connected", connected).put("err", lastErr)
            .put("mode", mode).put("node", node).toString()
    @JavascriptInterface fun apiLevel(): Int = 24

    // ── connect / disconnect ─────────────────────────────────────────────────
    @JavascriptInterface
    fun connect(
        host: String, port: Int, nodeIn: String, user: String, pass: String,
        cs: String, cname: String, modeIn: String, ctx: String,
    ) {
        // Tears down any previous call first, so only one socket thread is live; disconnect()
        // nulls thread, which makes the old loop's live() false.
        disconnect()
        enabled = true
        node = nodeIn.trim(); username = user; password = pass
        callsign = cs.uppercase(Locale.ROOT).trim(); callingName = cname
        // An empty context falls back to iaxrpt, and mode is compared upper-cased, so "wt" also
        // selects Web Transceiver mode.
        context = ctx.ifEmpty { "iaxrpt" }; mode = modeIn.uppercase(Locale.ROOT)
        wt = (mode == "WT")
        // port 0 or below falls back to the IAX2 default 4569
        val p = if (port > 0) port else 4569
        // The host string is passed unresolved; DNS lookup happens on this thread inside run().
        val t = Thread({ run(host, p) }, "asl-direct")
        t.isDaemon = true; thread = t; t.start()
    }

    @JavascriptInterface
    fun disconnect() {
        // Clearing enabled before hangup() makes live() false; closing the socket makes the
        // pending receive fail, so the loop notices within one pass.
        enabled = false
        hangup()
        thread?.interrupt(); thread = null
        connected = false; txActive = false
    }

    // ── frame builders (all fields big-endian) ───────────────────────────────
    private fun ts(): Long {
        // Masked to 32 bits for the header; 5000 ms after start gives 0x00001388.
        if (tsStart == 0L) tsStart = System.currentTimeMillis()
        return (System.currentTimeMillis() - tsStart) and 0xFFFFFFFFL
    }
    /**
     * Type byte, one-byte length, then the data; an empty array gives just the two header bytes,
     * as for a call token not yet received.
     */
    private fun ie(t: Int, d: ByteArray) = byteArrayOf(t.toByte(), d.size.toByte()) + d
    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    private fun u32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    /**
     * Twelve-byte full header: source call number with bit 0x8000 set, destination call number
     * with bit 15 cleared, 32-bit timestamp, oseq, iseq, frame type and a 7-bit subclass; scn 1
     * starts 0x80 0x01.
     */
    private fun hdr(ftype: Int, sub: Int) =
        u16(scn or 0x8000) + u16(dcn and 0x7FFF) + u32(ts()) +
            byteArrayOf(oseq.toByte(), iseq.toByte(), ftype.toByte(), (sub and 0x7F).toByte())
    /**
     * Only full frames advance oseq; header and increment share the lock, so the loop and the DTMF
     * thread never send the same number. 255 wraps to 0.
     */
    private fun full(ftype: Int, sub: Int, body: ByteArray = ByteArray(0)): ByteArray =
        synchronized(lock) { val h = hdr(ftype, sub); oseq = (oseq + 1) and 0xFF; h + body }
    /**
     * Four-byte mini header: call number with the top bit clear and the low 16 bits of the
     * timestamp, then the raw payload; oseq is not touched.
     */
    private fun mini(data: ByteArray) =
        u16(scn and 0x7FFF) + u16((ts() and 0xFFFF).toInt()) + data
    /**
     * Calls hdr directly, so the ACK carries the current oseq without advancing it.
     */
    private fun ack() = synchronized(lock) { send(hdr(FT_IAX, SC_ACK)) }
    /**
     * Moves oseq up to the peer's iseq under the lock, never back: a frame the peer sent before
     * our last ones reached it carries an older number, and rewinding would reuse numbers.
     */
    private fun catchUp(n: Int) = synchronized(lock) { if (((n - oseq) and 0xFF) < 128) oseq = n }

    /**
     * WT mode calls extension s and presents the node as the calling number; other modes call the
     * node number in the given context under the callsign. Both end with a call-token IE that
     * stays empty until a token arrives.
     */
    private fun buildNew(withToken: Boolean): ByteArray {
        val tok = if (withToken && calltoken.isNotEmpty()) calltoken else ByteArray(0)
        var b = ie(IE_VERSION, u16(2))
        if (wt) {
            b += ie(IE_CALLED_NUM, "s".toByteArray())
            b += ie(IE_CALLING_NUM, node.toByteArray())
            b += ie(IE_CALLING_NAME, (if (callingName.isEmpty()) callsign else callingName).toByteArray())
            b += ie(IE_USERNAME, username.toByteArray())
            b += ie(IE_FORMAT, u32(CODEC_ULAW.toLong()))
            b += ie(IE_CALLTOKEN, tok)
        } else {
            b += ie(IE_CAPABILITY, u32(CODEC_ULAW.toLong()))
            b += ie(IE_FORMAT, u32(CODEC_ULAW.toLong()))
            b += ie(IE_CALLED_NUM, node.toByteArray())
            b += ie(IE_CALLING_NUM, callsign.toByteArray())
            b += ie(IE_CALLING_NAME, callsign.toByteArray())
            b += ie(IE_USERNAME, username.toByteArray())
            b += ie(IE_CALLED_CTX, context.toByteArray())
            b += ie(IE_CALLTOKEN, tok)
        }
        return full(FT_IAX, SC_NEW, b)
    }

    // ── IE parsing: type byte, length byte, data ─────────────────────────────
    private fun parseIes(d: ByteArray, off: Int): Map<Int, ByteArray> {
        // Walks type/length pairs from off; a length running past the end is cut at the array end,
        // and a repeated type keeps the last value. Bytes 0F 03 61 62 63 give {15: "abc"}.
        val m = HashMap<Int, ByteArray>(); var i = off
        while (i + 1 < d.size) { val t = d[i].toInt() and 0xFF; val l = d[i + 1].toInt() and 0xFF
            m[t] = d.copyOfRange(i + 2, min(d.size, i + 2 + l)); i += 2 + l }
        return m
    }

    // ── socket loop: handshake → authreq/answer → voice RX; bounded connect timeout ──
    private fun run(host: String, port: Int) {
        // Per-call state is reset here, on the socket thread, before anything is sent.
        scn = 1; dcn = 0; oseq = 0; iseq = 0; tsStart = 0L; callUp = false; calltoken = ByteArray(0)
        lhActive.clear(); lhSeen.clear()
        val s = try {
            // The 50 ms receive timeout makes recv return null often, so timers and live() run
            // about every 50 ms even without traffic; connect() also limits incoming datagrams to
            // this host and port.
            DatagramSocket().also { it.soTimeout = 50; it.connect(InetAddress.getByName(host), port); sock = it }
        } catch (e: Exception) { fail("AllStar: $e"); return }
        emit(JSONObject().put("type", "status").put("msg", "Connecting to AllStar…"))
        send(buildNew(false))               // first NEW goes out without a call token
        var state = "NEW_SENT"             // NEW_SENT → AUTH_SENT → ACCEPTED
        // Checked only in NEW_SENT, so once a challenge or accept arrives, this loop applies no
        // further timeout.
        var deadline = System.currentTimeMillis() + 6000       // connect timeout
        var pingT = System.currentTimeMillis()
        var silT = pingT
        // μ-law silence (0xFF), sent as filler while a WT call is up
        val pingInt = if (wt) 20_000L else 4000L; val silence = ByteArray(160) { 0xFF.toByte() }
        try {
            while (live()) {
                if (state == "NEW_SENT" && System.currentTimeMillis() > deadline) {
                    fail(if (wt) "Node $node did not respond. Web Transceiver access may be disabled on this node — try one that allows public access."
                         else "Node $node did not respond. Check the username, password and context for this node.")
                    return
                }
                val pkt = recv(s)
                // keepalives once the call is up
                if (callUp) { val now = System.currentTimeMillis()
                    if (now - pingT > pingInt) { send(full(FT_IAX, SC_PING)); pingT = now }
                    if (wt && !txActive && !dtmfBusy && now - silT > 20) { send(full(FT_VOICE, CODEC_ULAW, silence)); silT = now } // no filler while TX or DTMF runs
                    lhSweep(now) }
                if (pkt == null) continue
                // A packet with the top bit set is full; with it clear it is a mini frame, whatever
                // its audio bytes hold.
                val isFull = pkt[0].toInt() and 0x80 != 0
                // Mini frames carry audio after the 4-byte header and are dropped until the call
                // is up.
                if (!isFull) { if (callUp && pkt.size > 4) audio(pkt.copyOfRange(4, pkt.size)); continue }
                if (pkt.size < 12) continue
                // The peer's 15-bit source call number, which becomes our destination.
                val pScn = ((pkt[0].toInt() and 0x7F) shl 8) or (pkt[1].toInt() and 0xFF)
                val pOseq = pkt[8].toInt() and 0xFF; val pIseq = pkt[9].toInt() and 0xFF
                val ft = pkt[10].toInt() and 0xFF; val sc = pkt[11].toInt() and 0x7F
                if (pScn != 0 && dcn == 0) dcn = pScn
                when {
                    // Each handled full frame sets iseq one past the peer's oseq and moves our
                    // oseq up to the peer's iseq; peer oseq 7 and iseq 3 make us send iseq 8 and,
                    // unless our oseq is already past 3, oseq 3.
                    ft == FT_VOICE -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack()
                                        if (pkt.size > 12) audio(pkt.copyOfRange(12, pkt.size)) }
                    ft == FT_TEXT -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack()
                                       text(pkt, 12) }
                    ft == FT_IAX && sc == SC_CALLTOKEN -> {            // server demands a call token: ACK it and resend NEW with the token
                        calltoken = parseIes(pkt, 12)[IE_CALLTOKEN] ?: ByteArray(0)
                        // The ACK for the token frame goes out with dcn and both sequences set as
                        // if the call existed. full() then leaves oseq at 2, so all three are
                        // zeroed and the second NEW starts a fresh sequence.
                        dcn = pScn
                        oseq = 1; iseq = 1
                        send(full(FT_IAX, SC_ACK))
                        dcn = 0; oseq = 0; iseq = 0
                        // Resending NEW also restarts the 6 s connect deadline.
                        send(buildNew(true)); state = "NEW_SENT"; deadline = System.currentTimeMillis() + 6000
                    }
                    ft == FT_IAX && sc == SC_AUTHREQ -> {
                        iseq = (pOseq + 1) and 0xFF; catchUp(pIseq)
                        // The challenge is read as ISO-8859-1, and the reply is the lowercase hex
                        // MD5 of challenge plus password, always 32 characters.
                        val ch = String(parseIes(pkt, 12)[IE_CHALLENGE] ?: ByteArray(0), Charsets.ISO_8859_1)
                        val md5 = MessageDigest.getInstance("MD5")
                            .digest((ch + password).toByteArray()).joinToString("") { "%02x".format(it) }
                        send(full(FT_IAX, SC_AUTHREP, ie(IE_MD5RESULT, md5.toByteArray()))); state = "AUTH_SENT"
                    }
                    ft == FT_IAX && sc == SC_REJECT -> {
                        val ies = parseIes(pkt, 12)
                        // Takes IE 22, falls back to IE 25, and uses "Auth failed" when neither
                        // has text.
                        val cause = String(ies[22] ?: ies[25] ?: ByteArray(0), Charsets.ISO_8859_1)
                            .ifEmpty { "Auth failed" }
                        ack()
                        val c = cause.lowercase()
                        // Order matters: IAXD mode gets the user-credential message for any auth
                        // or password cause, so a WT-mode "No authority" cause reaches the
                        // public-access message instead.
                        fail(when {
                            mode == "IAXD" && (c.contains("no authority") || c.contains("auth") || c.contains("password")) ->
                                "Your node rejected IAX user \"$username\" ($cause). Check the username, secret and context ($context)."
                            c.contains("no authority") -> "Node $node does not accept public connections — try a different AllStar node."
                            c.contains("auth failed") || c.contains("wrong") || c.contains("invalid") || c.contains("password") ->
                                "Node $node rejected the Web Transceiver login — try again, or pick a different node."
                            c.contains("busy") || c.contains("in use") -> "Node $node is busy or already in a call. Try again later."
                            else -> "AllStar node $node rejected the connection: $cause" })
                        // Returning runs the finally block, which emits rx_stop for any nodes
                        // still keyed.
                        return
                    }
                    ft == FT_IAX && sc == SC_ACCEPT -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack()
                        state = "ACCEPTED" }
                    // In WT mode a control frame with subclass 3 also brings the call up; a later
                    // ANSWER then only gets an ACK.
                    ft == FT_CTRL && sc == 3 && wt && !callUp -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack(); up() }
                    ft == FT_CTRL && sc == CTRL_ANSWER -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack()
                        if (!callUp) up() }
                    // Ends the loop without fail(), so no error event is sent; the finally block
                    // still clears call state.
                    ft == FT_IAX && sc == SC_HANGUP -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack(); lastErr = "remote hangup"
                        return }
                    // ACKs leave oseq alone and get no reply; PING is answered with PONG and LAGRQ
                    // with LAGRP instead of an ACK, and anything else gets an ACK.
                    ft == FT_IAX -> { iseq = (pOseq + 1) and 0xFF
                        if (sc != SC_ACK) { catchUp(pIseq) }
                        if (sc == SC_PING) { send(full(FT_IAX, SC_PONG)) }
                        else if (sc == SC_LAGRQ) { send(full(FT_IAX, SC_LAGRP)) }
                        else if (sc != SC_ACK) { ack() } }
                    ft == FT_CTRL -> { iseq = (pOseq + 1) and 0xFF; catchUp(pIseq); ack() }
                }
            }
        } catch (e: Exception) {
            lastErr = e.toString(); Log.w(TAG, "loop: $e")
        } finally {
            // Only the thread still registered as current cleans up, so a replaced loop cannot
            // reset a newer call; it also hangs up and closes the socket (disconnect() already
            // did for a replaced loop).
            if (Thread.currentThread() == thread) { endAll(); connected = false; callUp = false; txActive = false; hangup() }
        }
    }

    // callUp / fail / hangup — called only from the socket thread
    private fun up() { callUp = true; connected = true; lastErr = ""
        emit(JSONObject().put("type", "status").put("msg", ""))
        emit(JSONObject().put("type", "dmr_direct").put("state", "connected").put("net", "asl")) }
    /**
     * Clearing enabled ends the loop at its next check; hangup() then sends HANGUP and closes the
     * socket.
     */
    private fun fail(msg: String) { lastErr = msg; connected = false; enabled = false
        emit(JSONObject().put("type", "error").put("msg", msg)); hangup() }
    /**
     * HANGUP is sent only while the socket is open; sock is nulled afterwards, so a second call
     * returns at once.
     */
    private fun hangup() { val s = sock ?: return; try { if (!s.isClosed) send(full(FT_IAX, SC_HANGUP)) } catch (_: Exception) {}
        try { s.close() } catch (_: Exception) {}; sock = null }

    // RX audio: μ-law payload handed to the WebView as base64
    private fun audio(u: ByteArray) {
        // Uses the ambe event shape with codec set to ulaw; frame_size is the payload length, for
        // example 160.
        emit(JSONObject().put("type", "ambe").put("codec", "ulaw").put("frame_size", u.size)
            .put("count", 1).put("frames", Base64.encodeToString(u, Base64.NO_WRAP)))
    }

    // ── text frames: key handshakes, remote disconnect, K reports ────────────
    private fun sendText(t: String) { try { send(full(FT_TEXT, 0, t.toByteArray(Charsets.US_ASCII))) } catch (_: Exception) {} }
    /**
     * Decoded as ASCII from off and trimmed of NULs and whitespace, so padded frames still match
     * exactly.
     */
    private fun text(p: ByteArray, off: Int) {
        val t = String(p, off, p.size - off, Charsets.US_ASCII).trim('\u0000', '\r', '\n', '\t', ' ')
        if (t.isEmpty()) return
        when {
            // The key handshake strings are echoed back, and !IAXKEY! gets a fixed reply.
            t == "!NEWKEY!" -> sendText("!NEWKEY!")
            t == "!NEWKEY1!" -> sendText("!NEWKEY1!")
            t == "!IAXKEY!" -> sendText("!IAXKEY! 1 1 0 0")
            // Only enabled is cleared; the loop then exits at its next live() check.
            t.startsWith("!!DISCONNECT!!") -> { lastErr = "remote disconnect"; enabled = false }
            t.startsWith("K ") -> kReport(t)   // keyed-node report
        }
    }

    // K report: field 2 is a node number, field 4 a time in ms; under 3 s counts as keyed
    private fun kReport(t: String) {
        // "K a 12345 b 800" splits into p[2] = "12345" and p[4] = 800; 800 is under 3000, so the
        // node is marked seen and, if new, gets an rx_start.
        val p = t.split("\\s+".toRegex())
        if (p.size < 5) return
        val rn = p[2].trim(); if (rn.isEmpty() || !rn.all { it.isDigit() }) return
        val ms = p[4].toLongOrNull() ?: return; val now = System.currentTimeMillis()
        if (ms < 3000) {
            lhSeen[rn] = now
            // rx_start fires only the first time a node is keyed; repeats only refresh lhSeen.
            if (!lhActive.containsKey(rn)) {
                lhActive[rn] = now
                emit(JSONObject().put("type", "rx_start").put("src_id", rn)
                    .put("callsign", rn).put("tg", node)
                    .put("tg_name", "AllStar $node").put("call_type", "group")
                    .put("protocol", "ALLSTAR").put("asl_node", rn)
                    .put("ts", now / 1000)) }
        }
        // The sweep runs for every K report, including ones at 3000 ms or more.
        lhSweep(now)
    }
    // nodes not heard for more than 8 s get an rx_stop
    private fun lhSweep(now: Long) {
        // filter copies the keys before removal. Age uses last-heard time, else first-heard: a
        // node heard at 0 and swept at 8001 gets rx_stop.
        for (n in lhActive.keys.filter { now - (lhSeen[it] ?: lhActive[it]!!) > 8000 }) {
            lhActive.remove(n); emitStop(n) }
    }
    private fun emitStop(n: String) {
        emit(JSONObject().put("type", "rx_stop").put("src_id", n).put("tg", node).put("asl_node", n)
            .put("protocol", "ALLSTAR").put("ts", System.currentTimeMillis() / 1000)) }
    /**
     * Iterates a copy, so every keyed node gets rx_stop before the map is cleared.
     */
    private fun endAll() { for (n in lhActive.keys.toList()) emitStop(n); lhActive.clear() }

    // ── TX and DTMF from JS ──────────────────────────────────────────────────
    @JavascriptInterface fun txStart() { if (callUp) txActive = true }
    @JavascriptInterface
    fun txAmbe(frameB64: String) {
        // Audio is dropped unless TX was started and the call is still up.
        if (!txActive || !callUp) return
        val b = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (e: Exception) { return }
        if (b.size < 20) return               // drop frames shorter than 20 bytes
        // Sent as a single mini frame with the payload as given: no re-encoding or splitting.
        send(mini(b))
    }
    @JavascriptInterface
    fun txEnd() { txActive = false }
    // DTMF: a BEGIN/END full-frame pair per digit, on its own thread
    @JavascriptInterface
    fun sendDtmf(digitsIn: String): Boolean {
        // Keeps only DTMF symbols, at most 24; "12a#" becomes "12#" because lowercase letters are
        // dropped.
        val digits = digitsIn.filter { it in "0123456789*#ABCD" }.take(24)
        if (digits.isEmpty() || !callUp || sock == null || txActive || dtmfBusy) return false
        dtmfBusy = true
        // Digits run on their own thread, so the JS call returns at once.
        Thread({
            // keep the voice stream alive with μ-law silence while the digits are sent
            val stop = AtomicBoolean(false)
            val sil = ByteArray(160) { 0xFF.toByte() }
            // The filler thread sends mini frames every 20 ms until stop is set; mini frames do
            // not touch oseq, so they do not clash with the digit frames.
            Thread({ while (!stop.get()) { try { send(mini(sil)); Thread.sleep(20) } catch (_: Exception) { break } } }).apply { isDaemon = true }.start()
            try {
                // A 200 ms lead-in of silence before the first digit.
                Thread.sleep(200)
                for (ch in digits) {
                    // The subclass is the character code, so '5' sends 53 and '#' sends 35.
                    send(full(FT_DTMF_BEGIN, ch.code))
                    Thread.sleep(120)
                    send(full(FT_DTMF_END, ch.code))
                    Thread.sleep(80)                       // 120 ms tone + 80 ms gap
                }
                // 250 ms of trailing silence, then finally stops the filler and frees dtmfBusy
                // even on error.
                Thread.sleep(250)
            } catch (e: Exception) { Log.w(TAG, "dtmf: $e")
            } finally { stop.set(true); dtmfBusy = false }
        }, "asl-dtmf").apply { isDaemon = true }.start()
        // True means the digits were scheduled, not that they were delivered.
        return true
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    private fun send(b: ByteArray) {
        // Packets are dropped silently when there is no socket or the send fails.
        val s = sock ?: return
        try { s.send(DatagramPacket(b, b.size)) } catch (_: Exception) {}
    }
    private fun recv(s: DatagramSocket): ByteArray? {
        // Returns only the received bytes of a 4096-byte buffer; a timeout or closed socket gives
        // null.
        return try { val b = ByteArray(4096); val p = DatagramPacket(b, b.size); s.receive(p); b.copyOfRange(0, p.length) }
        catch (_: Exception) { null }
    }
    private fun emit(o: JSONObject) {
        // Events without a net field are tagged asl.
        try { if (!o.has("net")) o.put("net", "asl") } catch (_: Exception) {}
        // The JSON is quoted as a JS string literal, so the handler receives a string, and nothing
        // runs if the handler is missing.
        val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(" + JSONObject.quote(o.toString()) + ")}catch(e){}"
        // evaluateJavascript runs on the UI thread through post, since emit is called from socket
        // and DTMF threads.
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
}
