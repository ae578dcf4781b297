/*
 * Bridges a web page to SSTV pictures over the radio audio path. While receiving, a sink
 * registered with the current RadioAudio feeds each block to an SstvDecoder, whose callbacks
 * become "sstvStart", "sstvLine" and "sstvDone" events. Sending decodes the page's image, scales
 * it to the mode's size, encodes it with SstvEncoder and plays it through RadioAudio on a worker
 * thread, reporting each stage as an "sstvTx" event.
 */
package com.dorsavo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.dsp.Sstv
import com.dorsavo.app.dsp.SstvDecoder
import com.dorsavo.app.dsp.SstvEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * SSTV receive and transmit for the page (Martin, Scottie, Robot and PD modes at 8 kHz).
 * Lines reach the page as base64 RGB (three bytes a pixel) so it can paint them as they come.
 */
class SstvEngine(private val context: Context, private val webView: WebView) {

    private fun notify(name: String, json: JSONObject) {
        // Both the name and the payload are quoted as JS strings; a missing handler or a script
        // error is skipped. Posted because decoder callbacks run on the audio thread.
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(name) + "," + JSONObject.quote(json.toString()) + ")}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    @JavascriptInterface fun available(): Boolean = RadioAudio.current() != null

    /** The modes as a JSON array of {name, vis, width, height, seconds}. */
    @JavascriptInterface fun modes(): String = JSONArray(Sstv.MODES.map {
        JSONObject().put("name", it.name).put("vis", it.vis).put("width", it.width)
            .put("height", it.height).put("seconds", Math.round(it.txLines * it.lineMs / 100.0) / 10.0)
    }).toString()

    // -------------------------------------------------------------------- receive
    @Volatile private var on = false

    private fun rgb(colors: IntArray): String {
        val b = ByteArray(colors.size * 3)
        for ((i, c) in colors.withIndex()) {
            b[i * 3] = (c shr 16).toByte(); b[i * 3 + 1] = (c shr 8).toByte(); b[i * 3 + 2] = c.toByte()
        }
        return Base64.encodeToString(b, Base64.NO_WRAP)
    }

    private val decoder = SstvDecoder(
        RadioAudio.SR,
        onStart = { m ->
            notify("sstvStart", JSONObject().put("mode", m.name).put("width", m.width).put("height", m.height))
        },
        onLine = { row, colors -> notify("sstvLine", JSONObject().put("row", row).put("rgb", rgb(colors))) },
        onDone = { m, _ ->
            notify("sstvDone", JSONObject().put("mode", m.name).put("width", m.width).put("height", m.height))
        },
    )

    // One decoder is fed by one sink, so blocks arrive in order from the audio thread.
    private val sink = Armor26AudioBridge.RxSink { pcm, n -> decoder.process(pcm, n) }

    @JavascriptInterface
    fun startRx(): Boolean {
        val a = RadioAudio.current() ?: return false
        // The flag keeps a repeated startRx from registering the sink twice.
        if (!on) { a.addRxSink(sink); on = true }
        return true
    }

    @JavascriptInterface
    fun stopRx() {
        RadioAudio.current()?.removeRxSink(sink)
        on = false
    }

    @JavascriptInterface fun receiving(): Boolean = on

    // ------------------------------------------------------------------ transmit
    @Volatile private var sending = false
    private val encoder = SstvEncoder(RadioAudio.SR)
    // One daemon worker: transmissions go out one at a time and never block the JS thread.
    private val txExec = Executors.newSingleThreadExecutor { r -> Thread(r, "sstv-tx").apply { isDaemon = true } }

    /**
     * Sends [image] (a data URL or bare base64 of a PNG/JPEG) in [mode] (a name Sstv.byName
     * accepts). The picture is scaled to the mode's size. Returns true once queued; the outcome
     * comes as "sstvTx" events.
     */
    @JavascriptInterface
    fun send(mode: String, image: String): Boolean {
        if (sending) return false
        val m = Sstv.byName(mode) ?: return false
        val bytes = try { Base64.decode(image.substringAfter("base64,"), Base64.DEFAULT) } catch (_: Exception) { return false }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
        val audio = RadioAudio.current() ?: return false
        // The flag is set before queuing so a second call is refused at once; finally clears it.
        sending = true
        notify("sstvTx", JSONObject().put("state", "sending").put("mode", m.name))
        txExec.execute {
            try {
                val scaled = Bitmap.createScaledBitmap(bmp, m.width, m.height, true)
                val px = IntArray(m.width * m.height)
                scaled.getPixels(px, 0, m.width, 0, 0, m.width, m.height)
                val pcm = encoder.encode(m, px)
                val ok = audio.transmitPcm(pcm, 250, 150, 10_000)
                notify("sstvTx", if (ok) JSONObject().put("state", "done").put("mode", m.name)
                    else JSONObject().put("state", "error").put("mode", m.name)
                        .put("error", "The radio could not transmit (channel busy?)"))
            } catch (e: Exception) {
                notify("sstvTx", JSONObject().put("state", "error").put("mode", m.name).put("error", e.message ?: "error"))
            } finally { sending = false }
        }
        return true
    }

    @JavascriptInterface fun sending(): Boolean = sending
}
