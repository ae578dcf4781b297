/*
 * Connects the web page to an APRS station. JavaScript calls configure and drive the AprsStation.
 * The station passes outgoing frames to the transmit lambda, which modulates them to 8 kHz AFSK
 * and plays them through the current RadioAudio bridge, and reports events back through notify.
 * Received audio reaches the sink only after start registers it. Each decoded frame then passes
 * through once before reaching the station. stop unregisters the sink and also zeroes the beacon
 * interval.
 */
package com.dorsavo.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.dorsavo.app.dsp.AfskDemodulator
import com.dorsavo.app.dsp.AfskModulator
import com.dorsavo.app.dsp.AprsStation
import com.dorsavo.app.dsp.Ax25Frame

import org.json.JSONObject

/**
 * AprsEngine — the native APRS stack (AFSK) behind the DorsaVo WebView.
 *
 * TX frames are modulated to 8 kHz PCM and sent through [RadioAudio]; RX audio
 * from the same bridge is fed to the AFSK demodulators once [start] is called.
 * Native → web events are pushed via [notify] as
 * `window.DorsaVoNative_onRfEvent(event, json)`.
 */
class AprsEngine(
  private val context: Context,
  private val webView: WebView,
) {
  private val TAG = "AprsEngine"

  // Modulate: 8 kHz PCM16.
  private val modulator = AfskModulator(RadioAudio.SR)
  /**
   * Written by setTxDelay (clamped 100..1000) and read by the transmit lambda on each frame.
   */
  @Volatile private var txDelayMs = 300
  @Volatile private var monitoring = false

  /**
   * With no bridge the frame is dropped with only a log warning; if transmitPcm returns false the
   * page receives an aprsError event instead.
   */
  private val station = AprsStation(
    transmit = { frame ->
      val bridge = RadioAudio.current()
      if (bridge == null) Log.w(TAG, "no radio audio for TX")
      else {
        val pcm = modulator.modulate(frame, txDelayMs)
        if (!bridge.transmitPcm(pcm)) notify("aprsError", JSONObject().put("error", "channel busy or radio not open").toString())
      }
    },
    emit = { ev, json -> notify(ev, json) },
  )

  // RX: a flat demodulator plus two pre-emphasis variants; all decoded
  // frames go through [once], which drops the duplicates.
  private val demod = AfskDemodulator(RadioAudio.SR) { frame -> once(frame) }
  private val pre = PreEmphasis(0.8, 1.0)
  // Last decoded frame (TNC2 text), used for de-duplication.
  @Volatile private var lastFrame = ""
  private val demodPre = AfskDemodulator(RadioAudio.SR) { frame -> once(frame) }
  private val pre2 = PreEmphasis(0.95, 1.0)
  private val demodPre2 = AfskDemodulator(RadioAudio.SR) { frame -> once(frame) }
  // RX AGC envelope: jumps to a louder block peak, otherwise decays by 0.97
  // per block down to 300; gain is 10000 / env, clamped to 1..12.
  @Volatile private var env = 2000.0
  /**
   * needsPreEmphasis is checked on every block. When it is true, AGC runs once and the same gained
   * block feeds all three demodulators. Otherwise the raw samples go to the flat demodulator
   * alone.
   */
  private val sink = Armor26AudioBridge.RxSink { pcm, n ->
    if (RadioAudio.current()?.needsPreEmphasis == true) {
      val x = agc(pcm, n)
      demod.process(x, n)
      demodPre.process(pre.apply(x, n), n)
      demodPre2.process(pre2.apply(x, n), n)
    } else demod.process(pcm, n)
  }

  /**
   * Both name and json are quoted as JavaScript string literals, so the page receives json as a
   * string to parse, not as an object. The call is posted to the WebView's thread, and script or
   * posting errors are swallowed.
   */
  private fun notify(name: String, json: String) {
    val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
      "${JSONObject.quote(name)},${JSONObject.quote(json)})}catch(e){}"
    webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
  }

  @Volatile private var lastAt = 0L
  // Several demodulators decode the same burst: a frame identical to the
  // previous one within 2 s is dropped.
  private fun once(f: Ax25Frame) {
    val k = f.toTnc2(); val now = System.currentTimeMillis()
    // Only the single previous frame is remembered, so an A, B, A sequence within 2 s passes A
    // twice.
    if (k == lastFrame && now - lastAt < 2_000) return
    lastFrame = k; lastAt = now
    station.onRfFrame(f)
  }

  /**
   * Example: env 2000 and block peak 500 give env = max(300, 1940) = 1940 and gain ≈ 5.15. A peak
   * of 20000 sets env to 20000, and the gain of 0.5 is clamped up to 1. At the env floor of 300
   * the gain of 33 is clamped to 12. A new array is returned and samples saturate at the Short
   * range.
   */
  private fun agc(pcm: ShortArray, n: Int): ShortArray {
    var bp = 0
    for (i in 0 until n) {
      val a = Math.abs(pcm[i].toInt())
      if (a > bp) bp = a
    }
    env = if (bp > env) bp.toDouble() else Math.max(300.0, env * 0.97)
    val g = (10000.0 / env).coerceIn(1.0, 12.0)
    val ss = ShortArray(n)
    for (i in 0 until n) ss[i] = (pcm[i] * g).coerceIn(-32768.0, 32767.0).toInt().toShort()
    return ss
  }

  @JavascriptInterface
  fun start(call: String): Boolean {
    // The call sign is stored even when no bridge exists and false is returned.
    station.myCall = call.uppercase()
    val b = RadioAudio.current() ?: return false
    // The monitoring flag keeps repeated start calls from registering the sink twice.
    if (!monitoring) { b.addRxSink(sink); monitoring = true }
    return true
  }

  @JavascriptInterface
  fun stop() {
    RadioAudio.current()?.removeRxSink(sink)
    monitoring = false
    station.setBeaconInterval(0)
  }

  /**
   * Example: "WIDE1-1, ,WIDE2-1" becomes [WIDE1-1, WIDE2-1].
   */
  @JavascriptInterface fun setPath(csv: String) { station.path = csv.split(',').map { it.trim() }.filter { it.isNotEmpty() } }
  @JavascriptInterface
  fun setToCall(c: String) {
    // Example: "apdr16" is stored as APDR16, while "AP-1" becomes AP1, which is too short and is
    // ignored without notice.
    val t = c.uppercase().replace(Regex("[^A-Z0-9]"), "")
    // Only 4–6 alphanumeric characters starting with AP are accepted.
    if (t.length in 4..6 && t.startsWith("AP")) station.toCall = t
  }
  @JavascriptInterface fun setTxDelay(ms: Int) { txDelayMs = ms.coerceIn(100, 1000) }
  @JavascriptInterface fun setDigipeat(on: Boolean, maxHops: Int) { station.digipeat = on; station.digi.maxHops = maxHops.coerceIn(0, 7) }
  @JavascriptInterface
  fun setIgate(on: Boolean) {
    station.igateRfToIs = on
  }
  @JavascriptInterface
  fun connectIs(host: String, port: Int, filter: String) {
    // Blank host, non-positive port and blank filter fall back to rotate.aprs2.net, 14580 and
    // null.
    station.connectIs(host.ifBlank { "rotate.aprs2.net" }, if (port > 0) port else 14580, filter.ifBlank { null })
  }

  @JavascriptInterface
  fun disconnectIs() {
    station.disconnectIs()
  }

  @JavascriptInterface
  fun startKiss(port: Int, lan: Boolean): Int {
    // A non-positive port becomes 8001, and any exception is reported to the page as -1.
    return try { station.startKiss(if (port > 0) port else 8001, lan) } catch (_: Exception) { -1 }
  }

  @JavascriptInterface fun stopKiss() = station.stopKiss()

  @JavascriptInterface
  fun sendMessage(to: String, text: String): String {
    return station.sendMessage(to, text)
  }

  @JavascriptInterface
  fun sendStatus(text: String) {
    // The text gets the '>' status prefix. alsoIs is true only when isClient() is non-null,
    // whereas sendRaw leaves it at the station's default.
    station.sendInfo(">$text", alsoIs = station.isClient() != null)
  }

  @JavascriptInterface
  fun sendRaw(info: String) {
    station.sendInfo(info)
  }
  @JavascriptInterface
  fun setPosition(lat: Double, lon: Double, course: Double, speedKnots: Double) {
    // The array order is latitude, longitude, course, speed in knots.
    station.position = doubleArrayOf(lat, lon, course, speedKnots)
  }
  /**
   * Anything other than exactly two characters is ignored.
   */
  @JavascriptInterface fun setSymbol(tableAndCode: String) { if (tableAndCode.length == 2) station.symbol = tableAndCode }
  @JavascriptInterface fun setComment(c: String) { station.comment = c.take(43) }
  @JavascriptInterface
  fun beaconNow(): Boolean {
    return station.beaconNow(alsoIs = station.isClient() != null)
  }
  /**
   * The value is stored unchecked, and stop later resets it to 0.
   */
  @JavascriptInterface fun setBeaconInterval(seconds: Int) { station.setBeaconInterval(seconds) }
}
