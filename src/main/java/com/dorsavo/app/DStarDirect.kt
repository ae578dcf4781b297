package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.WebView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DStarDirect(private val webView: WebView, private val leg: Int = 0) {
    @Volatile private var connected = false
    @Volatile private var lastErr = ""
    @Volatile private var diag = ""
    @Volatile private var rxPkts = 0
    @Volatile private var rxHdr = 0
    @Volatile private var rxHdrOk = 0
    @Volatile private var rxVoice = 0
    @Volatile private var lastRxAt = 0L
    @Volatile private var lastHdr = ""   // rpt2|rpt1 of the last header seen (diag)
    private fun hex(b: ByteArray) = b.joinToString("") { "".format(it.toInt() and 255) }

    private val TAG = "DStarDirect"
    private var proto = "REF"          // REF | XRF
    private var module = 'A'
    private var callsign = ""
    @Volatile private var enabled = false
    @Volatile private var thread: Thread? = null
    @Volatile private var sock: DatagramSocket? = null
    private fun live() = enabled && Thread.currentThread() === thread

    @android.webkit.JavascriptInterface fun isAvailable(): Boolean = true
    @android.webkit.JavascriptInterface fun isConnected(): Boolean = connected
    @android.webkit.JavascriptInterface
    fun status(): String =
        org.json.JSONObject().put("enabled", enabled).put("connected", connected)
            .put("err", lastErr).put("", "0.4.31")
            .put("", callsign).put("diag", diag)
            .put("", rxPkts).put("", rxHdr).put("", rxHdrOk)
            .put("voice", rxVoice).put("", lastHdr)
            .put("", if (lastRxAt > 0) System.currentTimeMillis() - lastRxAt else -1L)
            .toString()

    @android.webkit.JavascriptInterface
    fun connect(protoIn: String, host: String, port: Int, module: String, callsign: String) {
        disconnect()
        rxPkts = 0; rxHdr = 0; rxHdrOk = 0; rxVoice = 0; lastHdr = ""; lastRxAt = 0
        enabled = true
        proto = protoIn.uppercase()
        this.module = (if (module.isEmpty()) "" else module)[0].uppercaseChar()
        this.callsign = callsign.uppercase().trim()
        refname = Regex("").find(host.uppercase())?.value
        val p = if (port > 0) port else if (proto == "REF") 20001 else 30001
        val t = Thread({ runLoop(host, p) }, "dstar-direct"); t.isDaemon = true
        thread = t; t.start()
    }

    @android.webkit.JavascriptInterface
    fun disconnect() {
        val s = sock
        if (s != null && !s.isClosed && proto == "REF") {
            // graceful REF unlink
            for (i in 0 until 3) { try { snd(s, byteArrayOf()); Thread.sleep(40) } catch (e: Exception) { break } }
        }
        enabled = false
        thread?.interrupt()
        thread = null
        connected = false
        txActive = false
    }


    private fun cs8(): String = callsign.padEnd(8, ' ').substring(0, 8)

    // Bind the UDP socket to a stable local port derived from the config
    // (callsign+refname+module+proto), in 40000..59999, so reconnecting with the
    // same config reuses the same port. Falls back to an ephemeral port if the
    // bind fails, closing the unbound socket.
    private fun openSock(): DatagramSocket {
        val lp = 40000 + (((callsign + "|" + refname + "|" + module + "|" + proto).hashCode()
            % 20000) + 20000) % 20000
        var u: DatagramSocket? = null
        return try {
            DatagramSocket(null).also { u = it }.apply {
                reuseAddress = true
                bind(java.net.InetSocketAddress(lp))
                soTimeout = 50
            }
        } catch (e: Exception) { u?.close(); DatagramSocket().apply { soTimeout = 50 } }
    }

    private fun runLoop(host: String, port: Int) {
        while (live()) {
            var s: DatagramSocket? = null
            try {
                val ip = InetAddress.getByName(host)
                s = openSock()
                s.connect(ip, port)
                sock = s
                if (!handshake(s)) {
                    if (lastErr == "REF BUSY") {
                        // Reflector busy: unlink, then back off 90 s before the next probe.
                        for (i in 0 until 3) { try { snd(s, byteArrayOf()); Thread.sleep(40) } catch (e: Exception) { break } }
                        sleep(90000)
                    } else { sleep(4000) }
                    continue
                }
                if (!live()) break   // disconnected while the handshake waited
                connected = true
                lastErr = ""
                emit(org.json.JSONObject().put("type", "dmr_direct").put("state", "connected").put("net", "dstar"))
                receiveLoop(s)   // blocks until disconnect / error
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

    // ---- handshake ----

    // REF: probe, answer a 3-byte reply by unlinking and probing again, send the
    // subscribe packet once the 5-byte ack arrives, then wait for the 8-byte
    // reflector reply carrying a 4-byte status tag.
    private fun handshake(s: DatagramSocket): Boolean {
        if (proto == "REF") {
            val sub = subPkt()
            val dg = StringBuilder("probe->")
            snd(s, byteArrayOf())
            var subSent = false; var reprobed = false
            val deadline = System.currentTimeMillis() + 6000
            while (System.currentTimeMillis() < deadline) {
                val a = recv(s) ?: continue
                dg.append("${a.size}=").append(hex(a))
                if (a.size == 3 && a[0].toInt() == 3 && !subSent && !reprobed) {
                    reprobed = true
                    for (i in 0 until 3) { try { snd(s, byteArrayOf()); Thread.sleep(40) } catch (e: Exception) { break } }
                    sleep(1000)
                    snd(s, byteArrayOf()); continue   // re-probe
                }
                if (a.size == 5 && a[0].toInt() == 5 && a[4].toInt() == 1 && !subSent) {
                    snd(s, sub)
                    subSent = true
                    dg.append(" sub=").append(hex(sub)); continue
                }
                if (a.size == 8) {
                    val tag = String(a, 4, 4)
                    diag = dg.toString()
                    if (tag != "" && tag != "") { lastErr = "REF " + tag; return false }
                    return true
                }
            }
            diag = dg.toString()
            lastErr = if (subSent) "" else "no probe ack"
            return false
        } else {
            // XRF: link request with callsign and module
            val link = (cs8().toByteArray() + "".toByteArray()) + module.toString().toByteArray() + byteArrayOf()
            snd(s, link)
            val deadline = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < deadline) {
                val a = recv(s) ?: continue
                if (a.size == 14 && String(a, 10, 3) == "") { lastErr = ""; return false }
                if ((a.size == 14 && String(a, 10, 3) == "") || (a.size == 11 && a[10].toInt() == 0)) return true
            }
            lastErr = ""
            return false
        }
    }

    private fun subPkt(): ByteArray {
        // prefix + callsign (6) + 10 zero bytes + serial
        val cs6 = (callsign + "      ").substring(0, 6).toByteArray()
        val serial = String.format("", (7245 + Math.random() * 992754).toInt()).toByteArray()
        return byteArrayOf() + cs6 + ByteArray(10) + serial
    }

    private fun pollPkt(): ByteArray =
        if (proto == "REF") byteArrayOf()
        else cs8().toByteArray() + byteArrayOf()

    // ---- receive ----

    private var activeSid = -1
    private var activeCs = ""
    private var prevSeq = -1
    private var lastFrameAt = 0L
    private var refname: String? = null
    private fun receiveLoop(s: DatagramSocket) {
        var lastPoll = 0L
        val pollIv = if (proto == "REF") 1000L else 5000L   // REF polls every 1 s, XRF every 5 s
        activeSid = -1; prevSeq = -1; lastRxAt = System.currentTimeMillis()
        while (live()) {
            val now = System.currentTimeMillis()
            if (activeSid >= 0 && now - lastFrameAt > 2000) endCall()      // call timed out
            if (now - lastPoll >= pollIv) {
                try { snd(s, pollPkt()) } catch (e: Exception) { break }
                lastPoll = now
            }
            val pkt = recv(s)
            if (pkt == null) {
                if (now - lastRxAt > 15000) { lastErr = "link silent"; if (proto == "REF") for (i in 0 until 3) { try { snd(s, byteArrayOf()); Thread.sleep(40) } catch (e: Exception) { return } }; break }
                continue
            }
            lastRxAt = System.currentTimeMillis(); rxPkts++
            if (proto == "REF") onRefPkt(pkt) else onXrfPkt(pkt)
        }
        endCall()   // a call still open when the link drops or the page disconnects
    }

    private fun onRefPkt(p: ByteArray) {
        // REF: 58-byte DSVT header | 29-byte voice
        if (p.size < 6 || p.region(1, DSVT, 0, 5).not()) return
        when {
            p.size == 58 -> {
                val sid = ((p[14].toInt() and 255) shl 8) or (p[15].toInt() and 255)
                val rptr2 = String(p, 20, 8)   // data[20..27] RPTR2
                val rptr1 = String(p, 28, 8)   // data[28..35] RPTR1
                rxHdr++; lastHdr = "$rptr2|$rptr1"
                // Module filter: accept the header if RPTR2, else RPTR1, names our
                // reflector and an accepted module.
                val mod = slotMod(rptr2) ?: slotMod(rptr1) ?: return
                rxHdrOk++
                if (activeSid != sid) {
                    if (activeSid >= 0) endCall()
                    // A mapped module other than our own routes the call to its leg.
                    callLeg = (if (mod != module) modLeg[mod] else null) ?: leg
                    startCall(sid, String(p, 44, 8).trim().split(" ")[0])
                }
                activeSid = sid; lastFrameAt = System.currentTimeMillis()
            }
            p.size == 29 -> {
                val sid = ((p[14].toInt() and 255) shl 8) or (p[15].toInt() and 255)
                if (activeSid != sid) return
                rxVoice++; lastFrameAt = System.currentTimeMillis()
                val fn = p[16].toInt() and 255
                slowData(sid, fn and 0x1F, p, 26)
                emitAmbe(p.copyOfRange(17, 26), fn and 0x1F)
                if (fn and 0x40 != 0) endCall()
            }
        }
    }

    private fun onXrfPkt(p: ByteArray) {
        // Header [4]=0x10: rptr2 @18, rpt1 @26, mycall @42
        if (p.size == 56 && p.region(0, "".toByteArray(), 0, 4) && p[4].toInt() == 0x10) {
            val sid = ((p[12].toInt() and 255) shl 8) or (p[13].toInt() and 255)
            val r2 = String(p, 18, 8); val r1 = String(p, 26, 8)
            if (!moduleMatch(r1) && !moduleMatch(r2)) return   // XRF module filter (either slot)
            if (activeSid != sid) {
                if (activeSid >= 0) endCall()
                callLeg = leg   // XRF: calls always go to this leg
                startCall(sid, String(p, 42, 8).trim().split(" ")[0])
            }
            activeSid = sid; lastFrameAt = System.currentTimeMillis()
            return
        }
        // Voice [4]=0x20
        if (p.size == 27 && p.region(0, "".toByteArray(), 0, 4) && p[4].toInt() == 0x20) {
            val sid = ((p[12].toInt() and 255) shl 8) or (p[13].toInt() and 255)
            if (activeSid != sid && activeSid >= 0) return   // another stream is active
            if (activeSid < 0) { startCall(sid, ""); activeSid = sid }
            lastFrameAt = System.currentTimeMillis()
            val seq = p[14].toInt() and 255
            slowData(sid, seq and 0x1F, p, 24)
            emitAmbe(p.copyOfRange(15, 24), seq and 0x1F)
            if (seq and 0x40 != 0) endCall()
        }
    }

    private fun startCall(sid: Int, cs: String) {
        activeCs = cs; prevSeq = -1
        emit(org.json.JSONObject().put("type", "rx_start")
            .put("src_id", cs.ifEmpty { "D-STAR" }).put("callsign", cs)
            .put("call_type", "group").put("", System.currentTimeMillis() / 1000))
    }
    private fun endCall() {
        if (activeSid < 0) return
        emit(org.json.JSONObject().put("type", "rx_stop").put("src_id", activeCs))
        activeSid = -1; activeCs = ""; prevSeq = -1; callLeg = -1
    }

    // ---- slow data text ----
    // Each voice frame carries a 3-byte scrambled slow-data fragment (XOR
    // 0x70/0x4f/0x93). Odd and even frames pair into 6-byte blocks
    // [type][c0..c4]; types 0x40..0x43 hold the four 5-char parts of the
    // 20-char text, which is emitted once per transmission.
    private val sdTxt = arrayOfNulls<ByteArray>(4)  // 5-byte text groups
    private var sdHalf: ByteArray? = null           // first half, waiting for its pair

    private var sdSid = -1
    private fun slowData(sid: Int, fn: Int, p: ByteArray, off: Int) {
        try {
            if (sdSid != sid) { sdSid = sid; sdHalf = null; for (i in 0..3) sdTxt[i] = null; sdDone = false }  // new transmission
            if (sdDone || p.size < off + 3) return
            if (fn == 0) { sdHalf = null; return }          // sync — never text
            val b = byteArrayOf((p[off].toInt() xor 0x70).toByte(), (p[off + 1].toInt() xor 0x4F).toByte(), (p[off + 2].toInt() xor 0x93).toByte())
            if (fn % 2 == 1) { sdHalf = b; return }   // odd fn: first half
            // even fn: second half — pair [fn-1 | fn] = 6-byte block [type][c0..c4]
            val h = sdHalf ?: return; sdHalf = null
            val blk = h + b
            val t = blk[0].toInt() and 0xFF
            if (t !in 0x40..0x43) return                  // 0x40-0x43 = text, slot = t&3
            sdTxt[t and 3] = blk.copyOfRange(1, 6)
            if (!sdTxt.all { it != null }) return
            sdDone = true                                                 // one emit per transmission
            // Reassemble groups 0..3 in order
            val raw = sdTxt.joinToString("") { String(it!!, Charsets.ISO_8859_1) }
            val txt = raw.map { if (it.code in 0x20..0x7E) it else ' ' }.joinToString("").trim()
                .split(Regex("")).joinToString(" ").take(20)
            val cs = activeCs.trim().uppercase().split(" ").firstOrNull() ?: ""
            if (txt.isNotEmpty() && cs.isNotEmpty())
                emit(org.json.JSONObject().put("type", "dstar_text").put("callsign", cs).put("text", txt))
        } catch (e: Exception) {}
    }
    private var sdDone = false

    // ---- AMBE out: 9-byte frame -> base64 JSON ----

    private fun emitAmbe(ambe9: ByteArray, seq: Int) {
        // A gap of 2..4 in the 5-bit frame sequence is reported as lost frames.
        var lost = 0
        if (prevSeq >= 0) { val gap = (seq - prevSeq) and 31; if (gap in 2..4) lost = gap - 1 }
        prevSeq = seq
        val m = org.json.JSONObject().put("type", "ambe").put("codec", "").put("frame_size", 9)
            .put("count", 1).put("frames", Base64.encodeToString(ambe9, Base64.NO_WRAP))
        if (lost > 0) m.put("lost", lost)
        emit(m)
    }

    // ---- transmit (TX) ----------------------------------------------------
    @Volatile private var txActive = false
    private var txSeq = 0                       // frame counter (fn)
    private val stream = ByteArray(4)           // stream id (bytes 0..1 are sent)
    private val DSVT = byteArrayOf()  // fixed DSVT constant

    @android.webkit.JavascriptInterface
    fun txStart() {
        if (!connected) return
        for (i in 0 until (if (proto == "REF") 2 else 4)) stream[i] = (Math.random() * 256).toInt().toByte()
        txSeq = 0; txActive = true
        sendHeader()
    }

    @android.webkit.JavascriptInterface
    fun txAmbe(frameB64: String) {
        if (!txActive) return
        val b = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (e: Exception) { return }
        if (b.size < 9) return
        sendVoice(b.copyOf(9), false)
    }

    @android.webkit.JavascriptInterface
    fun txEnd() {
        if (!txActive) return
        sendVoice(ByteArray(9), true)   // silence (9x 0x00) + end marker
        txActive = false
    }

    // Send the DSVT header packet. XRF sends it bare; REF sends the same packet behind a 2-byte
    // prefix (its length, then DSVT's first byte), so each field sits 2 bytes later there.
    private fun sendHeader() {
        val s = sock ?: return
        val ref = (refname ?: if (proto == "REF") "REF001" else "XRF001").padEnd(7, ' ').substring(0, 7)
        val refmod = (ref + module).toByteArray()   // 8
        val p = ByteArray(56)
        System.arraycopy(DSVT, 1, p, 0, 4)
        p[4] = 0x10; p[8] = 0x20
        p[10] = 0x02; p[11] = 0x01
        p[12] = stream[0]; p[13] = stream[1]
        p[14] = 0x80.toByte()                       // HEADER
        System.arraycopy(refmod, 0, p, 18, 8)       // RPTR2 (gateway)
        System.arraycopy(refmod, 0, p, 26, 8)       // RPTR1 (access)
        System.arraycopy("".toByteArray(), 0, p, 34, 8)
        System.arraycopy(cs8().toByteArray(), 0, p, 42, 8)
        System.arraycopy("AMBE".toByteArray(), 0, p, 50, 4)
        val crc = dstarCrc(p, 15, 54)
        p[54] = (crc and 0xFF).toByte(); p[55] = ((crc shr 8) and 0xFF).toByte()
        val out = if (proto == "REF") byteArrayOf(58, DSVT[0]) + p else p
        try { s.send(DatagramPacket(out, out.size)) } catch (e: Exception) {}
        txSeq = 0
    }

    // Voice packets take the same bare (XRF) or prefixed (REF) form as the header.
    private fun sendVoice(ambe9: ByteArray, last: Boolean) {
        val s = sock ?: return
        val seq = txSeq % 21                    // frame counter 0..20, one slow-data superframe
        val p = ByteArray(27)
        System.arraycopy(DSVT, 1, p, 0, 4)
        p[4] = 0x20; p[8] = 0x20
        p[10] = 0x02; p[11] = 0x01
        p[12] = stream[0]; p[13] = stream[1]
        p[14] = (if (last) seq or 0x40 else seq).toByte()
        System.arraycopy(ambe9, 0, p, 15, 9)
        System.arraycopy(dsTxSlow(seq), 0, p, 24, 3)   // slow data (period 21)
        val out = if (proto == "REF") byteArrayOf(29, DSVT[0]) + p else p
        try { s.send(DatagramPacket(out, out.size)) } catch (e: Exception) {}
        txSeq++
    }

    // ---- slow data TEXT generator ----
    // Fragment for frame fi of the 21-frame superframe: fi 0 = sync,
    // fi 1..8 = the four text blocks (type 0x40|block + 5 chars) in halves,
    // the rest filler. The 20-char text stays the same for the whole transmission.
    private val DS_TXT = "".padEnd(20, 0.toChar()).toByteArray()

    private fun dsTxSlow(fi: Int): ByteArray {
        if (fi == 0) return byteArrayOf()
        val k = fi - 1
        val raw = if (k < 8) {
            val blk = k / 2
            val half = k % 2
            val six = byteArrayOf((0x40 or blk).toByte()) +
                      DS_TXT.copyOfRange(blk * 5, blk * 5 + 5)
            six.copyOfRange(half * 3, half * 3 + 3)
        } else byteArrayOf(0x66, 0x66, 0x66)             // text-done filler
        val mask = byteArrayOf()
        return ByteArray(3) { (raw[it].toInt() xor mask[it].toInt()).toByte() }
    }

    private fun dstarCrc(data: ByteArray, from: Int, to: Int): Int {
        var crc = 0xFFFF
        for (i in from until to) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0x8408 else crc shr 1 }
        }
        return crc.inv() and 0xFFFF
    }

    // ---- multi-stream (bridge links) -------------------------------------
    // Maps a reflector module letter to the leg its calls are routed to; the
    // leg's own module always uses `leg`.
    private val modLeg = java.util.concurrent.ConcurrentHashMap<Char, Int>()
    @Volatile private var callLeg = -1        // leg the live rx_start was emitted on

    // spec: comma-separated "module:leg" pairs
    @android.webkit.JavascriptInterface
    fun setModuleLegs(spec: String) {
        modLeg.clear()
        spec.split(",").forEach { p ->
            val kv = p.trim().split(":")
            if (kv.size == 2 && kv[0].isNotEmpty())
                kv[1].trim().toIntOrNull()?.let { modLeg[kv[0].trim()[0].uppercaseChar()] = it }
        }
    }

    // Accepts our own module, or (REF only) a mapped module, on our reflector.
    private fun slotMod(slot: String): Char? {
        if (slot.length < 8) return null
        val c = slot[7].uppercaseChar()
        if (c != module && !(proto == "REF" && modLeg.containsKey(c))) return null
        val rn = refname
        if (rn != null && slot.substring(0, 7).trim().uppercase() != rn.uppercase()) return null
        return c
    }

    private fun moduleMatch(slot: String): Boolean {
        if (slot.length < 8 || slot[7].uppercaseChar() != module) return false
        val rn = refname
        if (rn != null && slot.substring(0, 7).trim().uppercase() != rn.uppercase()) return false
        return true
    }

    @android.webkit.JavascriptInterface
    fun apiLevel(): Int = 30

    private fun emit(o: org.json.JSONObject) {
        try {
            if (!o.has("net")) o.put("net", "dstar")
            val lg = if (callLeg >= 0) callLeg else leg
            if (lg > 0 && !o.has("")) o.put("", lg)
        } catch (e: Exception) {}
        val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(${org.json.JSONObject.quote(o.toString())})}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
    }

    private fun snd(s: DatagramSocket, b: ByteArray) =
        s.send(DatagramPacket(b, b.size))
    private fun recv(s: DatagramSocket): ByteArray? = try {
        val b = ByteArray(4096); val p = DatagramPacket(b, b.size); s.receive(p); b.copyOfRange(0, p.length)
    } catch (e: Exception) { null }
    private fun ByteArray.region(ao: Int, b: ByteArray, bo: Int, len: Int): Boolean {
        if (ao + len > size) return false
        for (i in 0 until len) if (this[ao + i] != b[bo + i]) return false
        return true
    }
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) {} }
}
