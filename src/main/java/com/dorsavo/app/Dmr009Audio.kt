/*
 * Carries the DMR009 radio module's audio through the radio helper. Receive audio arrives as
 * 16-bit little-endian 8 kHz mono bytes on RfHelper.onAudio; each buffer passes the optional
 * squelch gate and noise-tail filter, marks lastVoiceNs when it holds voice, goes to the sink and,
 * with the speaker on, to an AudioTrack. Transmit opens the helper's write side (which keys the
 * module), then writes frame-sized chunks, from the phone microphone (startMicTx) or from a PCM
 * buffer paced in real time (playPcm), and closes it again unless the channel bridge holds the key.
 * limit() soft-clips a sample: magnitudes up to the knee pass unchanged, and larger ones approach
 * ±32700 without exceeding it.
 */
package com.dorsavo.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import kotlin.math.sqrt

/**
 * Soft sample limiter: 1:1 below the knee, above it a tanh compression
 * approaching ±32700.
 */
internal fun limit(x: Double): Int {
  val k = 32767 * 0.7
  val a = Math.abs(x)
  if (a <= k) return x.toInt()
  val top = 32700 - k
  val y = Math.tanh((a - k) / top) * top + k
  return (if (x < 0.0) -y else y).toInt()
}

/** The DMR009 module's receive and transmit audio, 8 kHz mono int16, through [RfHelper]. */
class Dmr009Audio {
  companion object {
    private const val TAG = "Dmr009Audio"
    private const val SR = 8000
    /** RMS above which a receive buffer counts as voice (and passes the squelch gate). */
    private const val VOICE_RMS = 300.0
    /** Zero-crossing share above which a loud buffer is squelch-tail noise rather than voice. */
    private const val NOISE_ZCR = 0.35
    /** How far transmit writes may run ahead of real time. */
    private const val AHEAD_NS = 60_000_000L

    /** The module's audio goes through the radio helper, so it is there when the helper is. */
    val available: Boolean
      get() = Armor26ChannelBridge.instance?.let { RfHelper.installed(it.context) } == true

    /** System.nanoTime() of the last receive buffer that held voice; 0 before any. */
    @Volatile var lastVoiceNs = 0L
      private set
  }

  @Volatile private var micGain = 1.0
  @Volatile private var gate = false
  @Volatile private var tailFilter = false
  @Volatile private var speaker = true
  @Volatile private var sink: ((ShortArray, Int) -> Unit)? = null
  @Volatile private var rxOn = false
  @Volatile private var track: AudioTrack? = null
  @Volatile private var micRun = false
  @Volatile private var micThread: Thread? = null

  // One handler object, so stopRx can tell whether RfHelper.onAudio is still this one.
  private val onAudio: (ByteArray, Int) -> Unit = { b, len -> rx(b, len) }

  fun setMicGain(g: Double) { micGain = g }
  fun setSquelchGate(on: Boolean) { gate = on }
  fun setTailFilter(on: Boolean) { tailFilter = on }
  fun setSink(s: (ShortArray, Int) -> Unit) { sink = s }
  fun setSpeaker(on: Boolean) { speaker = on; if (!on) stopTrack() }

  /** Starts receive audio. Returns an error text, or "" on success. */
  fun startRx(): String {
    RfHelper.onAudio = onAudio
    rxOn = true
    if (!RfHelper.restartRxAudio()) {
      stopRx()
      return "The radio helper didn't start the radio's receive audio."
    }
    return ""
  }

  fun stopRx() {
    rxOn = false
    if (RfHelper.onAudio === onAudio) RfHelper.onAudio = null
    stopTrack()
  }

  /** Registers again as the helper's audio listener and restarts its receive audio, e.g. after the
   *  module restarted. Does nothing while receive is stopped. */
  fun reRegister() {
    if (!rxOn) return
    RfHelper.onAudio = onAudio
    RfHelper.restartRxAudio()
  }

  private fun rx(b: ByteArray, len: Int) {
    if (!rxOn) return
    val n = len / 2
    val pcm = ShortArray(n) { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)).toShort() }
    var e = 0.0; var zc = 0
    for (i in 0 until n) {
      e += pcm[i].toDouble() * pcm[i]
      if (i > 0 && (pcm[i] < 0) != (pcm[i - 1] < 0)) zc++
    }
    val rms = if (n > 0) sqrt(e / n) else 0.0
    // Squelch-tail noise is loud and crosses zero far more often than speech does.
    val noise = tailFilter && n > 1 && zc.toDouble() / (n - 1) > NOISE_ZCR
    val voice = rms >= VOICE_RMS && !noise
    if (voice) lastVoiceNs = System.nanoTime()
    if (noise || (gate && !voice)) pcm.fill(0)
    try { sink?.invoke(pcm, n) } catch (e: Exception) { Log.w(TAG, "sink: ${e.message}") }
    if (speaker) play(pcm, n)
  }

  private fun play(pcm: ShortArray, n: Int) {
    val t = track ?: try {
      val min = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
      AudioTrack(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
        AudioFormat.Builder().setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
        maxOf(min, SR), AudioTrack.MODE_STREAM, 0
      ).also { it.play(); track = it }
    } catch (e: Exception) { Log.w(TAG, "speaker: ${e.message}"); return }
    t.write(pcm, 0, n)
  }

  private fun stopTrack() {
    val t = track ?: return
    track = null
    try { t.stop() } catch (_: Exception) {}
    t.release()
  }

  // The channel bridge keys the module itself around keyTx/withTx; then only it unkeys.
  private fun closeWrite() { if (Armor26ChannelBridge.instance?.keyed != true) RfHelper.closeWrite() }

  private fun openWrite(): Int = RfHelper.openWrite()

  /** Microphone transmit: keys the module and streams the phone microphone to it. Returns an error
   *  text, or "" on success. */
  fun startMicTx(): String {
    if (micRun) return ""
    val fs = try { openWrite() } catch (e: Exception) { return e.message ?: "The radio helper didn't open transmit audio." }
    val min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    @Suppress("MissingPermission")
    val rec = try {
      AudioRecord(MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(min, fs * 4))
    } catch (e: Exception) { null }
    if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
      rec?.release(); closeWrite()
      return "The microphone didn't open."
    }
    micRun = true
    micThread = Thread({
      val buf = ShortArray(fs / 2)
      val out = ByteArray(fs)
      try {
        rec.startRecording()
        while (micRun) {
          val n = rec.read(buf, 0, buf.size)
          if (n < 0) break
          if (n == 0) continue
          val g = micGain
          for (i in 0 until n) {
            val v = limit(buf[i] * g)
            out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
          }
          RfHelper.writeAudio(out, n * 2)
        }
      } catch (e: Exception) { Log.e(TAG, "mic: ${e.message}") }
      finally { try { rec.stop() } catch (_: Exception) {}; rec.release() }
    }, "dmr009-mic").apply { isDaemon = true; start() }
    return ""
  }

  fun stopMicTx() {
    if (!micRun) return
    micRun = false
    try { micThread?.join(500) } catch (_: Exception) {}
    micThread = null
    closeWrite()
  }

  /** Transmits [pcm] through the module and returns once it has played. Returns an error text, or
   *  "" on success. */
  fun playPcm(pcm: ShortArray): String {
    val fs = try { openWrite() } catch (e: Exception) { return e.message ?: "The radio helper didn't open transmit audio." }
    val per = maxOf(1, fs / 2)
    val out = ByteArray(per * 2)
    val t0 = System.nanoTime()
    var i = 0
    try {
      while (i < pcm.size) {
        val n = minOf(per, pcm.size - i)
        for (k in 0 until n) { val v = pcm[i + k].toInt(); out[2 * k] = v.toByte(); out[2 * k + 1] = (v shr 8).toByte() }
        if (!RfHelper.writeAudio(out, n * 2)) return "The radio helper didn't take the transmit audio."
        i += n
        // Stays at most AHEAD_NS ahead of real time, so the module's buffer doesn't overrun.
        val ahead = t0 + i * 1_000_000_000L / SR - System.nanoTime() - AHEAD_NS
        if (ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
      }
      // Block until the last sample has played.
      val left = t0 + i * 1_000_000_000L / SR - System.nanoTime()
      if (left > 0) Thread.sleep(left / 1_000_000, (left % 1_000_000).toInt())
    } finally { closeWrite() }
    return ""
  }
}
