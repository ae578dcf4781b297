/*
 * Moves CJ-1 audio between the radio's voice port streams and the phone. An RX thread parses fixed
 * 167-byte frames from the input stream, keeps RX activity state, hands samples to sinks and the
 * optional capture, then filters, levels and plays them on an AudioTrack. TX runs either a mic
 * thread feeding a queue plus a paced 10 ms sender thread, or one data thread streaming a prepared
 * buffer. Volatile flags are shared across these threads: rxGen ends old RX loops, and txOn stops
 * all TX threads and makes RX drop input. transmitPcm stores dataPcm before keying, so a TX start
 * while it is set streams that buffer instead of the mic.
 */
package com.dorsavo.app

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
import org.json.JSONObject
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque

/**
 * CJ-1 audio over the radio's voice port, with the same JS-facing surface and
 * armor26* RX events as [Armor26AudioBridge].
 *
 *   RX: 167-byte frames starting with bb 00 00 a0, carrying 80 s16le samples
 *       @ 8 kHz at offset 6. Non-silent frames mark RX as active, feed the
 *       RX sinks and are played on the speaker.
 *   TX: 80-sample s16le blocks written every 10 ms, from the mic or from a
 *       prepared PCM buffer.
 */
class Cj1AudioBridge(
    private val context: Context,
    private val webView: WebView,
) : RadioAudio {
    companion object {
        private const val TAG = "Cj1Audio"
        private const val RATE = RadioAudio.SR
        private const val SAMPLES = 80                 // 10 ms cadence
        /**
         * 4 header bytes, 2 more bytes, 160 sample bytes and 1 trailer byte make 167.
         */
        private const val FRAME = 167
        /**
         * Set by init, so the most recently constructed bridge is the one published here.
         */
        @Volatile var instance: Cj1AudioBridge? = null
    }

    // Transmitted data for this radio gets pre-emphasis.
    override val needsPreEmphasis: Boolean = true

    // Scale applied to the PCM sent by transmitPcm.
    @Volatile var txLevel: Double = 1.0
    /**
     * Playback needs both speaker and play to be true; sinks and capture ignore both flags.
     */
    @Volatile private var speaker = true
    /**
     * Set by startRx and cleared by stopRx.
     */
    @Volatile private var play = false

    /**
     * framesAll counts every header-matched frame. framesVoice counts non-silent frames since the
     * current RX burst began and is reset at each start.
     */
    @Volatile private var framesAll = 0L
    @Volatile private var framesVoice = 0L
    @Volatile private var bytesIn = 0L
    @Volatile private var txBlocks = 0L
    @Volatile private var rxActive = false
    /**
     * Start time of the current burst, the divisor base for voiceFps in status.
     */
    @Volatile private var rxStartAt = 0L
    /**
     * Stop flag read by every TX thread; rxLoop also discards input while it is set.
     */
    @Volatile private var txOn = false
    @Volatile private var lastError = ""

    // Receivers of every voiced RX frame's 80 DC-corrected samples, regardless
    // of speaker playback.
    private val sinks = CopyOnWriteArrayList<Armor26AudioBridge.RxSink>()
    override fun addRxSink(s: Armor26AudioBridge.RxSink) { sinks += s }
    override fun removeRxSink(s: Armor26AudioBridge.RxSink) { sinks -= s }

    // Raw RF capture: armed by captureArm, uploaded as WAV once a buffer is full.
    @Volatile private var capRx: ShortArray? = null
    /**
     * Write index into capRx; capTxN does the same for capTx.
     */
    @Volatile private var capRxN = 0
    @Volatile private var capTx: ShortArray? = null
    @Volatile private var capTxN = 0
    /**
     * Sanitised callsign placed in the upload query.
     */
    @Volatile private var capCs = ""
    @Volatile private var dataPcm: ShortArray? = null   // if set, TX plays this instead of the mic

    /**
     * Each attach and detach increments this. A loop runs only while the value it captured still
     * matches.
     */
    @Volatile private var rxGen = 0
    /**
     * Created lazily by ensureTrack and cleared by stopTrack; trackWritten counts frames written
     * since creation.
     */
    private var track: AudioTrack? = null
    private var trackWritten = 0L
    private val leveler = RxLeveler(RATE)

    private fun radio(): Cj1ChannelBridge? = Cj1ChannelBridge.instance

    init { instance = this }

    /** Data TX: key the transmitter, send [pcm] (s16le @ 8 kHz) through the
     *  voice port as raw samples, unkey. Blocking.
     *  Returns false if the radio is not open or RX is still active after
     *  [waitClearMs]. [leadMs] of silence is prepended to the clip.
     *  Returns true iff [Cj1ChannelBridge.keyTx] succeeded; the transmitter is
     *  unkeyed in every case. [tailMs] extends the keyed period past the clip. */
    override fun transmitPcm(
        pcm: ShortArray,
        leadMs: Long,
        tailMs: Long,
        waitClearMs: Long,
    ): Boolean {
        // Without an open radio nothing is keyed and the method returns false.
        val r = radio() ?: return false
        if (!r.isOpen) return false
        // Wait for the channel to clear so we don't key over a station.
        val deadline = SystemClock.elapsedRealtime() + waitClearMs
        // Polls every 50 ms. A waitClearMs of 0 gives a single check.
        while (rxActive && SystemClock.elapsedRealtime() < deadline) Thread.sleep(50)
        if (rxActive) return false

        val lv = txLevel
        // At 0.999 or above the original array is used unscaled. At 0.5, a sample of 1000 becomes
        // 500.
        val scaled = if (lv >= 0.999) pcm else ShortArray(pcm.size) { (pcm[it] * lv).toInt().toShort() }
        // Zero samples: leadMs 100 gives 800 of them.
        val lead = ShortArray((RATE * leadMs / 1000).toInt())
        // Set before keyTx so that a TX start during keying picks the buffer up through voiceTx.
        dataPcm = lead + scaled
        return try {
            // Returning from inside try still runs the finally block, so a refused key is also
            // unkeyed.
            if (!r.keyTx()) return false                // rig refused PTT
            // Wait for playback to drain (~10 ms/block), then a little extra + tail.
            Thread.sleep(((dataPcm?.size ?: 0).toLong() * 1000 / RATE) + 80 + tailMs)
            true
        } finally {
            r.unkeyTx()                                 // always unkey
            // Cleared after unkeying so later TX starts use the mic again.
            dataPcm = null
        }
    }

    // ── JS interface ──────────────────────────────────────────────────────────
    @JavascriptInterface fun isAvailable(): Boolean = Cj1ChannelBridge.isCj1()
    @JavascriptInterface fun getLastError(): String = lastError
    @JavascriptInterface fun setSpeaker(on: Boolean) { speaker = on }

    /**
     * Returns true even when the radio is closed and nothing is attached. A second call starts a
     * new loop, and the old one exits because rxGen changed.
     */
    @JavascriptInterface fun startRx(): Boolean {
        play = true
        if (radio()?.isOpen == true) attach()
        return true
    }
    /**
     * Only stops playback; the RX loop keeps running and sinks are still fed.
     */
    @JavascriptInterface fun stopRx(): Boolean { play = false; stopTrack(); return true }

    /**
     * voiceFps is voice frames per elapsed ms times 1000, so 250 frames in 2500 ms gives 100.
     * maxOf avoids a zero divisor.
     */
    @JavascriptInterface fun status(): String = JSONObject()
        .put("framesAll", framesAll).put("framesVoice", framesVoice).put("bytesIn", bytesIn)
        .put("txBlocks", txBlocks).put("rxActive", rxActive).put("tx", txOn)
        .put("voiceFps", if (rxActive && rxStartAt > 0)
            framesVoice * 1000.0 / maxOf(1L, SystemClock.elapsedRealtime() - rxStartAt) else 0.0)
        .put("capRx", capRx != null).put("capTx", capTx != null)
        .put("error", lastError)
        .toString()

    @JavascriptInterface
    fun captureArm(seconds: Int, callsign: String): Boolean {
        // Uppercases, strips everything but A–Z and 0–9, and keeps 10 characters, so "ab-1 cd"
        // becomes "AB1CD".
        capCs = callsign.uppercase().replace(Regex("[^A-Z0-9]"), "").take(10)
        // 30 seconds is clamped to 20, giving 160000 samples; 0 becomes 1, giving 8000.
        val n = seconds.coerceIn(1, 20) * RATE
        // Re-arming replaces both buffers, restarting RX and TX capture from zero.
        capRx = ShortArray(n); capRxN = 0
        capTx = ShortArray(n); capTxN = 0
        return true
    }

    /**
     * which is 0 for RX and 1 for TX.
     */
    private fun capPut(which: Int, src: ShortArray, n: Int) {
        // Null means the capture was never armed or has already been handed to upload.
        val buf = (if (which == 0) capRx else capTx) ?: return
        var k = if (which == 0) capRxN else capTxN
        // Clamps the copy to the remaining space, so extra samples in the last block are dropped.
        val m = minOf(n, buf.size - k)
        System.arraycopy(src, 0, buf, k, m); k += m
        if (which == 0) capRxN = k else capTxN = k
        if (k >= buf.size) {
            // Clearing the field makes later calls return early, so each armed buffer is uploaded
            // once. The upload runs on its own thread so the RX and mic threads are not blocked by
            // network I/O.
            if (which == 0) capRx = null else capTx = null
            Thread { upload(if (which == 0) "rx" else "tx", buf) }.start()
        }
    }

    private fun upload(tag: String, pcm: ShortArray) {
        try {
            // 44-byte WAV header for mono 16-bit PCM at RATE, byte rate RATE*2 and block align 2.
            // 8000 samples give a 16044-byte array with a RIFF size of 16036.
            val bb = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            bb.put("RIFF".toByteArray()); bb.putInt(36 + pcm.size * 2)
            bb.put("WAVE".toByteArray()); bb.put("fmt ".toByteArray()); bb.putInt(16)
            bb.putShort(1); bb.putShort(1); bb.putInt(RATE); bb.putInt(RATE * 2)
            bb.putShort(2); bb.putShort(16); bb.put("data".toByteArray()); bb.putInt(pcm.size * 2)
            for (s in pcm) bb.putShort(s)
            val c = (URL("https://capture.example/rfcap.php?cs=$capCs&peak=0&n=${pcm.size}&tag=cj1$tag")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 10000; readTimeout = 20000
                setRequestProperty("Content-Type", "audio/wav")
            }
            c.outputStream.use { it.write(bb.array()) }
            // Only HTTP 200 counts as uploaded; any other code reports failed.
            val uploadOk = c.responseCode == 200
            c.disconnect()
            radio()?.notify("rfCapture", JSONObject()
                .put("state", if (uploadOk) "uploaded" else "failed").put("src", "cj1$tag").put("samples", pcm.size))
        } catch (e: Exception) {
            // Any exception, including a connect or read timeout, is reported as failed with its
            // message.
            radio()?.notify("rfCapture", JSONObject().put("state", "failed").put("error", e.message ?: "upload"))
        }
    }

    // ── RX ──────────────────────────────────────────────────────────────────
    internal fun attach() {
        // Incrementing first means any older loop sees a mismatch at its next check.
        rxGen++; val gen = rxGen
        Thread({ rxLoop(gen) }, "cj1-rx").apply { isDaemon = true }.start()
    }

    internal fun detach() {
        // The loop checks rxGen only after a read returns, so it ends after its next read and then
        // sends the stop event.
        rxGen++                                          // ends rxLoop
        voiceTx(false)
        stopTrack()
    }

    /**
     * Returns the existing track when there is one. On a build failure it records lastError and
     * returns null, so that block is skipped and the next block tries again.
     */
    private fun ensureTrack(): AudioTrack? {
        track?.let { return it }
        return try {
            val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(min, RATE * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .also {
                    // On API 31+ playback waits for 480 frames (6 blocks, about 60 ms);
                    // runCatching ignores a refusal.
                    if (Build.VERSION.SDK_INT >= 31) runCatching { it.setStartThresholdInFrames(SAMPLES * 6) }
                    it.play()
                }
            // A new track's playback head starts over, so the written count restarts with it.
            trackWritten = 0
            track
        } catch (e: Exception) { lastError = "audio out: ${e.message}"; Log.e(TAG, lastError); null }
    }

    private fun stopTrack() {
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        track = null
    }

    private fun playBlock(pcm: ShortArray) {
        val t = ensureTrack() ?: return
        // The head position is treated as unsigned 32-bit so it does not go negative after
        // wrapping.
        val played = t.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        // 2000 frames at 8 kHz is 250 ms.
        if (trackWritten - played > 2000L) return // >~0.25 s backlog: drop, stay live
        val f = FloatArray(SAMPLES) { pcm[it] / 32768.0f }
        leveler.process(f, SAMPLES, 1)
        // Clamped to ±32767 after leveling so out-of-range floats cannot wrap.
        val out = ShortArray(SAMPLES) { (f[it] * 32767.0f).toInt().coerceIn(-32767, 32767).toShort() }
        val n = t.write(out, 0, out.size)
        // Negative error codes from write are not counted.
        if (n > 0) trackWritten += n
    }

    /**
     * Notifies only on transitions, so repeated calls with the same value send nothing.
     */
    private fun setRx(on: Boolean) {
        if (rxActive == on) return
        rxActive = on
        radio()?.notify("armor26Rx", JSONObject().put("state", if (on) "start" else "stop"))
        radio()?.notify("armor26Audio", if (on) "rx" else "idle")
    }

    // Reads voice frames until rxGen changes; RX goes idle after 400 ms without voice.
    private fun rxLoop(gen: Int) {
        // With no input stream the loop returns at once, without sending a stop event.
        val inp = radio()?.voiceIn ?: return
        val buf = ByteArray(2048)
        var accum = ByteArray(0)
        val pcm = ShortArray(SAMPLES)
        val raw = ShortArray(SAMPLES)
        // Filter states persist across frames for the whole life of this loop.
        var dc = 0.0; var lp = 0.0
        var lastVoice = 0L
        while (gen == rxGen) {
            // A read exception ends the loop, which then reports RX idle.
            val n = try { inp.read(buf) } catch (e: Exception) { break }
            val now = SystemClock.elapsedRealtime()
            // Runs on every read, including empty ones and reads during TX. For example, a voice
            // frame at t and a read at t+401 ms switch RX off.
            if (rxActive && now - lastVoice > 400) setRx(false)
            if (n <= 0) continue
            bytesIn += n
            // Bytes are still counted, but the buffer is discarded, so a partial frame at TX start
            // is lost.
            if (txOn) { accum = ByteArray(0); continue }   // drop RX input while transmitting
            accum += buf.copyOf(n)
            // Frame: bb 00 00 a0 | 2 bytes | 80 x s16le | trailer  (167 bytes total)
            var i = 0
            while (accum.size - i >= FRAME) {
                // On a header mismatch, advances one byte to resynchronise.
                if (accum[i] != 0xBB.toByte() || accum[i + 1] != 0x00.toByte() || accum[i + 2] != 0x00.toByte() || accum[i + 3] != 0xA0.toByte()) { i++; continue }
                var nz = false
                for (k in 0 until SAMPLES) {
                    val o = i + 6 + k * 2
                    // Little-endian: the masked low byte is ORed with the shifted high byte, which
                    // carries the sign.
                    raw[k] = ((accum[o].toInt() and 0xFF) or (accum[o + 1].toInt() shl 8)).toShort()
                    // An all-zero frame counts in framesAll only and does not refresh lastVoice.
                    if (raw[k].toInt() != 0) nz = true
                }
                i += FRAME
                framesAll++
                if (nz) {
                    // A new burst resets the voice counter and its start time.
                    if (!rxActive) { framesVoice = 0; rxStartAt = SystemClock.elapsedRealtime() }
                    framesVoice++
                    capPut(0, raw, SAMPLES)
                    if (sinks.isNotEmpty()) {
                        // Sinks get the DC-corrected samples, before speaker filtering.
                        val feat = ShortArray(SAMPLES) { k ->
                            (raw[k] - dc.toInt()).coerceIn(-32768, 32767).toShort()
                        }
                        // Sink exceptions are swallowed so one sink cannot stop the loop.
                        for (s in sinks) try { s.onPcm(feat, SAMPLES) } catch (_: Exception) {}
                    }
                    for (k in 0 until SAMPLES) {
                        // Slow running average with weight 0.0001 per sample, about 10000 samples
                        // or 1.25 s.
                        dc = 0.9999 * dc + 0.0001 * raw[k]
                        val hp = raw[k] - dc.toInt()              // high-pass (kill DC)
                        // One-pole low-pass at 0.4 followed by a gain of 3.5. A steady hp of 1000
                        // settles lp at 1000 and the output at 3500.
                        lp += (hp - lp) * 0.4
                        pcm[k] = (lp * 3.5).toInt().coerceIn(-32768, 32767).toShort()
                    }
                    lastVoice = now
                    setRx(true)
                    if (play && speaker) playBlock(pcm)
                }
            }
            // Keeps the unparsed tail, which is fewer than FRAME bytes, for the next read.
            accum = if (i >= accum.size) ByteArray(0) else accum.copyOfRange(i, accum.size)
            // Bounds the carry-over if headers never match.
            if (accum.size > 8192) accum = ByteArray(0) // resync
        }
        // The loop has left, so RX is reported idle.
        setRx(false)
    }

    // ── TX ──────────────────────────────────────────────────────────────────
    // Starts or stops TX. Sends dataPcm if set, else the mic; a paced sender
    // writes one 80-sample block every 10 ms. Returns "" or an error message.
    internal fun voiceTx(on: Boolean): String {
        // Threads stop at their next txOn check; the mic thread's finally releases the recorder.
        if (!on) { txOn = false; return "" }
        // A start while already transmitting does nothing and reports no error.
        if (txOn) return ""
        val out = radio()?.voiceOut ?: return "radio audio port is not open"
        // A prepared buffer takes priority, and the mic is not opened.
        dataPcm?.let { return dataTx(out, it) }
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Prefer UNPROCESSED audio, then the next sources in order.
        val rec = listOf(
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
        ).asSequence().mapNotNull { src ->
            try { AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 640)) } catch (_: Exception) { null }
        }.firstOrNull {
            // The sequence is lazy, so later sources are never constructed once one initialises.
            // Uninitialised recorders are released.
            if (it.state == AudioRecord.STATE_INITIALIZED) true else { it.release(); false }
        }
            ?: return "microphone unavailable (permission?)"
        // Set only after a recorder is acquired, so failures leave TX off.
        txOn = true
        // Mic thread fills the queue; the sender thread drains it every 10 ms.
        val q = LinkedBlockingDeque<ShortArray>()
        Thread({
            try { rec.startRecording(); var nBlk = 0
                while (txOn) {
                    // Read full 80-sample blocks; the queue keeps at most 20 blocks (~200 ms).
                    val blk = ShortArray(SAMPLES); var got = 0
                    // A read of 0 or less breaks out, and the incomplete block is discarded by the
                    // continue below.
                    while (got < SAMPLES && txOn) { val r = rec.read(blk, got, SAMPLES - got); if (r > 0) got += r else break }
                    if (got < SAMPLES) continue
                    // Skip the first 10 blocks (~100 ms) of mic startup,
                    // then fade in over the next 3 blocks.
                    if (++nBlk <= 10) continue
                    // Gain ramps across blocks 11–13 from 0 to 1. For block 12 at k=40 the gain is
                    // 1/3 + 40/80/3 = 0.5.
                    if (nBlk <= 13) { val g0 = (nBlk - 11) / 3.0
                        for (k in blk.indices) blk[k] = (blk[k] * (g0 + k / SAMPLES.toDouble() / 3.0)).toInt().toShort() }
                    // Beyond 20 blocks the oldest are dropped, keeping latency bounded.
                    q.offerLast(blk); while (q.size > 20) q.pollFirst()
                    capPut(1, blk, SAMPLES)   // capture what is queued for transmit
                }
            } catch (e: Exception) { lastError = "tx audio: ${e.message}"; Log.e(TAG, lastError) }
            finally {
                try { rec.stop() } catch (_: Exception) {}
                rec.release()
            }
        }, "cj1-mic").apply { isDaemon = true }.start()
        Thread({
            val b = ByteArray(SAMPLES * 2)              // 160 bytes: 80 s16le samples
            val silence = ShortArray(SAMPLES)
            try {
                var started = false
                // Deadlines are absolute, so sleep jitter does not accumulate.
                var due = SystemClock.elapsedRealtimeNanos()
                while (txOn) {
                    // Sends silence until 6 blocks (about 60 ms) are queued. After that, an empty
                    // queue also yields silence, so output never stops.
                    if (!started && q.size >= 6) started = true    // pre-buffer 6 blocks before starting
                    val blk = (if (started) q.pollFirst() else null) ?: silence
                    // Splits each sample into low byte then high byte (little-endian).
                    for (k in 0 until SAMPLES) { b[k * 2] = blk[k].toByte(); b[k * 2 + 1] = (blk[k].toInt() shr 8).toByte() }
                    out.write(b)
                    txBlocks++
                    due += 10_000_000L
                    // Sleeps to the next deadline. When more than 100 ms late, it resets the
                    // schedule instead of sending a catch-up burst.
                    val sleep = due - SystemClock.elapsedRealtimeNanos()
                    if (sleep > 0) Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
                    else if (sleep < -100_000_000L) due = SystemClock.elapsedRealtimeNanos()
                }
            } catch (e: Exception) { if (txOn) { lastError = "tx audio: ${e.message}"; Log.e(TAG, lastError) } }
        }, "cj1-tx").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }.start()
        radio()?.notify("armor26Audio", "tx")
        return ""
    }

    /** Streams a prepared PCM buffer out the voice port in 10 ms blocks, then
     *  silence until TX is stopped. */
    private fun dataTx(out: OutputStream, pcm: ShortArray): String {
        // Also makes rxLoop discard input and status report tx.
        txOn = true
        Thread({
            val b = ByteArray(SAMPLES * 2)
            try {
                var due = SystemClock.elapsedRealtimeNanos()
                var i = 0
                while (txOn) {
                    for (k in 0 until SAMPLES) {
                        // Past the end, zeros are sent. A 1000-sample buffer fills 12 blocks, the
                        // 13th holds 40 samples and 40 zeros, and silence follows until stopped.
                        val s = if (i + k < pcm.size) pcm[i + k].toInt() else 0
                        b[k * 2] = s.toByte(); b[k * 2 + 1] = (s shr 8).toByte()
                    }
                    i += SAMPLES
                    out.write(b)
                    txBlocks++
                    due += 10_000_000L
                    val sl = due - SystemClock.elapsedRealtimeNanos()
                    if (sl > 0) Thread.sleep(sl / 1_000_000, (sl % 1_000_000).toInt())
                    else if (sl < -100_000_000L) due = SystemClock.elapsedRealtimeNanos()
                }
            } catch (e: Exception) { if (txOn) { lastError = "tx data: ${e.message}"; Log.e(TAG, lastError) } }
        }, "cj1-data-tx").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }.start()
        radio()?.notify("armor26Audio", "tx")
        return ""
    }
}
