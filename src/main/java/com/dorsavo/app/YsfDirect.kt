/*
 * Bridges a web page to a UDP voice reflector: the page calls connect, and a daemon thread
 * resolves the host, handshakes, then polls and decodes incoming packets into JSON events posted
 * back to the page as JavaScript calls. The send path runs on the page's calls: txStart, txAmbe
 * and txEnd buffer 7-byte voice frames and send them wrapped in header, voice and terminator
 * frames over the same socket. Two wire layouts are chosen by whether fcs is non-empty. The loop
 * thread, the page thread and the shared sock are tied together by checking thread identity, so a
 * replaced loop stops touching shared state.
 */
package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject

/**
 * When leg is positive it is added to every emitted event.
 */
class YsfDirect(private val webView: WebView, private val leg: Int = 0) {
  private val TAG = "YsfDirect"
  /**
   * These flags are volatile because the page's bridge thread and the loop thread both read and
   * write them.
   */
  @Volatile private var enabled = false
  @Volatile private var connected = false
  @Volatile private var lastErr = ""
  @Volatile private var sock: DatagramSocket? = null
  @Volatile private var thread: Thread? = null

  @JavascriptInterface fun isAvailable(): Boolean = true
  @JavascriptInterface fun isConnected(): Boolean = connected
  @JavascriptInterface
  fun status(): String =
    JSONObject().put("enabled", enabled).put("connected", connected).put("err", lastErr).put("mode", mode).put("", fcs).toString()
  @JavascriptInterface fun apiLevel(): Int = 30

  /**
   * Calling disconnect first means at most one live loop; a zero or negative port falls back to
   * 62500 with fcs set or 42000 without, and the label takes the first host segment, so
   * "abc.example.org" becomes "ABC".
   */
  @JavascriptInterface
  fun connect(host: String, port: Int, callsignIn: String, modeIn: String, fcsRoom: String, dmrIdIn: Int) {
    disconnect(); enabled = true
    callsign = callsignIn.uppercase().trim().ifEmpty { "" }
    cs10 = callsign.padEnd(10, '\u0000').substring(0, 10).toByteArray(Charsets.UTF_8)
    mode = if (modeIn.equals("", true)) "" else ""
    fcs = if (fcsRoom.uppercase().matches(Regex(""))) fcsRoom.uppercase() else ""
    dmrId = dmrIdIn
    label = if (fcs.isNotEmpty()) fcs else host.split(".")[0].uppercase()
    val p = if (port>0) port else (if (fcs.isNotEmpty()) 62500 else 42000)
    val t = Thread({ runLoop(host, p) }, "ysf-direct"); t.isDaemon = true; thread = t; t.start()
  }

  /**
   * Sends the close packet up to three times, 40 ms apart, stopping at the first send failure;
   * clearing thread makes live false for the old loop even if a later connect sets enabled again.
   */
  @JavascriptInterface fun disconnect() {
    val s = sock
    if (s != null && !s.isClosed) {
      val pkt = if (fcs.isNotEmpty()) "CLOSE      ".toByteArray() else ("".toByteArray()+cs10)
      for (attempt in 0 until 3) { try { snd(s, pkt); Thread.sleep(40) } catch (e: Exception) { break } }
    }
    enabled = false; thread?.interrupt(); thread = null; connected = false; txActive = false
  }

  /**
   * True only for the thread started by the latest connect while still enabled.
   */
  private val live: Boolean get() = enabled && Thread.currentThread() === thread

  /**
   * Reconnects every 5 s after a failed handshake or a dropped session; the 300 ms socket timeout
   * lets the loops wake to check live and timers.
   */
  private fun runLoop(host: String, port: Int) {
    while (live) {
      var s: DatagramSocket? = null
      try {
        val addr = InetAddress.getByName(host)
        s = DatagramSocket(); s.soTimeout = 300; s.connect(addr, port); sock = s
        if (!handshake(s)) { sleep(5000); continue }
        if (!live) break   // disconnected while the handshake waited
        connected = true; lastErr = ""
        emit(JSONObject().put("type","dmr_direct").put("state","connected").put("net",""))
        receiveLoop(s)
      } catch (e: Exception) { lastErr = e.toString(); Log.w(TAG, "loop: $e") }
      finally {
        // Only the current thread resets shared state, so a stale loop cannot wipe a newer
        // connection's state; the socket is closed either way.
        if (Thread.currentThread() === thread) { endCall(); connected = false; txActive = false; sock = null }
        try { s?.close() } catch (_: Exception) {}
      }
      if (live) sleep(5000)
    }
  }

  /**
   * With fcs set this is "PING", the first six callsign characters NUL-padded, the fcs bytes and
   * seven zero bytes.
   */
  private fun pollPkt(): ByteArray =
    if (fcs.isNotEmpty()) {
      "PING".toByteArray() + callsign.take(6).padEnd(6,'\u0000').toByteArray() +
        fcs.toByteArray() + ByteArray(7)
    } else "".toByteArray() + cs10

  /**
   * With fcs set, a 100-byte NUL-padded ASCII record also carries dmrId modulo 10000000, keeping
   * it to at most seven digits; replies are then awaited for 6 s, and any 130-byte packet also
   * counts as success.
   */
  private fun handshake(s: DatagramSocket): Boolean {
    snd(s, pollPkt())
    if (fcs.isNotEmpty()) {
      val dg = String.format("",0,0,"","",dmrId % 10000000)
      snd(s, dg.padEnd(100,'\u0000').toByteArray(Charsets.US_ASCII))
    }
    val deadline = System.currentTimeMillis() + 6000
    while (System.currentTimeMillis() < deadline) {
      val r = recv(s) ?: continue
      if (fcs.isNotEmpty()) { if (startsWith(r, "ONLINE") || r.size==130) return true }
      else if (startsWith(r, "")) return true
    }
    lastErr = if (fcs.isNotEmpty()) "no FCS reply" else ""
    return false
  }

  /**
   * Polls every 5 s and returns after 30 s without a reply or on a failed send, which makes
   * runLoop reconnect.
   */
  private fun receiveLoop(s: DatagramSocket) {
    var lastPoll = System.currentTimeMillis(); var lastPong = lastPoll
    while (live) {
      val now = System.currentTimeMillis()
      if (now - lastPoll >= 5000) {
        lastPoll = now
        try { snd(s, pollPkt()) } catch (e: Exception) { return }
        if (now - lastPong > 30000) { lastErr = "keepalive timeout"; return }
      }
      // more than 800 ms without packets ends the current call
      if (lastSrc.isNotEmpty() && now - lastRxAt > 800) endCall()
      val pkt = recv(s) ?: continue
      if (startsWith(pkt, "")) { lastPong = now; continue }
      var fi: Int
      var gw = ""; var srcF = ""; var dl = ""; var po = 0
      if (fcs.isNotEmpty()) {
        // In this mode every received packet counts as proof of life.
        lastPong = now
        if (startsWith(pkt, "ONLINE") || pkt.size < 130) continue
        // A FICH value of 0 carries the header callsign, 1 carries voice and 2 clears the stored
        // callsign after this packet.
        fi = YsfFec.fichFI(pkt, po + 5)
        if (fi == 0) { val c = YsfFec.headerSrc(pkt, po); if (c.isNotEmpty()) fcsCs = c }
        srcF = if (fcsCs.isNotEmpty()) fcsCs else fcs
        if (fi == 2) fcsCs = ""
      } else {
        // Non-fcs packets carry three 10-byte name fields at offsets 4, 14 and 24, and their frame
        // starts at 35, so the FICH is read at 40.
        if (!startsWith(pkt, "") || pkt.size < 155) continue
        gw = clean(pkt, 4); srcF = clean(pkt, 14); dl = clean(pkt, 24)
        if (gw.isEmpty() && srcF.isEmpty()) continue
        po = 35
      }
      lastRxAt = now
      fi = YsfFec.fichFI(pkt, po + 5)
      if (fi == 0) { val h = YsfFec.headerSrc(pkt, po); if (real(h)) hdrCs = h }
      // Priority: a real source field, then the header callsign, then dl if real while gw is not,
      // else gw or the source; e.g. empty source, gw "GW1" and a real header "X" yield "X".
      val op = if (real(srcF)) srcF else if (real(hdrCs)) hdrCs else if (real(dl) && !real(gw)) dl else gw.ifEmpty { srcF }
      // A new speaker closes the previous call with rx_stop before its rx_start.
      if (op != lastSrc && op.isNotEmpty()) {
        endCall(); lastSrc = op
        val m = JSONObject().put("type","rx_start").put("src_id",op).put("callsign",op)
          .put("",0).put("tg_name",label).put("call_type","group")
          .put("",now/1000)
        if (gw.isNotEmpty() && gw!=op) m.put("gateway",gw)
        emit(m)
      }
      if (fi == 2) hdrCs = ""
      // Each voice packet yields five frames, either 9 bytes each (45 total) or 7 bytes each (35
      // total).
      if (fi == 1) {
        if (mode == "") {
          val fr = YsfFec.extractVW(pkt, po)
          val all = ByteArray(45); for (i in 0..4) System.arraycopy(fr[i], 0, all, i*9, 9)
          emit(JSONObject().put("type","ambe").put("codec","").put("frame_size",9).put("count",5).put("frames", Base64.encodeToString(all, Base64.NO_WRAP)))
        } else {
          val fr = YsfFec.extractDN(pkt, po)
          val all = ByteArray(35); for (i in 0..4) System.arraycopy(fr[i], 0, all, i*7, 7)
          emit(JSONObject().put("type","ambe").put("codec","2450").put("frame_size",7).put("count",5).put("frames", Base64.encodeToString(all, Base64.NO_WRAP)))
        }
      }
    }
  }

  /**
   * Clearing lastSrc makes the next packet, even from the same speaker, start a new call.
   */
  private fun endCall() {
    if (lastSrc.isEmpty()) return
    emit(JSONObject().put("type","rx_stop").put("src_id",lastSrc))
    lastSrc = ""
  }

  /**
   * Resetting txTotal to 0 makes the next flush send a header frame first.
   */
  @JavascriptInterface fun txStart() { if (!connected) return; synchronized(txBuf){txBuf.reset()}; txTotal = 0; txActive = true }
  /**
   * Only the first 7 bytes of each frame are kept; shorter or undecodable input is dropped
   * silently.
   */
  @JavascriptInterface fun txAmbe(frameB64: String) {
    if (!txActive) return
    val b = try { Base64.decode(frameB64, Base64.DEFAULT) } catch (e: Exception) { return }
    if (b.size < 7) return
    synchronized(txBuf) {
      txBuf.write(b,0,7)
    }
    flush(false)
  }
  @JavascriptInterface fun txEnd() { if (!txActive) return; flush(true); txActive = false }

  /**
   * Without a socket nothing is sent and the buffer is kept; a normal call sends at most one
   * 35-byte chunk, while the terminator drains everything, zero-padding the last chunk, e.g. 21
   * buffered bytes get 14 zero bytes, and then sends the terminator frame.
   */
  private fun flush(terminator: Boolean) {
    val s = sock ?: return
    try {
      if (txTotal == 0) { sendFrame(s, YsfFec.headTermPayload(false, cs10), counter(false)); txTotal = 1 }
      while (true) {
        val chunk = synchronized(txBuf) {
          val all = txBuf.toByteArray()
          if (all.size >= 35 || (terminator && all.isNotEmpty())) {
            val c = ByteArray(35); System.arraycopy(all, 0, c, 0, minOf(35, all.size))
            txBuf.reset(); if (all.size > 35) txBuf.write(all, 35, all.size-35); c
          } else ByteArray(0)
        }
        if (chunk.isEmpty()) break
        // The first voice frame has txTotal 1 and so fn 0; the ninth wraps back to 0.
        val fn = (txTotal-1) % 8
        sendFrame(s, YsfFec.voicePayload(fn, cs10, chunk), counter(false)); txTotal++
        if (!terminator) break
      }
      if (terminator) sendFrame(s, YsfFec.headTermPayload(true, cs10), counter(true))
    } catch (e: Exception) { Log.w(TAG, "$e") }
  }

  /**
   * Puts the low 7 bits of txTotal above an end flag: txTotal 5 with eot gives 11, and 130 wraps
   * to 2, giving 4.
   */
  private fun counter(eot: Boolean) = (((txTotal and 0x7F) shl 1) or (if (eot) 1 else 0)).toByte()

  /**
   * With fcs set the counter is unused; the 130-byte frame keeps spaces at bytes 120 and 129, and
   * fcs must be at least 8 bytes for the copy.
   */
  private fun sendFrame(s: DatagramSocket, payload: ByteArray, ctr: Byte) {
    if (fcs.isNotEmpty()) {
      val b = ByteArray(130) { ' '.code.toByte() }
      System.arraycopy(payload, 0, b, 0, 120)
      System.arraycopy(fcs.toByteArray(), 0, b, 121, 8)
      snd(s, b)
    } else {
      snd(s, "".toByteArray()+cs10+cs10+"ALL       ".toByteArray()+byteArrayOf(ctr)+payload)
    }
  }

  private var dmrId = 0; private var mode = ""; private var fcs = ""
  private var callsign = ""; private var cs10 = "".toByteArray(Charsets.UTF_8); private var label = ""
  /**
   * Per-call tracking used by the receive loop and by endCall from its finally block.
   */
  private var fcsCs = ""; private var lastSrc = ""; private var lastRxAt = 0L
  private var hdrCs = ""
  private val REAL = Regex("")
  private fun real(cs: String): Boolean = cs.isNotEmpty() && cs.matches(REAL)
  /**
   * Reads a 10-byte ASCII field at off, so callers must have at least off + 10 bytes.
   */
  private fun clean(p: ByteArray, off: Int): String =
    String(p, off, 10, Charsets.US_ASCII).trim().split(*charArrayOf())[0].split(*charArrayOf())[0].split(*charArrayOf())[0].uppercase()
  private fun startsWith(a: ByteArray, t: String): Boolean {
    if (a.size < t.length) return false; for (i in t.indices) if (a[i] != t[i].code.toByte()) return false; return true
  }
  private val txBuf = ByteArrayOutputStream()
  @Volatile private var txActive = false
  private var txTotal = 0
  /**
   * Returns null on a timeout or any error, which the loops treat as "nothing yet".
   */
  private fun recv(s: DatagramSocket): ByteArray? = try {
    val b = ByteArray(4096); val p = DatagramPacket(b, b.size); s.receive(p); b.copyOfRange(0, p.length)
  } catch (e: Exception) { null }
  private fun snd(s: DatagramSocket, b: ByteArray) { s.send(DatagramPacket(b, b.size)) }
  /**
   * Swallowing the interrupt lets disconnect cut a 5 s wait short; the next live check then ends
   * the loop.
   */
  private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) {} }
  /**
   * evaluateJavascript is posted to the UI thread, the JSON is quoted as a JavaScript string
   * literal, and the page handler is called only if it exists.
   */
  private fun emit(o: JSONObject) {
    try { if (!o.has("net")) o.put("net",""); if (leg>0 && !o.has("")) o.put("",leg) } catch (e: Exception) {}
    val js = "try{window.__dqDmrDirect&&window.__dqDmrDirect(${JSONObject.quote(o.toString())})}catch(e){}"
    webView.post { try { webView.evaluateJavascript(js, null) } catch (e: Exception) {} }
  }
}
