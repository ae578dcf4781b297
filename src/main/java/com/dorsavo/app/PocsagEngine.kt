/*
 * Bridges a web page to POCSAG paging over the radio audio path. While monitoring is on, a sink
 * registered with the current RadioAudio feeds each received block to the decoder. The decoder's
 * callback turns each page into JSON and posts it to the page's JavaScript handler. Sending checks
 * the address and rate, modulates one page at 8000 Hz and hands the samples to RadioAudio on a new
 * thread. stopMonitor unregisters the sink and flushes the decoder.
 */
package com.dorsavo.app

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.dsp.Pocsag
import com.dorsavo.app.dsp.PocsagDecoder

/**
 * PocsagEngine — alphanumeric POCSAG paging through the armor26 modem:
 *
 *  - RX decoding: a [PocsagDecoder] decodes the modem's audio stream again
 *    (plugged in through an [Armor26AudioBridge.RxSink]) → pocsagPage events;
 *  - TX generation: [Pocsag.modulate] → the modem plays the signal to the radio.
 */
class PocsagEngine(private val context: Context, private val webView: WebView) {

    /**
     * Guards against registering the same sink twice when startMonitor is called repeatedly.
     */
    @Volatile private var on = false

    private val decoder = PocsagDecoder(RadioAudio.SR) { p ->
        val o = org.json.JSONObject()
            .put("address", p.address).put("function", p.function)
            .put("text", p.text).put("alpha", p.alpha)
            .put("errors", p.errors).put("corrected", p.corrected)
        notify("pocsagPage", o.toString())
    }

    // Sink plugged into the modem's audio blocks (at run time through RadioAudio).
    private val sink = Armor26AudioBridge.RxSink { pcm, n -> decoder.process(pcm, n) }

    private fun notify(name: String, json: String) {
        // The handler is checked before the call and any script error is swallowed, so events that
        // arrive before the page defines it are silently dropped.
        val js = "try{window.DorsaVoNative_onRfEvent&&" +
            "window.DorsaVoNative_onRfEvent(${org.json.JSONObject.quote(name)},${org.json.JSONObject.quote(json)})}catch(e){}"
        // evaluateJavascript must run on the WebView's thread, while decoder callbacks can come
        // from another thread.
        webView.post {
            try { webView.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun startMonitor(): Boolean {
        val a = RadioAudio.current() ?: return false
        if (!on) {
            a.addRxSink(sink)
            on = true
        }
        return true
    }

    @JavascriptInterface
    fun stopMonitor() {
        RadioAudio.current()?.removeRxSink(sink)
        on = false
        decoder.finish()
    }

    /**
     * Sends an alphanumeric page:
     * @param baud 512 / 1200 / 2400
     * @param lowBoostMs passed on to [Pocsag.modulate]
     */
    @JavascriptInterface
    fun send(address: Int, function: Int, text: String,
             baud: Int, invert: Boolean, lowBoostMs: Double): Boolean {
        // The address must fit in 21 bits (0 to 2097151), and only the three listed rates are
        // accepted; anything else returns false before any audio is built.
        if (address !in 0..0x1FFFFF || baud !in listOf(512, 1200, 2400)) return false
        val msg = Pocsag.Page(address, function, text, function != 0)
        val pcm = Pocsag.modulate(listOf(msg), baud, RadioAudio.SR, invert = invert, lowBoostTauMs = lowBoostMs)
        val a = RadioAudio.current() ?: return false
        // Transmission runs on its own thread so the JavaScript call returns at once; true means
        // only that it was started.
        Thread { a.transmitPcm(pcm, 200L, 100L) }.start()
        return true
    }
}
