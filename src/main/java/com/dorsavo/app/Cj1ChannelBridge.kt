/*
 * The CJ1 handheld: a ComJot module on a control port (programmed through ComJotChannelBridge's
 * protocol) plus the module's voice port, /dev/ttyS0 at 230400, which carries the audio frames
 * Cj1AudioBridge reads and writes. PTT is the module's dmrptt GPIO line (1 released, 0 keyed).
 * Opening attaches Cj1AudioBridge to the voice port; keying starts its TX (mic or data PCM).
 */
package com.dorsavo.app

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class Cj1ChannelBridge(private val context: Context, private val webView: WebView) {

    companion object {
        private const val TAG = "Cj1Channel"
        // dorsavo.devRoot is a test run's device root; unset on a phone.
        private val ROOT = System.getProperty("dorsavo.devRoot", "")
        private val VOICE_PORT = "$ROOT/dev/ttyS0"
        private const val VOICE_PORT_BAUD = 230400
        private val GPIO_DMRPTT = "$ROOT/sys/devices/platform/dmr_gpio/dmrptt"

        @Volatile var instance: Cj1ChannelBridge? = null

        /** A CJ1 handheld, by its model name (CJ1, CJ-1, CJ 1). */
        fun isCj1(): Boolean = Build.MODEL.replace("-", "").replace(" ", "").contains("CJ1", ignoreCase = true)
    }

    init { instance = this }

    private val ctl = ComJotChannelBridge(context, webView)
    @Volatile var voiceIn: InputStream? = null
        private set
    @Volatile var voiceOut: OutputStream? = null
        private set
    @Volatile private var lastError = ""

    private val audio: Cj1AudioBridge? get() = Cj1AudioBridge.instance

    /** Control and voice ports both open. */
    @get:JavascriptInterface
    val isOpen: Boolean get() = voiceOut != null && ctl.isOpen()

    @JavascriptInterface fun getLastError(): String = lastError

    @JavascriptInterface
    @Synchronized
    fun open(): Boolean {
        if (isOpen) return true
        if (!ctl.open()) { lastError = "The radio's control port didn't open."; return false }
        try {
            Runtime.getRuntime().exec(arrayOf("su", "-c", "stty -F $VOICE_PORT $VOICE_PORT_BAUD raw -echo")).waitFor()
        } catch (e: Exception) { Log.w(TAG, "stty: ${e.message}") }
        try {
            voiceIn = FileInputStream(VOICE_PORT)
            voiceOut = FileOutputStream(VOICE_PORT)
        } catch (e: Exception) {
            closePorts()
            lastError = "The radio's audio port didn't open: ${e.message}"
            return false
        }
        lastError = ""
        audio?.attach()
        notify("cj1State", "open")
        return true
    }

    @JavascriptInterface
    fun close() {
        if (voiceOut == null && !ctl.isOpen()) return
        audio?.detach()
        ptt(false)
        closePorts()
        notify("cj1State", "closed")
    }

    private fun closePorts() {
        try { voiceIn?.close() } catch (_: Exception) {}
        try { voiceOut?.close() } catch (_: Exception) {}
        voiceIn = null; voiceOut = null
        ctl.close()
    }

    @JavascriptInterface
    fun setDmrChannel(rxFreqHz: Int, txFreqHz: Int, localId: Int, contact: Int, contactType: Int,
                      colorCode: Int, timeSlot: Int, highPower: Boolean): Boolean =
        isOpen && ctl.setDmrChannel(rxFreqHz, txFreqHz, localId, contact, contactType, colorCode, timeSlot, highPower)

    @JavascriptInterface
    fun setAnalogChannel(rxFreqHz: Int, txFreqHz: Int, flagE: Boolean, flagF: Boolean, squelch: Int,
                         txToneType: Int, txToneCode: Int, rxToneType: Int, rxToneCode: Int, flagWide: Boolean): Boolean =
        isOpen && ctl.setAnalogChannel(rxFreqHz, txFreqHz, flagE, flagF, squelch, txToneType, txToneCode, rxToneType, rxToneCode, flagWide)

    @JavascriptInterface fun getVersion(): String? = if (isOpen) ctl.getVersion() else null

    /** Keys the radio and starts TX audio on the voice port. False (and unkeyed) on failure. */
    @JavascriptInterface
    fun keyTx(): Boolean {
        if (!isOpen) return false
        if (!ptt(true)) { lastError = "The radio didn't key."; return false }
        val err = audio?.voiceTx(true) ?: "radio audio is not set up"
        if (err.isEmpty()) return true
        lastError = err
        ptt(false)
        notify("armor26Error", JSONObject().put("error", err))
        return false
    }

    @JavascriptInterface
    fun unkeyTx() {
        audio?.voiceTx(false)
        ptt(false)
        notify("armor26Audio", "idle")
    }

    // The PTT line is written directly where it is writable, else through a root shell.
    private fun ptt(on: Boolean): Boolean {
        val v = if (on) "0" else "1"
        try { File(GPIO_DMRPTT).writeText(v); return true } catch (_: Exception) {}
        return try {
            Runtime.getRuntime().exec(arrayOf("su", "-c", "echo $v > $GPIO_DMRPTT")).waitFor() == 0
        } catch (e: Exception) { Log.w(TAG, "ptt: ${e.message}"); false }
    }

    fun notify(event: String, data: JSONObject) = notify(event, data.toString())

    fun notify(event: String, data: String) {
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(event) + "," + JSONObject.quote(data) + ")}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
}
