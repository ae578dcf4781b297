/*
 * Connects a WebView page to the Olivia, MT63 and 8PSK modems. Mode strings from the page are
 * parsed into a Modem wrapper, which routes modulate, demodulate, airtime and centre-frequency
 * calls to the one modem it holds. Receive attaches one audio sink whose demodulator appends
 * decoded text to a shared buffer, and the page gets that text as "nbRx" events. Transmit
 * modulates and plays PCM on a single daemon worker, guarded by the sending flag, and reports each
 * stage as an "nbTx" event.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.dsp.Mt63
import com.dorsavo.app.dsp.Olivia
import com.dorsavo.app.dsp.Psk8
import com.dorsavo.app.dsp.Psk8Fec
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * OLIVIA / MT63 / 8PSK transmit and receive for the page. Notifications pass event
 * names to the page, and TX runs on a worker thread so it never blocks the JS thread.
 * RX reads the radio's audio through an Armor26AudioBridge sink.
 */
class NbemsEngine(private val webView: WebView) {

    private fun notify(name: String, json: JSONObject) {
        // The name and the JSON payload are both quoted as JS string literals, so the page
        // receives the payload as a string. The existence check and try/catch stop a missing
        // handler from throwing.
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(name) + "," + JSONObject.quote(json.toString()) + ")}catch(e){}"
        // evaluateJavascript runs on the UI thread, so posting lets notify be called from the TX
        // worker and the audio sink thread.
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    // ---------------------------------------------------------------- modem facade
    private class Modem(
        val olivia: Olivia?,
        val mt63: Mt63?,
        val psk8: Psk8? = null,
        val psk8f: Psk8Fec? = null,   // 8PSK with FEC
    ) {
        /**
         * The getter reads the first non-null modem in the order olivia, psk8, psk8f, mt63, and
         * throws if all four are null. The setter writes every one, so it needs no check.
         */
        var center: Double
            get() = olivia?.centerHz ?: psk8?.centerHz ?: psk8f?.centerHz ?: mt63!!.centerHz
            set(v) { olivia?.centerHz = v; mt63?.centerHz = v; psk8?.centerHz = v; psk8f?.centerHz = v }

        /**
         * modulate and demod use the same priority order, so both always pick the same modem.
         */
        fun modulate(text: String): ShortArray = when {
            olivia != null -> olivia.modulate(text)
            psk8 != null -> psk8.modulate(text)
            psk8f != null -> psk8f.modulate(text)
            else -> mt63!!.modulate(text)
        }

        /**
         * Each call builds a new demodulator and returns a closure over it, so decoding starts
         * from fresh state. Decoded text goes to out.
         */
        fun demod(out: (String) -> Unit): (ShortArray, Int) -> Unit = when {
            olivia != null -> { val d = olivia.Demodulator(out); { pcm, n -> d.process(pcm, n) } }
            psk8 != null -> { val d = psk8.Demodulator(out); { pcm, n -> d.process(pcm, n) } }
            psk8f != null -> { val d = psk8f.Demodulator(out); { pcm, n -> d.process(pcm, n) } }
            else -> { val d = mt63!!.Demodulator(out); { pcm, n -> d.process(pcm, n) } }
        }

        fun airtime(text: String): Double {
            if (psk8 != null) return psk8.airtime(text)
            if (psk8f != null) return psk8f.airtime(text)
            // For Olivia, the text length plus 3*bps is rounded up to whole blocks of bps
            // characters. Each block is 64 symbols, and 128 more are added. For example, 10 chars
            // with bps 5 gives (10+15+4)/5 = 5 blocks, so 448 symbols.
            val symLen: Int; val sec = if (olivia != null) {
                symLen = olivia.symLen
                val symCount = (text.length + olivia.bps * 3 + olivia.bps - 1) / olivia.bps * 64 + 128
                symCount * symLen / 8000.0
            } else {
                val m = mt63!!; symLen = m.symLen
                // For MT63, there is one symbol per character plus 16 + 2*L + 11 fixed symbols.
                val symCount = text.length + 16 + m.L * 2 + 11
                symCount * symLen / 8000.0
            }
            return sec
        }
    }

    /**
     * Returns null for any unrecognised or unsupported mode. Psk8Fec names are tried before the
     * plain 8PSK pattern. For example, "olivia-32/1k" becomes t=32, bw=1000.
     */
    private fun parse(mode: String): Modem? {
        val u = mode.trim().uppercase()
        Regex("""^MT63-(500|1K|2K)([SL])$""").find(u)?.let {
            val bw = when (it.groupValues[1]) { "500" -> 500; "1K" -> 1000; else -> 2000 }
            // A trailing "L" passes true and "S" passes false.
            return Modem(null, Mt63(bw, it.groupValues[2] == "L"), null, null)
        }
        Psk8Fec.byName(u)?.let { return Modem(null, null, null, Psk8Fec(it)) }
        Regex("""^8PSK(\d+)$""").find(u)?.let {
            val b = it.groupValues[1].toInt()
            // A baud rate not in BAUDS returns null at once rather than trying the Olivia pattern.
            return if (b in Psk8.BAUDS) Modem(null, null, Psk8(b), null) else null
        }
        Regex("""^OLIVIA-(\d+)/(\d+)(K?)$""").find(u)?.let { m ->
            val t = m.groupValues[1].toInt()
            var bw = m.groupValues[2].toInt(); if (m.groupValues[3].isNotEmpty()) bw *= 1000
            // Only tone/bandwidth pairs listed in Olivia.MODES are accepted.
            if (Olivia.MODES.none { it.first == t && it.second == bw }) return null
            return Modem(Olivia(t, bw), null, null, null)
        }
        return null
    }

    @JavascriptInterface fun available(): Boolean = RadioAudio.current() != null

    /**
     * Names are built in the same form parse accepts. For example, (32, 1000) becomes
     * "OLIVIA-32/1K".
     */
    @JavascriptInterface fun modes(): String {
        val all = listOf("MT63-2KL", "MT63-1KL", "MT63-500L", "MT63-2KS", "MT63-1KS", "MT63-500S") +
            Psk8.BAUDS.map { "8PSK$it" } + Psk8Fec.MODES.map { it.name } + Olivia.MODES.map { (t, bw) ->
                "OLIVIA-$t/" + if (bw >= 1000) "${bw / 1000}K" else bw.toString()
            }
        return JSONArray(all).toString()
    }

    // -------------------------------------------------------------------- receive
    @Volatile private var demod: ((ShortArray, Int) -> Unit)? = null
    @Volatile private var modem: Modem? = null
    @Volatile private var rxMode: String = ""
    /**
     * The demodulator callback and the sink's flush both use out, always under synchronized(out).
     */
    private val out = StringBuilder()
    private var flushAt = 0L

    private val sink = Armor26AudioBridge.RxSink { pcm, n ->
        val d = demod
        if (d != null) {
            d(pcm, n)
            synchronized(out) {
                val now = System.currentTimeMillis()
                // Text is flushed only when audio arrives and more than 250 ms have passed.
                // Because flushAt starts at 0, the first text goes out at once.
                if (out.isNotEmpty() && now - flushAt > 250) {
                    val t = out.toString(); out.setLength(0); flushAt = now
                    notify("nbRx", JSONObject().put("mode", rxMode).put("text", t))
                }
            }
        }
    }

    @JavascriptInterface fun startRx(mode: String, centerHz: Double): Boolean {
        val m = parse(mode) ?: return false
        val audio = RadioAudio.current() ?: return false
        m.center = centerHz.coerceIn(400.0, 2600.0)
        // Removing the sink first keeps a repeated startRx, used to switch modes, from registering
        // it twice. The new demod is set before the sink is re-added.
        audio.removeRxSink(sink)
        modem = m; rxMode = mode.uppercase()
        demod = m.demod { s -> synchronized(out) { out.append(s) } }
        audio.addRxSink(sink)
        return true
    }

    @JavascriptInterface fun stopRx() {
        RadioAudio.current()?.removeRxSink(sink)
        // Clearing demod makes any later sink callback do nothing, even if one is already queued.
        demod = null; modem = null; rxMode = ""
    }

    /**
     * This changes only the receive modem, and does nothing when not receiving.
     */
    @JavascriptInterface fun setCenter(hz: Double) { modem?.center = hz.coerceIn(400.0, 2600.0) }

    @JavascriptInterface fun rxMode(): String = rxMode

    // ------------------------------------------------------------------ transmit
    @Volatile private var sending = false
    /**
     * A single thread runs transmissions one at a time. As a daemon thread, it does not keep the
     * process alive.
     */
    private val txExec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nbems-tx").apply { isDaemon = true }
    }

    /**
     * Returns 0.0 for an unknown mode.
     */
    @JavascriptInterface fun airtime(mode: String, text: String): Double =
        parse(mode)?.airtime(text) ?: 0.0

    @JavascriptInterface fun send(mode: String, centerHz: Double, text: String): Boolean =
        doSend(mode, centerHz, text.replace("\r\n", "\n").replace("\n", "\r\n"))

    /** Like send() but the text is sent as given, without normalising line endings to CR/LF. */
    @JavascriptInterface fun sendRaw(mode: String, centerHz: Double, text: String): Boolean =
        doSend(mode, centerHz, text)

    /**
     * Returns true once the job is queued. Success or failure arrives later as an "nbTx" event.
     */
    private fun doSend(mode: String, centerHz: Double, text: String): Boolean {
        if (sending) return false
        val m = parse(mode) ?: return false
        val audio = RadioAudio.current() ?: return false
        m.center = centerHz.coerceIn(400.0, 2600.0)
        // The flag is set before queuing so a second call is rejected at once. The finally block
        // clears it after success, failure or an exception.
        sending = true
        notify("nbTx", JSONObject().put("state", "sending").put("mode", mode))
        txExec.execute {
            try {
                val pcm = m.modulate(text)
                val ok = audio.transmitPcm(pcm, 250, 150, 10_000)
                notify("nbTx", if (ok) JSONObject().put("state", "done").put("mode", mode)
                    else JSONObject().put("state", "error").put("mode", mode)
                        .put("error", "The radio could not transmit (channel busy?)"))
            } catch (e: Exception) {
                // The exception message is reported, or "error" if it has none.
                notify("nbTx", JSONObject().put("state", "error").put("mode", mode)
                    .put("error", e.message ?: "error"))
            } finally { sending = false }
        }
        return true
    }

    @JavascriptInterface fun sending(): Boolean = sending
}
