/*
 * Moves KV4P radio audio between the radio channel, Android audio devices and JavaScript in the
 * WebView. Received ADPCM frames come in through onRxAdpcm, are decoded once, and go to a lazily
 * created AudioTrack and to any registered RX sinks. Transmit audio flows the other way, either
 * from a live microphone thread started by voiceTx or from a PCM buffer given to transmitPcm, and
 * is encoded and sent frame by frame with command 12. The shared volatile flags play, speaker,
 * micGain and txRun are how the JavaScript thread, the radio callback thread and the mic thread
 * coordinate.
 */
package com.dorsavo.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.ranges.coerceIn
import org.json.JSONObject

/**
 * The RadioAudio engine for the KV4P. RX audio arrives as IMA ADPCM frames
 * from Kv4pChannelBridge, is decoded once and handed to the speaker
 * AudioTrack and/or the registered RX sinks. TX audio (the live mic or a
 * PCM buffer) is IMA-encoded and sent back through Kv4pChannelBridge; the
 * mic gain knob scales the mic PCM before encoding.
 */
class Kv4pAudioBridge(private val context: Context, private val webView: WebView) : RadioAudio {

    companion object {
        private const val TAG = "Kv4pAudio"
        private const val RATE = 16000      // firmware sample rate
        /**
         * Set in init, so the most recently constructed bridge is the one other code reaches
         * through this field.
         */
        @Volatile var instance: Kv4pAudioBridge? = null
    }

    init { instance = this }

    override val needsPreEmphasis = false
    /**
     * Copy-on-write lets onRxAdpcm iterate the sinks while other threads add or remove them,
     * without locking.
     */
    private val sinks = CopyOnWriteArrayList<Armor26AudioBridge.RxSink>()
    override fun addRxSink(s: Armor26AudioBridge.RxSink) { sinks.add(s) }
    override fun removeRxSink(s: Armor26AudioBridge.RxSink) { sinks.remove(s) }
    /**
     * Read fresh on every access, so it follows whatever channel bridge is current and can be null
     * at any call.
     */
    private val radio: Kv4pChannelBridge? get() = Kv4pChannelBridge.instance

    @Volatile private var play = false     // speaker consumer
    @Volatile private var speaker = true
    @Volatile private var micGain = 1.0
    @Volatile private var lastError = ""

    private var track: AudioTrack? = null
    /**
     * Counts frames handed to the track since it was created, and is compared with the playback
     * head to measure how far the writes are ahead.
     */
    private var written = 0L
    @Volatile private var txRun = false
    private var txThread: Thread? = null

    private val leveler = RxLeveler(RATE)   // RX auto-level

    @JavascriptInterface fun isAvailable(): Boolean = Kv4pChannelBridge.find(context) != null
    @JavascriptInterface fun getLastError(): String = lastError
    @JavascriptInterface fun setSpeaker(on: Boolean) { speaker = on }
    /**
     * Out-of-range requests are clamped rather than rejected, so 5.0 becomes 3.0 and 0.1 becomes
     * 0.5.
     */
    @JavascriptInterface fun setMicGain(g: Double) { micGain = g.coerceIn(0.5, 3.0) }

    /** rx-out armed: start the speaker consumer. Returns whether the radio
     *  is currently open. */
    @JavascriptInterface
    fun startRx(): Boolean {
        // The track itself is not created here; ensureTrack builds it when the first decoded frame
        // arrives while play and speaker are both true.
        play = true
        return radio?.isOpen() == true
    }

    /** rx-out disarmed. With no RX sinks, stop playback entirely; otherwise
     *  only stop the speaker copy so the sinks keep receiving audio. */
    @JavascriptInterface
    fun stopRx(): Boolean {
        // Disarming while sinks are registered only clears play, so the speaker setting is kept
        // for the next startRx and the track stays allocated.
        if (sinks.isEmpty()) { play = false; stopTrack() } else play = false
        return true
    }

    // ---------- lifecycle ----------

    internal fun attach() { }
    /**
     * TX is stopped first so the mic thread is joined before the speaker track is released.
     */
    internal fun detach() { voiceTx(false); stopTrack() }

    // ---------- RX: firmware ADPCM → IMA decode → consumers ----------

    private fun ensureTrack(): AudioTrack? {
        track?.let { return it }
        return try {
            val minBuf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(minBuf, RATE))          // ≥ 0.5 s of 16-bit mono
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // On API 31 and later, playback starts after RATE / 8 = 2000 frames, which is 125 ms,
            // so a short first burst does not underrun right away.
            if (Build.VERSION.SDK_INT >= 31) try { t.setStartThresholdInFrames(RATE / 8) } catch (_: Throwable) {}
            t.play()
            // written restarts at zero with each new track because the new track's playback head
            // also starts at zero.
            track = t; written = 0L; t
        } catch (e: Exception) { lastError = "audio out: ${e.message}"; Log.e(TAG, lastError); null }
    }

    private fun stopTrack() {
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        track = null
    }

    /** One ADPCM RX frame from the radio: decode once, feed the speaker and
     *  the modem tap. */
    internal fun onRxAdpcm(src: ByteArray, off: Int, len: Int) {
        val pcm = ImaAdpcm.decode(src, off, len)
        if (pcm.size == 0) return

        // Half-duplex: while keyed up, drop RX audio so our own
        // transmission doesn't loop into the speaker or the sinks.
        if (txRun) return

        if (play && speaker) {                              // speaker copy
            val t = ensureTrack()
            if (t != null) {
                // The head position is masked to an unsigned 32-bit value before subtracting,
                // which gives the number of frames queued but not yet played.
                val queued = written - (t.playbackHeadPosition.toLong() and 0xffffffffL)
                // Writing stops once 8000 frames (500 ms) are queued, so a fast sender drops
                // frames instead of letting speaker latency grow. Non-blocking writes keep this
                // radio thread from stalling.
                if (queued < RATE / 2) {                    // always-ahead cap (~500 ms)
                    val f = FloatArray(pcm.size) { pcm[it] / 32768f }
                    // Only the speaker copy is leveled; the sinks below receive the unleveled
                    // decode.
                    leveler.process(f, f.size, 1)
                    // Scaling by 32767 and clamping to ±32767 keeps leveler overshoot from
                    // wrapping around when cast to Short.
                    val out = ShortArray(f.size) { (f[it] * 32767f).toInt().coerceIn(-32767, 32767).toShort() }
                    val n = t.write(out, 0, out.size, AudioTrack.WRITE_NON_BLOCKING)
                    if (n > 0) written += n
                }
            }
        }
        if (sinks.isNotEmpty()) {                           // modem tap
            // Each sink sample is the average of two consecutive decoded samples, which halves the
            // rate. A 5-sample frame gives 2 outputs, and the odd last sample is dropped.
            val halfRate = ShortArray(pcm.size / 2) { ((pcm[it * 2] + pcm[it * 2 + 1]) / 2).toShort() }
            for (s in sinks) try { s.onPcm(halfRate, halfRate.size) } catch (_: Exception) {}
        }
    }

    // ---------- TX: mic PCM → IMA → radio ----------

    @SuppressLint("MissingPermission")
    internal fun voiceTx(on: Boolean) {
        if (!on) {
            txRun = false
            // The join waits at most 400 ms, and the reference is cleared whether or not the
            // thread has finished.
            try { txThread?.join(400) } catch (_: Exception) {}
            txThread = null
            return
        }
        // Prevents a second mic thread while one is running.
        if (txRun) return
        txRun = true
        val th = Thread({
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            var rec: AudioRecord? = null
            try {
                rec = AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192))
            } catch (e: SecurityException) { lastError = "microphone permission"
            } catch (e: Exception) { lastError = "microphone: ${e.message}" }
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                // Clearing txRun here lets a later voiceTx(true) try again.
                rec?.release(); txRun = false
                radio?.notify("armor26Error", JSONObject().put("error", "The microphone didn't open."))
                return@Thread
            }
            // Each frame is filled completely before it is encoded, so every encode call sees
            // exactly 249 samples.
            val frameSamples = ImaAdpcm.BLOCK_SAMPLES       // samples per ADPCM frame
            val buf = ShortArray(frameSamples)
            // Encoder state is kept across all frames of one transmission and starts fresh for
            // each new thread.
            val st = IntArray(1)
            try {
                rec.startRecording()
                while (txRun) {
                    var got = 0
                    while (got < buf.size && txRun) {
                        val n = rec.read(buf, got, buf.size - got)
                        if (n <= 0) break
                        got += n
                    }
                    if (got < buf.size) break
                    val g = micGain
                    // Gain is clamped to the 16-bit range, so 20000 × 3.0 = 60000 becomes 32767.
                    if (g != 1.0) for (i in buf.indices) buf[i] = (buf[i] * g).toInt().coerceIn(-32768, 32767).toShort()
                    radio?.sendCmd(12, ImaAdpcm.encode(buf, 0, st), timeoutMs = 60L)
                }
            } catch (e: Exception) { Log.w(TAG, "mic: ${e.message}") } finally {
                try { rec.stop(); rec.release() } catch (_: Exception) {}
            }
        }, "kv4p-mic")
        // High priority helps keep capture running steadily so frames reach the radio in real
        // time.
        th.priority = Thread.MAX_PRIORITY
        th.start()
        txThread = th
    }

    // ---------- automatic TX: PCM → IMA between key-up and key-down ----------

    // Keys up, streams ADPCM frames paced to real time (with a small
    // always-ahead pad), keys down. Refuses to key while the radio reports
    // that it is receiving. Blocks for the audio duration.
    override fun transmitPcm(pcm: ShortArray, leadMs: Long, tailMs: Long, waitClearMs: Long): Boolean {
        // Returns false without keying when there is no radio or it isn't open.
        val r = radio ?: return false
        if (!r.isOpen()) return false

        // Half-duplex: never key over signal we're hearing.
        val gateUntil = SystemClock.elapsedRealtime() + waitClearMs
        // Polls every 50 ms until the channel is clear or waitClearMs has passed. If it is still
        // receiving at that point, the call gives up.
        while (r.receiving && SystemClock.elapsedRealtime() < gateUntil) Thread.sleep(50)
        if (r.receiving) return false

        // Lead/tail silence from the caller, then 2x upsampling with a
        // midpoint sample between each pair of input samples.
        val leadSrc = (RATE * leadMs / 1000L).toInt()
        // Silence lengths are sample counts at RATE. For example, tailMs = 200 gives 16000 × 200 /
        // 1000 = 3200 zero samples.
        val tailSrc = (RATE * tailMs / 1000L).toInt()

        // Output runs at RATE with two samples per input sample, so the input is treated as RATE /
        // 2 audio.
        val up = ShortArray(pcm.size * 2 + leadSrc + tailSrc)
        for (i in pcm.indices) {
            val p = pcm[i].toInt()
            // The last input sample has no successor, so it is paired with itself.
            val p2 = if (i + 1 < pcm.size) pcm[i + 1].toInt() else p
            up[leadSrc + i * 2] = p.toShort()
            up[leadSrc + i * 2 + 1] = ((p + p2) / 2).toShort()
        }
        val frameSamples = ImaAdpcm.BLOCK_SAMPLES           // samples per ADPCM frame
        // Rounds up to whole frames with zero padding. For example, 1000 samples become ((1000 +
        // 248) / 249) × 249 = 1245.
        val padded = up.copyOf(((up.size + frameSamples - 1) / frameSamples) * frameSamples)
        val st = IntArray(1)

        // If keying fails, the call returns before any frame is sent, and the finally block below
        // never runs.
        if (!r.keyData(true)) return false

        // Real-time pacing: sleep until each frame's playback deadline minus
        // a 120 ms pad.
        return try {
            val t0 = SystemClock.elapsedRealtime()
            for (i in 0 until padded.size / frameSamples) {
                r.sendCmd(12, ImaAdpcm.encode(padded, i * frameSamples, st), timeoutMs = 200L)
                // Frame i is due (i + 1) × 249 × 1000 / 16000 ms after t0, roughly 15.6 ms per
                // frame. Subtracting 120 ms means the first several frames go back to back, and
                // after that the sender stays about 120 ms ahead.
                val due = t0 + (i + 1L) * frameSamples * 1000L / RATE
                val wait = due - SystemClock.elapsedRealtime() - 120
                if (wait > 0) Thread.sleep(wait)
            }
            Thread.sleep(200)   // the last frames still need to air out
            true
        } finally {
            // Un-keying runs on every exit once keyed, including exceptions and thread
            // interruption during the sleeps.
            r.keyData(false)
        }
    }
}
