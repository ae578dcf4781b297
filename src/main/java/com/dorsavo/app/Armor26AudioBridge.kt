/*
 * Carries 8 kHz mono 16-bit radio audio between the WebView page and the Armor-26 hardware.
 * Receiving uses one of two paths. With the DMR009 module present, the module's sink callback
 * delivers the PCM. Without it, a daemon thread reads the camcorder input, applies gain and plays
 * the result. Either path hands each buffer to the RF recorder and to the registered RxSinks.
 * transmitPcm scales the PCM, sets txActive so the receive feeds go quiet, and plays the audio
 * inside Armor26ChannelBridge.withTx. Volatile fields are shared between JavaScript-interface
 * calls and the audio threads, and only the most recently constructed bridge is kept in instance.
 */
package com.dorsavo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Armor-26 radio audio bridge.
 *
 * TX: PCM is played through the DMR009 module when present, else through an AudioTrack
 *     (tunable usage + optional output device) while Armor26ChannelBridge keys the radio.
 * RX: PCM comes from the DMR009 module or the camcorder input, and is played on the
 *     speaker and fed to the RF recorder and the capture sinks.
 *
 * Fixed 8 kHz mono int16.
 */
class Armor26AudioBridge(
    private val context: Context,
    private val webView: WebView
) : RadioAudio {

    init {
        // The previous bridge is shut down before this one becomes instance, so its receive loop
        // and module receive stop. Any exception from it is swallowed, so construction never fails
        // because of it.
        instance?.let { if (it !== this) try { it.shutdownForReplace() } catch (_: Exception) {} }   // stop the replaced bridge first
        instance = this
    }

    /**
     * This is the running flag checked by startRx and addRxSink, and it is also the loop condition
     * of the codec receive thread. Clearing it ends that loop after the current read.
     */
    @Volatile private var rxRun = false
    @Volatile private var rxThread: Thread? = null
    /**
     * Both receive paths read this on every buffer, and it is set only around transmitPcm. While
     * it is true, codec speaker playback, the recorder feed and the sinks are all skipped.
     */
    @Volatile private var txActive = false   // while transmitting, mute RX
    @Volatile private var txDeviceId = 0     // 0 = system default, else AudioDeviceInfo.id for the output
    /**
     * Each codec-path sample is multiplied by this value and then clamped to int16. For example,
     * gain 12 turns 3000 into 36000, which is clamped to 32767.
     */
    @Volatile private var gain = 12           // RX digital gain (1..64)
    @Volatile private var speaker = true      // mirrored to the DMR009 module
    @Volatile private var txUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION  // TX playback usage (see setTxRoute)
    /**
     * transmitPcm uses this. A level of 0.999 or above sends the PCM unscaled.
     */
    @Volatile private var txLevel = 0.8       // playback volume 0.05..1

    // capture sinks, fed from the RX path
    private val sinks = CopyOnWriteArrayList<RxSink>()
    /**
     * On the codec path the same array is reused for the next read, so a sink must copy anything
     * it keeps. Only the first n samples are valid.
     */
    fun interface RxSink { @Throws(JSONException::class) fun onPcm(pcm: ShortArray, n: Int) }

    // DMR009 audio module (if present, preferred over the codec path)
    private val module: Dmr009Audio? by lazy { if (Armor26ChannelBridge.isDmr009() && Dmr009Audio.available) Dmr009Audio() else null }
    /**
     * The gain is clamped to 0.5..6.0 before it reaches the module. Without a module this call and
     * setSquelchGate do nothing.
     */
    @JavascriptInterface fun setMicGain(g: Double) { module?.setMicGain(g.coerceIn(0.5, 6.0)) }
    @JavascriptInterface fun setSquelchGate(on: Boolean) { module?.setSquelchGate(on) }

    // Module volume level reported to the PWA: 2 with the DMR009 module, else 8.
    @JavascriptInterface fun moduleVolume(): Int = if (module != null) 2 else 8
    /**
     * This does nothing without a module. hasNoiseTailFilter reports whether the setting can take
     * effect.
     */
    @JavascriptInterface fun setNoiseTailFilter(on: Boolean): Unit { module?.setTailFilter(on) }
    @JavascriptInterface fun hasNoiseTailFilter(): Boolean = module != null
    /**
     * The recorder is created on first use, under rfrec in the app files directory. The rec* calls
     * pass their ids straight through, and both receive paths feed it while not transmitting.
     */
    private val recorder: RfRecorder by lazy { RfRecorder(File(context.filesDir, "rfrec")) }
    @JavascriptInterface fun recStart(id: String): Boolean = recorder.start(id)
    @JavascriptInterface fun recStop(id: String): Int = recorder.stop(id)
    @JavascriptInterface fun recDrop(id: String) = recorder.drop(id)
    @JavascriptInterface fun recGet(id: String): String = recorder.get(id)
    @JavascriptInterface fun recList(): String = recorder.list()
    /** Voice PTT: start/stop mic TX on the DMR009 module. Returns an error text, or "" on success / without a module. */
    fun voiceTx(on: Boolean): String { val t = module ?: return ""; return if (on) t.startMicTx() else { t.stopMicTx(); "" } }

    // Re-register the DMR009 module.
    fun reRegister() { module?.reRegister() }

    // Adding a sink starts RX if it isn't running yet.
    override fun addRxSink(s: RxSink) { sinks.add(s); if (!rxRun) startRx() }
    override val needsPreEmphasis: Boolean get() = false
    /**
     * Removing the last sink leaves receive running.
     */
    override fun removeRxSink(s: RxSink) { sinks.remove(s) }

    /**
     * Callers pass only the fixed words rx, tx or idle. Evaluation is posted to the WebView's
     * thread because callers run on audio and worker threads.
     */
    private fun notifyPwa(v: String) {
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent('armor26Audio','$v')}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    @JavascriptInterface fun isAvailable(): Boolean = Armor26ChannelBridge.isArmor26
    @JavascriptInterface fun getLastError(): String = lastError
    /**
     * Only the module path sets this, to the text returned by the module's startRx; it is empty on
     * success.
     */
    @Volatile private var lastError = ""

    /** RX level control (1..64): how loud the PWA receives + feeds its decoders. Live. */
    @JavascriptInterface fun setGain(g: Int) { gain = g.coerceIn(1, 64) }

    // ── RF capture ────────────────────────────────────────────────────────────────
    // Listens for up to N transmissions, cuts each to a WAV and uploads it to rfcap.php
    // tagged with the callsign.
    @Volatile private var capSink: RxSink? = null
    /**
     * Arming replaces any earlier capture sink. The sink runs on the receive thread and keeps a
     * ring of recent samples. It measures the RMS of every 20 ms block and starts a recording when
     * a block is loud relative to an adaptive floor. A recording ends after about 0.6 s of quiet
     * or when its buffer is full, and each one is uploaded on its own thread. A count of 0 or less
     * just reports done.
     */
    @JavascriptInterface fun captureArm(count: Int, callsign: String): Boolean {
        capSink?.let { removeRxSink(it) }; capSink = null
        if (count <= 0) { capEvent("{\"state\":\"done\"}"); return true }
        // For example, "dl1abc/p" becomes "DL1ABCP", with at most 10 characters, so it can go into
        // the query string as it is.
        val cs = callsign.uppercase().replace(Regex("[^A-Z0-9]"), "").take(10)
        // This counts the recordings still wanted. It is decremented as each recording ends and
        // read by the done check.
        var left = count.coerceIn(1, 20)
        val pre = ShortArray(12000)            // 1.5 s pre-roll so a fast-keyed transmission isn't clipped
        // prePos counts every sample ever written. Modulo the ring size it gives the write index,
        // and min(prePos, size) gives how much of the ring is filled.
        var prePos = 0L
        var rec: ShortArray? = null; var recN = 0; var quiet = 0; var peak = 0
        var floor = 200.0                      // adaptive noise floor; signal must rise well above it
        val blk = ShortArray(160); var bn = 0  // 20 ms analysis block
        // The 30-minute limit is checked only at the end of each callback, so it can end the
        // capture only while PCM is arriving.
        val hardStop = System.currentTimeMillis() + 30 * 60 * 1000L
        val sink = RxSink { pcm, n ->
            for (i in 0 until n) {
                val v = pcm[i]
                // Every sample goes into the ring, even during a recording, so it always holds the
                // last 1.5 s.
                pre[(prePos % pre.size).toInt()] = v; prePos++
                rec?.let { if (recN < it.size) it[recN++] = v }
                blk[bn++] = v
                if (bn == blk.size) {
                    bn = 0
                    var e = 0.0; var pk = 0
                    for (x in blk) { e += x.toDouble() * x; pk = max(pk, abs(x.toInt())) }
                    // fl is the block's RMS. For example, a block of constant ±1000 gives 1000.
                    val fl = sqrt(e / blk.size)
                    if (rec == null) {
                        // The start threshold is max(400, 4 × floor). With the initial floor of
                        // 200 a block needs RMS above 800; with a floor of 80 it needs above 400.
                        if (fl > maxOf(400.0, floor * 4) && left > 0) {       // start: loud AND well above the floor
                            // The available pre-roll, up to 12000 samples, is copied oldest first,
                            // beginning at prePos − have. The buffer holds that plus 80000
                            // samples, which is 10 s.
                            val have = minOf(prePos, pre.size.toLong()).toInt()
                            val nb = ShortArray(80_000 + have)
                            val start = prePos - have
                            for (j in 0 until have) nb[j] = pre[((start + j) % pre.size).toInt()]
                            // The peak restarts from the triggering block, so pre-roll samples
                            // never raise it.
                            rec = nb; recN = have; quiet = 0; peak = pk
                            capEvent("{\"state\":\"recording\",\"left\":$left}")
                        } else { floor = floor * 0.98 + fl * 0.02 }           // track the avg noise floor
                    } else {
                        peak = max(peak, pk)
                        // Ending uses 3 × floor rather than 4 ×, so a level hovering near the
                        // start threshold does not end the recording at once. The floor is frozen
                        // while recording, because it is updated only when rec is null. Thirty
                        // blocks of 20 ms make the 0.6 s.
                        quiet = if (fl < maxOf(400.0, floor * 3)) quiet + 1 else 0   // end: ~0.6 s below the threshold
                        // A recording also ends when its buffer fills, which is 10 s after the
                        // pre-roll.
                        if (quiet >= 30 || recN >= rec!!.size) {
                            // copyOf trims the recording to recN samples. Clearing rec makes the
                            // next block look for a new start. left drops before the upload, so
                            // the upload event reports what remains after this recording.
                            val pcmOut = rec!!.copyOf(recN); rec = null; left--
                            val p = peak; val c = cs
                            // The network work runs off the receive callback; p and c are fixed
                            // copies taken for the thread.
                            Thread { upload(c, pcmOut, p, left) }.start()
                        }
                    }
                }
            }
            // This fires right after the last recording closes, or at the time limit. A sink can
            // remove itself here because CopyOnWriteArrayList iterates over a snapshot.
            if ((System.currentTimeMillis() > hardStop) || (left <= 0 && rec == null)) {
                capSink?.let { removeRxSink(it) }; capSink = null; capEvent("{\"state\":\"done\"}")
            }
        }
        // capSink is set before adding the sink, so the done check inside it can find and remove
        // it.
        capSink = sink
        // addRxSink starts receive if it is not already running.
        addRxSink(sink)
        capEvent("{\"state\":\"armed\",\"left\":$left}")
        return true
    }
    private fun capEvent(json: String) {
        // JSONObject.quote turns the JSON into a JS string literal, so the page receives a string
        // argument.
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent('rfCapture'," + JSONObject.quote(json) + ")}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
    /**
     * The method builds a 44-byte WAV header: RIFF/WAVE, PCM format 1, mono, 8000 Hz, byte rate
     * 16000, block align 2 and 16 bits. It appends the samples in little-endian order, POSTs the
     * result and reports uploaded or failed. Any exception reports failed along with its message.
     */
    private fun upload(cs: String, pcm: ShortArray, peak: Int, left: Int) {
        try {
            val d = pcm.size
            // For example, 12000 samples give 24000 data bytes, a RIFF size of 24036 and a buffer
            // of 24044 bytes.
            val buf = ByteBuffer.allocate(44 + d * 2).order(ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray()).putInt(36 + d * 2).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SR)
                .putInt(SR * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(d * 2)
            for (s in pcm) buf.putShort(s)
            val url = URL("https://uploads.example/rfcap.php?cs=$cs&peak=$peak&n=$d")
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 10000; readTimeout = 20000
                setRequestProperty("Content-Type", "audio/wav")
            }
            c.outputStream.use { it.write(buf.array()) }
            // Only a 200 response counts as uploaded.
            val ok = c.responseCode == 200; c.disconnect()
            capEvent("{\"state\":\"" + (if (ok) "uploaded" else "failed") + "\",\"samples\":$d,\"peak\":$peak,\"left\":$left}")
        } catch (e: Exception) { capEvent("{\"state\":\"failed\",\"error\":" + JSONObject.quote(e.message ?: "upload") + "}") }
    }

    /** Speaker driven by the toggle (TX always mutes RX so our own signal isn't copied back). */
    @JavascriptInterface fun setSpeaker(on: Boolean) { speaker = on; module?.setSpeaker(on) }

    /** Start RX: DMR009 module if present, else the camcorder input. */
    @JavascriptInterface
    fun startRx(): Boolean {
        // On the codec path a repeat call returns true without starting a second thread. The
        // module path instead reinstalls the sink and calls the module's startRx again.
        if (rxRun && module == null) return true   // codec path already running; the module path re-arms
        if (!isAvailable()) return false
        module?.let { t ->
            t.setSpeaker(speaker)                 // keep the module's audio tied to the speaker toggle
            // Hand RX PCM to the recorder and sinks via the module's sink callback (audio thread).
            // Mute these feeds while transmitting so we don't capture our own TX.
            t.setSink { pcm, n ->
                if (!txActive) { try { recorder.feed(pcm, n) } catch (_: Exception) {} }  // feed the RF recorder
                // Each sink is guarded, so one that throws cannot stop the others or the audio
                // thread.
                if (!txActive) for (s in sinks) try { s.onPcm(pcm, n) } catch (e: Exception) { Log.w(TAG, "sink: ${e.message}") }
            }
            val e = t.startRx()
            lastError = e
            if (e.isNotEmpty()) { Log.e(TAG, e); return false }
            rxRun = true
            notifyPwa("rx")
            return true
        }
        // getMinBufferSize returns negative error codes, so both sizes must be positive before any
        // object is created. Each device then gets twice its minimum.
        val minIn = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val minOut = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minIn <= 0 || minOut <= 0) return false
        @Suppress("MissingPermission")
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SR,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minIn * 2)
        } catch (e: Exception) { Log.e(TAG, "camcorder input: ${e.message}"); return false }
        // A record that failed to initialize is released here, before any track exists.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }
        val track = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            AudioFormat.Builder().setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            minOut * 2, AudioTrack.MODE_STREAM, 0
        )
        // The flag is set before the thread starts, so a startRx or addRxSink during startup does
        // not start a second loop.
        rxRun = true
        rxThread = Thread({
            // minIn is in bytes, so half of it gives a short array of the same byte size.
            val buf = ShortArray(minIn / 2)
            try {
                rec.startRecording()
                track.play()
                notifyPwa("rx")
                while (rxRun) {
                    val n = rec.read(buf, 0, buf.size)
                    // Reads that return 0 or an error code are simply retried.
                    if (n <= 0) continue
                    // Gain is read once per buffer, so a setGain call takes effect from the next
                    // buffer.
                    val g = gain
                    for (i in 0 until n) {
                        val x = buf[i] * g
                        buf[i] = if (x > 32767) 32767 else if (x < -32768) -32768 else x.toShort()
                    }
                    // With the speaker off nothing is played, but the recorder and the sinks are
                    // still fed.
                    if (!speaker) {
                        // speaker off — stay silent
                    } else if (!txActive) track.write(buf, 0, n)    // play the received audio
                    // recorder + capture sinks, muted while transmitting
                    if (!txActive) {
                        try { recorder.feed(buf, n) } catch (_: Exception) {}   // feed the RF recorder
                        for (s in sinks) try { s.onPcm(buf, n) } catch (e: Exception) { Log.w(TAG, "sink: ${e.message}") }
                    }
                }
            } catch (e: Exception) { Log.e(TAG, "rx loop: ${e.message}") }
            finally {
                // Both devices are released however the loop ends, and the page is then told idle.
                try { rec.stop() } catch (_: Exception) {}; rec.release()
                try { track.stop() } catch (_: Exception) {}; track.release()
                notifyPwa("idle")
            }
        }, "armor26-rx").apply { isDaemon = true; start() }
        return true
    }

    @JavascriptInterface
    fun stopRx(): Boolean {
        // While any sink exists, such as an armed capture, stopping only silences the speaker and
        // leaves receive running for the sinks.
        if (sinks.isNotEmpty()) { speaker = false; module?.setSpeaker(false); return true }
        // On the module path the module's receive is stopped and the flag cleared. There is no
        // thread to join.
        module?.let { it.stopRx(); rxRun = false; notifyPwa("idle"); return true }
        rxRun = false
        // Clearing rxRun ends the codec loop. The join waits up to 500 ms for the thread to
        // release the devices.
        try { rxThread?.join(500) } catch (_: Exception) {}
        rxThread = null
        return true
    }

    /** Audio output devices as a JSON array (for the TX device picker). */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun listOutputDevices(): String {
        // The id of each entry is the value setTxRoute accepts as deviceId.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val arr = JSONArray()
        for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            arr.put(JSONObject().put("id", d.id).put("type", d.type)
                .put("name", d.productName.toString()).put("address", d.address))
        return arr.toString()
    }

    /** TX routing: the AudioAttributes usage for played TX audio and, when non-zero,
     *  the output device id (txDeviceId) to pin it to. */
    @JavascriptInterface
    fun setTxRoute(usage: String, deviceId: Int) {
        // Any unrecognized string falls back to voice communication.
        txUsage = when (usage) {
            "media" -> AudioAttributes.USAGE_MEDIA
            "alarm" -> AudioAttributes.USAGE_ALARM
            else -> AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        // Zero lets the system choose an output. A nonzero id is looked up again at each playback.
        txDeviceId = deviceId
    }

    /** TX playback volume, clamped to 0.05..1. */
    @JavascriptInterface
    fun setTxLevel(level: Double) { txLevel = level.coerceIn(0.05, 1.0) }

    /** Transmit a sine test tone (ms, hz) through transmitPcm. Runs off the calling thread
     *  (transmitPcm blocks). */
    @JavascriptInterface
    fun txTestTone(ms: Int, hz: Int): Boolean {
        // The duration is clamped to 200..10000 ms, at 8 samples per ms. For example, 1000 ms
        // gives 8000 samples.
        val n = ms.coerceIn(200, 10000) * SR / 1000
        // The amplitude is half scale, about 16383 at peak. hz is not clamped.
        val pcm = ShortArray(n) { i -> (0.5 * Short.MAX_VALUE * sin(2.0 * Math.PI * hz * i / SR)).toInt().toShort() }
        // The tone uses a 250 ms lead and a 150 ms tail. The transmit result is not reported, and
        // the call returns true at once.
        Thread { transmitPcm(pcm, 250, 150) }.start()
        return true
    }

    /**
     * Transmit PCM: scale it by txLevel, key the radio via Armor26ChannelBridge.withTx and
     * play it while keyed. RX feeds are muted meanwhile.
     */
    override fun transmitPcm(pcm: ShortArray, leadMs: Long, tailMs: Long, waitClearMs: Long): Boolean {
        // Without a channel bridge nothing is keyed and the method returns false.
        val bridge = Armor26ChannelBridge.instance
            ?: return false
        val lvl = txLevel
        // Scaling truncates toward zero. For example, level 0.8 turns 10000 into 8000.
        val scaled = if (lvl >= 0.999) pcm else ShortArray(pcm.size) { (pcm[it] * lvl).toInt().toShort() }
        // The flag is set before keying, so the receive feeds stay muted through the lead, the
        // playback and the tail.
        txActive = true
        notifyPwa("tx")
        return try {
            bridge.withTx(leadMs, tailMs, waitClearMs) { playBlocking(scaled) }
        } finally {
            txActive = false
            notifyPwa(if (rxRun) "rx" else "idle")
        }
    }

    /**
     * This must not return before the audio has played, because withTx unkeys once the block
     * returns.
     */
    private fun playBlocking(pcm: ShortArray) {
        // On the module path an error is only logged, and playback returns without the codec
        // track.
        module?.let {                          // DMR009 module: write audio straight to it
            val err = it.playPcm(pcm); if (err.isNotEmpty()) Log.e(TAG, err); return
        }
        // The static track is sized to the whole PCM in bytes, 2 per sample, so one write loads
        // all of it.
        val track = AudioTrack(
            AudioAttributes.Builder().setUsage(txUsage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            AudioFormat.Builder().setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            pcm.size * 2, AudioTrack.MODE_STATIC, 0
        )
        try {
            // Only force an explicit target device when one is chosen; otherwise let the system pick.
            if (txDeviceId != 0) {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // If the chosen device is no longer present, no preference is set and the system
                // routes the audio.
                am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == txDeviceId }
                    ?.let { track.preferredDevice = it }
            }
            track.write(pcm, 0, pcm.size)
            track.play()
            // The wait is samples / 8 ms plus a 60 ms margin. For example, 8000 samples wait 1060
            // ms.
            Thread.sleep(pcm.size * 1000L / SR + 60)   // block until played — withTx unkeys after
        } finally {
            // Stop and release run in finally, so the track is freed even if the sleep is
            // interrupted.
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }

    companion object {
        private const val TAG = "Armor26Audio"
        const val SR = RadioAudio.SR
        /**
         * Only init sets this, so it always refers to the most recently constructed bridge.
         */
        @Volatile var instance: Armor26AudioBridge? = null
            private set
    }

    // Called on the previous bridge when a new one replaces it: stops its RX.
    fun shutdownForReplace() {
        // This only clears the flag. The codec loop ends after its current read, and nothing waits
        // for the thread.
        rxRun = false
        try { module?.stopRx() } catch (_: Exception) {}   // stop module RX
    }
}
