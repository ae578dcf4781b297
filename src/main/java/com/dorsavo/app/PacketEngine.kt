/*
 * Decodes AX.25 frames from the radio's receive audio, runs at most one connected-mode link, sends
 * one-shot UI frames, and reports all of it to the page as JavaScript events. Received audio goes
 * sink → one or three AfskDemodulator instances → deliver, which drops repeats and then feeds both
 * the monitor event and the open link. Outgoing frames from the link or the UI calls go through
 * transmitBurst, which modulates them and keys the radio. The receive sink stays attached while
 * monitoring is on or a link exists, and rxOn must succeed before either one starts.
 */
package com.dorsavo.app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.dsp.AfskDemodulator
import com.dorsavo.app.dsp.AfskModulator
import com.dorsavo.app.dsp.Ax25Address
import com.dorsavo.app.dsp.Ax25Frame
import com.dorsavo.app.dsp.Ax25Link
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * AX.25 packet terminal running in the app on the shared radio audio and
 * exposed to the WebView:
 *
 *   monitor every decoded frame           pkMon
 *   connected-mode session (state+data)   pkState / pkData / pkError
 *   connect / send / disconnect
 *   one-shot UI transmissions
 *
 * Incoming audio is demodulated while the RX sink is attached (monitoring or
 * an open link). Outgoing AX.25 frames are sent as AFSK audio bursts.
 */
class PacketEngine(private val webView: WebView) {
    private val TAG = "Packet"

    // ── RX ──────────────────────────────────────────────────────────────────
    @Volatile private var monitoring = false
    /**
     * A non-null value means a session is open. rxOffIfIdle reads it, so it must be set before the
     * link starts and cleared when the link ends.
     */
    @Volatile private var link: Ax25Link? = null
    /**
     * Only read or written inside the synchronized rxOn and rxOffIfIdle, so the sink is never
     * added twice.
     */
    private var sinkOn = false

    // De-duplicate frames decoded by more than one demodulator variant.
    private val seen = LinkedHashMap<String, Long>()
    /**
     * The key is the frame's full encoded bytes. If two demodulators decode the same frame 5 ms
     * apart, only the first one gets through. Each repeat also refreshes the timestamp, so a frame
     * repeated every second stays suppressed.
     */
    private fun deliver(f: Ax25Frame) {
        val key = Base64.encodeToString(f.encode(), Base64.NO_WRAP)
        val now = System.currentTimeMillis()
        synchronized(seen) {
            val prev = seen[key]; seen[key] = now
            // A LinkedHashMap keeps insertion order and re-putting a key does not move it. So the
            // entry evicted is the key that was first inserted longest ago.
            if (seen.size > 64) seen.remove(seen.keys.first())
            if (prev != null && now - prev < 1500) return
        }
        if (monitoring) notify("pkMon", monJson(f, now, false))
        link?.onFrame(f)
    }
    /**
     * All three demodulators report to the same deliver. When the same frame is decoded more than
     * once, the duplicate filter turns it into a single event.
     */
    private val demodDirect = AfskDemodulator(RadioAudio.SR) { deliver(it) }
    private val demodLowEmphasis = AfskDemodulator(RadioAudio.SR) { deliver(it) }
    private val demodHighEmphasis = AfskDemodulator(RadioAudio.SR) { deliver(it) }

    /**
     * Each variant has its own PreEmphasis instance, so the two filtered streams never share one
     * filter.
     */
    private val lowEmphasis = PreEmphasis(0.8, 1.0)
    private val highEmphasis = PreEmphasis(0.95, 1.0)

    /**
     * A peak envelope that persists across audio blocks, used to set the receive gain.
     */
    @Volatile private var env = 2000.0

    private val sink = Armor26AudioBridge.RxSink { pcm, n ->
        val a = RadioAudio.current()
        if (a != null && a.needsPreEmphasis) {
            // Front ends that need pre-emphasis: apply a peak-following gain,
            // then feed the plain signal and two pre-emphasized variants to
            // separate demodulators.
            var peak = 0; for (i in 0 until n) peak = maxOf(peak, abs(pcm[i].toInt()))
            // Worked example: a block with peak 5000 against env 2000 sets env to 5000 and the
            // gain to 2.0. During quiet blocks env shrinks 3% per block, down to 300. That would
            // give a gain of about 33, but it is clamped to 12. Since the gain is never below 1,
            // loud input is never attenuated.
            env = if (peak > env) peak.toDouble() else maxOf(300.0, env * 0.97)
            val g = (10000.0 / env).coerceIn(1.0, 12.0)
            // Samples are clipped to the 16-bit range after gain, so loud peaks saturate instead
            // of wrapping.
            val norm = ShortArray(n) { (pcm[it] * g).coerceIn(-32768.0, 32767.0).toInt().toShort() }
            demodDirect.process(norm, n)
            demodLowEmphasis.process(lowEmphasis.apply(norm, n), n)
            demodHighEmphasis.process(highEmphasis.apply(norm, n), n)
        } else {
            demodDirect.process(pcm, n)
        }
    }

    /**
     * Returns false when no radio audio exists. A second call while the sink is attached changes
     * nothing.
     */
    @Synchronized private fun rxOn(): Boolean {
        val a = RadioAudio.current() ?: return false
        if (!sinkOn) { a.addRxSink(sink); sinkOn = true }
        return true
    }
    /**
     * The sink is kept while either monitoring is on or a link still exists.
     */
    @Synchronized private fun rxOffIfIdle() {
        if (sinkOn && !monitoring && link == null) {
            RadioAudio.current()?.removeRxSink(sink); sinkOn = false
        }
    }

    // ── TX ──────────────────────────────────────────────────────────────────
    private val modulator = AfskModulator(RadioAudio.SR)
    /**
     * Lead-in for the first frame of a burst only. Later frames in the same burst get 40.
     */
    @Volatile private var txDelayMs = 400
    /** Modulate a burst and key it. Returns true if it was sent. */
    private fun transmitBurst(burst: List<Ax25Frame>): Boolean {
        // All frames are joined into one PCM buffer so the burst needs one key-up. Monitor echoes
        // are sent before transmitPcm, so they appear even if keying fails.
        val a = RadioAudio.current() ?: return false
        var pcm = ShortArray(0)
        for ((i, f) in burst.withIndex()) {
            pcm += modulator.modulate(f, if (i == 0) txDelayMs else 40)
        }
        if (monitoring) {
            val now = System.currentTimeMillis()
            for (f in burst) notify("pkMon", monJson(f, now, true))
        }
        return a.transmitPcm(pcm, 120L, 80L, 10_000L)
    }

    /**
     * Runs the UI-frame sends. One thread means queued bursts go out one after another. It is a
     * daemon thread, so it does not keep the process alive.
     */
    private val txExec = Executors.newSingleThreadExecutor { r -> Thread(r, "packet-tx").apply { isDaemon = true } }

    init {
        Log.i(TAG, "ready")
    }

    // ── JS bridge ───────────────────────────────────────────────────────────
    @JavascriptInterface
    fun available(): Boolean = RadioAudio.current() != null

    /**
     * Out-of-range values are clamped: 100 becomes 150 and 2000 becomes 1500.
     */
    @JavascriptInterface
    fun setTxDelay(ms: Int) { txDelayMs = ms.coerceIn(150, 1500) }

    @JavascriptInterface
    fun monitor(on: Boolean): Boolean {
        monitoring = on
        // The flag is set before rxOn, so frames arriving as soon as the sink attaches are already
        // monitored. If rxOn fails, the flag is reset.
        if (on) { if (!rxOn()) { monitoring = false; notify("pkError", JSONObject().put("error", "Turn on the radio first")); return false } }
        else rxOffIfIdle()
        return true
    }
    @JavascriptInterface
    fun monitoring(): Boolean = monitoring

    @JavascriptInterface
    fun connect(opts: String): Boolean {
        // Only one session at a time is allowed. A new one is accepted only once closeLink has
        // cleared link.
        if (link != null) { notify("pkError", JSONObject().put("error", "Already connected. Disconnect first.")); return false }
        val o = try { JSONObject(opts) } catch (e: Exception) { return false }
        val my = try { Ax25Address.parse(o.getString("my")) } catch (e: Exception) {
            notify("pkError", JSONObject().put("error", "Set your callsign first")); return false
        }
        val to = try { Ax25Address.parse(o.getString("to")) } catch (e: Exception) {
            notify("pkError", JSONObject().put("error", "Enter the station to connect to")); return false
        }
        // Path entries that cannot be parsed are dropped without error, and at most eight are
        // kept. sendUi instead rejects the whole call on a bad entry.
        val path = o.optString("path").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { try { Ax25Address.parse(it) } catch (e: Exception) { null } }.take(8)
        // A present but non-numeric value falls back to 400 and then goes through the same clamp.
        if (o.has("txDelayMs")) setTxDelay(o.optInt("txDelayMs", 400))
        if (!rxOn()) { notify("pkError", JSONObject().put("error", "Turn on the radio first")); return false }
        val l = Ax25Link(
            my, to, path,
            { transmitBurst(it) },
            { st, msg ->
                notify("pkState", JSONObject().put("state", st.name.lowercase()).put("msg", msg))
                // The link reporting DISCONNECTED is the only place the link is torn down from its
                // own state.
                if (st == Ax25Link.State.DISCONNECTED) closeLink()
            },
            { data -> notify("pkData", JSONObject().put("text", String(data, Charsets.ISO_8859_1))) },
            o.optInt("paclen", 128).coerceIn(32, 256),
            o.optInt("window", 4).coerceIn(1, 7),
        )
        // link is assigned before connect, so the link's first replies reach it through deliver.
        link = l
        l.connect()
        return true
    }

    /**
     * link is cleared at once, so deliver stops feeding it and connect will accept a new session.
     * The shutdown happens on a separate thread.
     */
    private fun closeLink() {
        val l = link ?: return
        link = null
        // Short delay before shutting the link down and releasing the RX sink.
        Thread({ try { Thread.sleep(300) } catch (_: Exception) {}; l.shutdown(); rxOffIfIdle() }, "packet-close").start()
    }

    @JavascriptInterface
    fun send(text: String): Boolean {
        val l = link ?: return false
        if (l.state != Ax25Link.State.CONNECTED) return false
        // Worked example: "a\r\nb\nc" becomes "a\rb\rc". Characters above 0xFF cannot be encoded
        // in ISO-8859-1 and become '?'.
        val data = text.replace("\r\n", "\r").replace('\n', '\r').toByteArray(Charsets.ISO_8859_1)
        l.send(data)
        return true
    }

    @JavascriptInterface
    fun disconnect() { link?.disconnect() }

    @JavascriptInterface
    fun state(): String = JSONObject()
        .put("state", link?.state?.name?.lowercase() ?: "disconnected")
        .put("remote", link?.remote?.toString() ?: "")
        .put("monitoring", monitoring)
        .put("pending", link?.pendingBytes() ?: 0)
        .toString()

    @JavascriptInterface
    fun sendUi(my: String, dest: String, path: String, text: String): Boolean {
        // A blank destination becomes CQ. A bad callsign anywhere, path included, rejects the
        // whole call.
        val f = try {
            Ax25Frame(
                dest = Ax25Address.parse(dest.ifBlank { "CQ" }),
                src = Ax25Address.parse(my),
                path = path.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    .map { Ax25Address.parse(it) }.take(8),
                info = text.toByteArray(Charsets.ISO_8859_1),
            )
        } catch (e: Exception) {
            notify("pkError", JSONObject().put("error", "Check the callsigns")); return false
        }
        if (RadioAudio.current() == null) { notify("pkError", JSONObject().put("error", "Turn on the radio first")); return false }
        // Returning true means the frame was queued. A keying failure is reported later as
        // pkError.
        txExec.execute {
            val ok = transmitBurst(listOf(f))
            if (!ok) notify("pkError", JSONObject().put("error", "The radio could not transmit (channel busy?)"))
        }
        return true
    }

    /**
     * One-shot: transmit one UI frame per entry of the JSON array [frames],
     * all keyed in a single burst.
     */
    @JavascriptInterface
    fun sendUiMany(my: String, dest: String, path: String, frames: String): Boolean {
        val burst: List<Ax25Frame>
        try {
            val arr = JSONArray(frames)
            val src = Ax25Address.parse(my)
            val d = Ax25Address.parse(dest.ifBlank { "CQ" })
            val via = path.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .map { Ax25Address.parse(it) }.take(8)
            burst = (0 until arr.length()).map { i ->
                Ax25Frame(dest = d, src = src, path = via,
                    info = arr.getString(i).toByteArray(Charsets.ISO_8859_1))
            }
        } catch (e: Exception) {
            notify("pkError", JSONObject().put("error", "Check the callsigns")); return false
        }
        // An empty array returns true without keying the radio.
        if (burst.isEmpty()) return true
        if (RadioAudio.current() == null) { notify("pkError", JSONObject().put("error", "Turn on the radio first")); return false }
        txExec.execute { if (!transmitBurst(burst)) notify("pkError", JSONObject().put("error", "The radio could not transmit (channel busy?)")) }
        return true
    }

    // ── helpers ─────────────────────────────────────────────────────────────
    private fun notify(name: String, json: JSONObject) {
        // Both the name and the payload are quoted as JSON strings, so the page receives the
        // payload as text. A missing handler or a script error is silently skipped.
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(name) + "," + JSONObject.quote(json.toString()) + ")}catch(e){}"
        // Posted because evaluateJavascript has to run on the WebView's thread, while callers here
        // run on audio, TX and bridge threads.
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    private fun monJson(f: Ax25Frame, t: Long, tx: Boolean): JSONObject {
        val c = f.control
        val type = when {
            c and 0x01 == 0 -> "I"
            c and 0x03 == 0x01 -> when (c and 0x0F) { 0x01 -> "RR"; 0x05 -> "RNR"; 0x09 -> "REJ"; else -> "S" }
            else -> when (c and 0xEF) {
                0x03 -> "UI"; 0x2F -> "SABM"; 0x43 -> "DISC"; 0x63 -> "UA"
                0x0F -> "DM"; 0x87 -> "FRMR"; 0xAF -> "XID"; 0xE3 -> "TEST"; else -> "U"
            }
        }
        // The info counts as text when at least 90% of its bytes are tab, CR, LF, 0x20..0x7E or
        // ≥0xA0. For example, 10 bytes with one 0x00 gives 9 ≥ 9, so it is text. Empty info always
        // gives "".
        val printable = f.info.isNotEmpty() && f.info.count {
            val b = it.toInt() and 0xFF; b == 0x0D || b == 0x0A || b == 0x09 || b in 0x20..0x7E || b >= 0xA0
        } >= f.info.size * 0.9
        return JSONObject()
            .put("t", t).put("tx", tx)
            .put("src", f.src.toString()).put("dest", f.dest.toString())
            .put("path", f.path.joinToString(","))
            .put("type", type)
            .put("pid", if (f.hasPid) f.pid else JSONObject.NULL)
            .put("text", if (printable) f.infoText else "")
            .put("hex", hex(f.info))
            .put("len", f.info.size)
            .put("raw", hex(f.encode()))
    }
    /**
     * Uppercase hex with two digits per byte and no separators. For example, bytes 0x0A and 0xFF
     * give "0AFF".
     */
    private fun hex(b: ByteArray): String =
        buildString(b.size * 2) { for (x in b) append("%02X".format(x.toInt() and 0xFF)) }
}
