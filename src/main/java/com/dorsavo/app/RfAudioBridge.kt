/*
 * The audio half of RfChannelBridge's intercom module. The module's speaker output runs through
 * the amplifier that the AMP ioctl switches; its receive audio reaches the phone's codec input,
 * where an RX thread reads it at 8 kHz for the RX sinks. Keying is the PTT ioctl on the intercom
 * device: voice PTT keys with the microphone switched to the module; transmitPcm switches the
 * microphone off, keys and plays the PCM on the codec output into the module. A failed ioctl is
 * reported with its errno.
 */
package com.dorsavo.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class RfAudioBridge(private val context: Context, private val webView: WebView) : RadioAudio {

    companion object {
        private const val TAG = "RfAudio"
        private const val SR = RadioAudio.SR
        private const val IOCTL_PTT = 0x4902
        private const val IOCTL_AMP_SPEAKER = 0x4906
        private const val IOCTL_MIC_SWITCH = 0x4907
        private const val IOCTL_AMP_ARG = 0x03
        private const val VOICE_RMS = 300.0     // an RX block louder than this is a signal
        // The intercom device RfChannelBridge powers; dorsavo.devRoot is a test run's device root.
        private val DEV_INTERCOM = System.getProperty("dorsavo.devRoot", "") + "/dev/intercom_device"

        @Volatile var instance: RfAudioBridge? = null
    }

    init { instance = this }

    override val needsPreEmphasis: Boolean = false  // the module's mic input pre-emphasizes

    private val sinks = CopyOnWriteArrayList<Armor26AudioBridge.RxSink>()
    @Volatile private var rxRun = false
    @Volatile private var rxThread: Thread? = null
    @Volatile private var txActive = false
    @Volatile private var lastVoiceNs = 0L
    @Volatile private var lastError = ""
    @Volatile private var txLevel = 1.0

    override fun addRxSink(s: Armor26AudioBridge.RxSink) { sinks.add(s); if (!rxRun) startRx() }
    override fun removeRxSink(s: Armor26AudioBridge.RxSink) { sinks.remove(s) }

    @JavascriptInterface fun isAvailable(): Boolean = NativeIoctl.isAvailable() && File(DEV_INTERCOM).exists()
    @JavascriptInterface fun getLastError(): String = lastError
    @JavascriptInterface fun setTxLevel(level: Double) { txLevel = level.coerceIn(0.05, 1.0) }

    /** Module speaker on or off through the amplifier. */
    @JavascriptInterface
    fun setSpeaker(on: Boolean): Boolean = ioctl(IOCTL_AMP_SPEAKER, if (on) IOCTL_AMP_ARG else 0, "speaker")

    /** Voice PTT: the microphone goes to the module while keyed. */
    @JavascriptInterface
    fun voiceTx(on: Boolean): Boolean {
        if (!on) { val ok = ioctl(IOCTL_PTT, 0, "unkey"); notifyPwa(if (rxRun) "rx" else "idle"); return ok }
        if (!ioctl(IOCTL_MIC_SWITCH, 1, "microphone") || !ioctl(IOCTL_PTT, 1, "key")) return false
        notifyPwa("tx")
        return true
    }

    /** RX tap: reads the module's audio from the codec input and feeds the sinks. */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun startRx(): Boolean {
        if (rxRun) return true
        val min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) { lastError = "audio in: no buffer size"; return false }
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2)
        } catch (e: Exception) { lastError = "audio in: ${e.message}"; return false }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); lastError = "The audio input didn't open."; return false }
        rxRun = true
        rxThread = Thread({
            val buf = ShortArray(SR / 50)                  // 20 ms blocks
            try {
                rec.startRecording()
                notifyPwa("rx")
                while (rxRun) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n <= 0) continue
                    var e = 0.0
                    for (i in 0 until n) e += buf[i].toDouble() * buf[i]
                    if (Math.sqrt(e / n) > VOICE_RMS) lastVoiceNs = System.nanoTime()
                    if (!txActive) for (s in sinks) try { s.onPcm(buf, n) } catch (e: Exception) { Log.w(TAG, "sink: ${e.message}") }
                }
            } catch (e: Exception) { Log.e(TAG, "rx loop: ${e.message}") }
            finally {
                try { rec.stop() } catch (_: Exception) {}
                rec.release()
                notifyPwa("idle")
            }
        }, "rf-rx").apply { isDaemon = true; start() }
        return true
    }

    @JavascriptInterface
    fun stopRx(): Boolean {
        if (sinks.isNotEmpty()) return true                // the sinks keep receiving
        rxRun = false
        try { rxThread?.join(500) } catch (_: Exception) {}
        rxThread = null
        return true
    }

    /** Waits for a clear channel, keys with the microphone off, plays [pcm], unkeys. */
    override fun transmitPcm(pcm: ShortArray, leadMs: Long, tailMs: Long, waitClearMs: Long): Boolean {
        val until = System.nanoTime() + waitClearMs * 1_000_000
        while (busy() && System.nanoTime() < until) Thread.sleep(50)
        if (busy()) { lastError = "The channel is busy."; return false }
        val lv = txLevel
        val scaled = if (lv >= 0.999) pcm else ShortArray(pcm.size) { (pcm[it] * lv).toInt().toShort() }
        txActive = true
        try {
            if (!ioctl(IOCTL_MIC_SWITCH, 0, "microphone") || !ioctl(IOCTL_PTT, 1, "key")) return false
            notifyPwa("tx")
            Thread.sleep(leadMs)
            playBlocking(scaled)
            Thread.sleep(tailMs)
            return true
        } finally {
            ioctl(IOCTL_PTT, 0, "unkey")
            ioctl(IOCTL_MIC_SWITCH, 1, "microphone")
            txActive = false
            notifyPwa(if (rxRun) "rx" else "idle")
        }
    }

    private fun busy() = lastVoiceNs != 0L && System.nanoTime() - lastVoiceNs < 400_000_000L

    private fun playBlocking(pcm: ShortArray) {
        val track = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            AudioFormat.Builder().setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            maxOf(pcm.size * 2, 2), AudioTrack.MODE_STATIC, 0)
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            Thread.sleep(pcm.size * 1000L / SR + 60)      // until played
        } finally {
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }

    private fun ioctl(cmd: Int, arg: Int, what: String): Boolean {
        if (NativeIoctl.ioctlInt(DEV_INTERCOM, cmd, arg)) return true
        lastError = "The radio's $what control failed (error ${NativeIoctl.lastErrno()})."
        Log.e(TAG, lastError)
        return false
    }

    private fun notifyPwa(v: String) {
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent('armor26Audio','$v')}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
}
