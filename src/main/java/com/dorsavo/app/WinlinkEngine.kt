/*
 * Bridges a web page to Winlink mail. Messages are kept as one JSON file each (headers, body and
 * the wire bytes in base64) in winlink/outbox, winlink/inbox and winlink/sent under the app's
 * files. A session runs on one worker thread: over telnet it logs in to a CMS at the host and
 * port the page gives, over the radio it opens an AX.25 link as PacketEngine does; either way
 * B2fSession then offers the outbox and stores what arrives. Progress reaches the page as "wl*"
 * events.
 */
package com.dorsavo.app

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.dsp.AfskDemodulator
import com.dorsavo.app.dsp.AfskModulator
import com.dorsavo.app.dsp.Ax25Address
import com.dorsavo.app.dsp.Ax25Frame
import com.dorsavo.app.dsp.Ax25Link
import com.dorsavo.app.winlink.B2Conn
import com.dorsavo.app.winlink.B2fSession
import com.dorsavo.app.winlink.WlMessage
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Winlink mail for the page: compose into the outbox, list and read the boxes, and exchange
 * mail with a CMS over telnet or with a gateway over AX.25 packet.
 *
 * Events: wlState {state, via}, wlLog {line}, wlRx {mid, from, subject}, wlTx {mid},
 * wlProgress {mid, done, total}, wlDone {sent, received}, wlError {error}.
 */
class WinlinkEngine(private val context: Context, private val webView: WebView) {

    private fun notify(name: String, json: JSONObject) {
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(name) + "," + JSONObject.quote(json.toString()) + ")}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
    private fun error(e: String) = notify("wlError", JSONObject().put("error", e))

    // ---------------------------------------------------------------- mailboxes
    private fun box(name: String) = File(context.filesDir, "winlink/$name").apply { mkdirs() }

    private fun save(name: String, m: WlMessage) {
        val o = JSONObject().put("mid", m.mid).put("date", m.date).put("from", m.from)
            .put("to", JSONArray(m.to)).put("cc", JSONArray(m.cc)).put("subject", m.subject)
            .put("body", m.body).put("type", m.type)
            .put("raw", Base64.encodeToString(m.bytes(), Base64.NO_WRAP))
        File(box(name), "${m.mid}.json").writeText(o.toString())
    }

    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

    private fun load(f: File): WlMessage {
        val o = JSONObject(f.readText())
        return WlMessage(o.getString("mid"), o.optString("date"), o.optString("from"),
            strings(o.optJSONArray("to")), strings(o.optJSONArray("cc")), o.optString("subject"),
            o.optString("body"), o.optString("type", "Private"),
            raw = Base64.decode(o.getString("raw"), Base64.NO_WRAP))
    }

    private fun messages(name: String) = (box(name).listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".json") }.sortedBy { it.lastModified() }

    /**
     * Puts a new message in the outbox. [json] is {from, to: [..] or "a,b", cc, subject, body}.
     * Returns its MID, or "" (with a wlError event) when it could not be made.
     */
    @JavascriptInterface
    fun compose(json: String): String = try {
        val o = JSONObject(json)
        fun list(k: String) = o.optJSONArray(k)?.let { strings(it) }
            ?: o.optString(k).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val m = WlMessage.compose(o.getString("from"), list("to"), list("cc"),
            o.optString("subject"), o.optString("body"))
        save("outbox", m)
        m.mid
    } catch (e: Exception) { error("compose: ${e.message ?: e.javaClass.simpleName}"); "" }

    /** The box ("outbox", "inbox" or "sent") as a JSON array of {mid, date, from, to, subject}. */
    @JavascriptInterface
    fun list(name: String): String = JSONArray(messages(name).mapNotNull {
        try {
            val o = JSONObject(it.readText())
            JSONObject().put("mid", o.getString("mid")).put("date", o.optString("date"))
                .put("from", o.optString("from")).put("to", o.optJSONArray("to")).put("subject", o.optString("subject"))
        } catch (_: Exception) { null }
    }).toString()

    /** One message with its body (without the wire bytes), or "" when it isn't there. */
    @JavascriptInterface
    fun read(name: String, mid: String): String {
        val f = File(box(name), "$mid.json")
        if (!f.isFile) return ""
        return JSONObject(f.readText()).apply { remove("raw") }.toString()
    }

    @JavascriptInterface
    fun delete(name: String, mid: String): Boolean = File(box(name), "$mid.json").delete()

    // ---------------------------------------------------------------- sessions
    @Volatile private var busy = false
    @Volatile private var closer: (() -> Unit)? = null
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "winlink").apply { isDaemon = true } }

    @JavascriptInterface fun busy(): Boolean = busy

    /** Ends the running session at once (closes the socket or drops the link). */
    @JavascriptInterface fun abort() { closer?.invoke() }

    /** One B2F exchange over [conn]; sent messages move to the sent box, received ones to the inbox. */
    private fun exchange(conn: B2Conn, call: String, target: String, locator: String, password: String?, via: String) {
        notify("wlState", JSONObject().put("state", "session").put("via", via))
        val outbox = messages("outbox").mapNotNull { try { load(it) } catch (_: Exception) { null } }
        val s = B2fSession(conn, call, target, locator, password, outbox,
            alreadyHave = { mid -> File(box("inbox"), "$mid.json").isFile },
            onReceived = { m ->
                save("inbox", m)
                notify("wlRx", JSONObject().put("mid", m.mid).put("from", m.from).put("subject", m.subject))
            },
            onSent = { mid ->
                val f = File(box("outbox"), "$mid.json")
                f.renameTo(File(box("sent"), f.name))
                notify("wlTx", JSONObject().put("mid", mid))
            },
            log = { l -> notify("wlLog", JSONObject().put("line", l)) },
            progress = { mid, done, total -> notify("wlProgress", JSONObject().put("mid", mid).put("done", done).put("total", total)) },
        )
        try {
            s.run()
            notify("wlDone", JSONObject().put("sent", JSONArray(s.sent)).put("received", JSONArray(s.received)))
        } catch (e: Exception) {
            // Whatever moved before the failure stays moved; the page hears what stopped it.
            error(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun start(job: () -> Unit): Boolean {
        if (busy) { error("A session is already running"); return false }
        busy = true
        worker.execute { try { job() } finally { busy = false; closer = null } }
        return true
    }

    /**
     * Mail with a CMS over telnet. [opts] is {host, port, call, password, locator}. The CMS asks
     * for the callsign and the telnet password first; B2F follows.
     */
    @JavascriptInterface
    fun connectTelnet(opts: String): Boolean {
        val o = try { JSONObject(opts) } catch (_: Exception) { return false }
        val call = o.optString("call").trim().uppercase()
        val host = o.optString("host").trim()
        if (call.isEmpty()) { error("Set your callsign first"); return false }
        if (host.isEmpty()) { error("Enter the CMS host"); return false }
        val port = o.optInt("port", 8772)
        return start {
            val sock = Socket()
            closer = { try { sock.close() } catch (_: Exception) {} }
            try {
                notify("wlState", JSONObject().put("state", "connecting").put("via", "telnet"))
                sock.connect(InetSocketAddress(host, port), 20_000)
                sock.soTimeout = 120_000
                val ins = sock.getInputStream(); val outs = sock.getOutputStream()
                // Telnet login: answer the callsign and password prompts, each ending in ':'.
                fun prompt(word: String) {
                    val sb = StringBuilder()
                    while (true) {
                        val c = ins.read()
                        if (c < 0) throw java.io.IOException("connection closed at login")
                        sb.append(c.toChar())
                        if (c == ':'.code && sb.contains(word, ignoreCase = true)) return
                        if (c == '\n'.code || c == '\r'.code) sb.setLength(0)
                    }
                }
                notify("wlState", JSONObject().put("state", "login").put("via", "telnet"))
                prompt("Callsign"); outs.write("$call\r".toByteArray(Charsets.ISO_8859_1)); outs.flush()
                prompt("Password"); outs.write("CMSTELNET\r".toByteArray(Charsets.ISO_8859_1)); outs.flush()
                val conn = object : B2Conn {
                    override fun write(b: ByteArray) = outs.write(b)
                    override fun read(): Int = ins.read()
                    override fun flush() = outs.flush()
                }
                exchange(conn, call, "WL2K", o.optString("locator").trim(), o.optString("password").ifEmpty { null }, "telnet")
            } catch (e: Exception) {
                error(e.message ?: e.javaClass.simpleName)
            } finally {
                try { sock.close() } catch (_: Exception) {}
                notify("wlState", JSONObject().put("state", "idle").put("via", "telnet"))
            }
        }
    }

    // ---------------------------------------------------------------- radio (AX.25)
    @Volatile private var link: Ax25Link? = null
    private val modulator = AfskModulator(RadioAudio.SR)
    @Volatile private var txDelayMs = 400
    @Volatile private var lastFrame = ""
    @Volatile private var lastAt = 0L

    // Several demodulators can decode the same burst: a frame equal to the last one within
    // 1.5 s is dropped.
    private fun deliver(f: Ax25Frame) {
        val k = f.toTnc2(); val now = System.currentTimeMillis()
        if (k == lastFrame && now - lastAt < 1500) return
        lastFrame = k; lastAt = now
        link?.onFrame(f)
    }
    private val demodDirect = AfskDemodulator(RadioAudio.SR) { deliver(it) }
    private val demodEmphasis = AfskDemodulator(RadioAudio.SR) { deliver(it) }
    private val emphasis = PreEmphasis(0.95, 1.0)
    private val sink = Armor26AudioBridge.RxSink { pcm, n ->
        demodDirect.process(pcm, n)
        if (RadioAudio.current()?.needsPreEmphasis == true) demodEmphasis.process(emphasis.apply(pcm, n), n)
    }

    private fun transmitBurst(burst: List<Ax25Frame>): Boolean {
        val a = RadioAudio.current() ?: return false
        var pcm = ShortArray(0)
        for ((i, f) in burst.withIndex()) pcm += modulator.modulate(f, if (i == 0) txDelayMs else 40)
        return a.transmitPcm(pcm, 120L, 80L, 10_000L)
    }

    /**
     * Mail with a Winlink gateway (RMS) over the radio. [opts] is {my, to, path, password,
     * locator, txDelayMs}. B2F runs once the AX.25 link is up; the link is dropped after it.
     */
    @JavascriptInterface
    fun connectRadio(opts: String): Boolean {
        val o = try { JSONObject(opts) } catch (_: Exception) { return false }
        val my = try { Ax25Address.parse(o.getString("my")) } catch (_: Exception) { error("Set your callsign first"); return false }
        val to = try { Ax25Address.parse(o.getString("to")) } catch (_: Exception) { error("Enter the gateway to connect to"); return false }
        val path = o.optString("path").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { try { Ax25Address.parse(it) } catch (_: Exception) { null } }.take(8)
        if (o.has("txDelayMs")) txDelayMs = o.optInt("txDelayMs", 400).coerceIn(150, 1500)
        val audio = RadioAudio.current() ?: run { error("Turn on the radio first"); return false }
        return start {
            // Received bytes go to the session through a queue; -1 marks the end of the link.
            val rx = LinkedBlockingQueue<Int>()
            val up = java.util.concurrent.CountDownLatch(1)
            val l = Ax25Link(my, to, path, { transmitBurst(it) },
                { st, msg ->
                    notify("wlState", JSONObject().put("state", st.name.lowercase()).put("via", "radio").put("msg", msg))
                    if (st == Ax25Link.State.CONNECTED) up.countDown()
                    if (st == Ax25Link.State.DISCONNECTED) { rx.put(-1); up.countDown() }
                },
                { data -> for (b in data) rx.put(b.toInt() and 0xFF) })
            link = l
            closer = { l.disconnect() }
            audio.addRxSink(sink)
            try {
                l.connect()
                up.await()
                if (l.state == Ax25Link.State.CONNECTED) {
                    val conn = object : B2Conn {
                        override fun write(b: ByteArray) = l.send(b)
                        override fun read(): Int = rx.take().also { if (it < 0) rx.put(-1) }
                    }
                    exchange(conn, my.toString(), to.toString(), o.optString("locator").trim(),
                        o.optString("password").ifEmpty { null }, "radio")
                    l.disconnect()
                    // Let the DISC go out and be answered before the link is shut down.
                    val until = System.currentTimeMillis() + 20_000
                    while (l.state != Ax25Link.State.DISCONNECTED && System.currentTimeMillis() < until) Thread.sleep(100)
                }
            } finally {
                audio.removeRxSink(sink)
                l.shutdown(); link = null
                notify("wlState", JSONObject().put("state", "idle").put("via", "radio"))
            }
        }
    }
}
