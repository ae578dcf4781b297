/*
 * Levels received audio in place in 20 ms blocks. Each block's RMS drives an envelope that grows
 * during the first 1.6 s of audible signal and then holds. Gain is TARGET divided by that
 * envelope, an expander lowers quiet blocks and a limiter keeps peaks under CEIL. Gain changes
 * ramp across each block and a tanh curve soft-clips the result. State resets on newTx or after
 * 0.7 s without calls.
 */
package com.dorsavo.app

import kotlin.math.*

// Auto gain for the RF receive path: an adaptive level envelope with
// growth and hold phases, an expander for quiet parts, peak limiting
// and a soft tanh cap above 0.8.
class RxLeveler(private val sr: Int) {
  companion object {
    // Switch for auto-leveling; OFF = only peaks above 0.95 are
    // turned down.
    @Volatile var enabled = true
    // Manual output level as a multiplier (1 = unchanged).
    @Volatile var outGain = 1.0
    // Additional gain factor (1 = neutral).
    @Volatile var autoGain = 1.0

    private const val TARGET = 0.22       // target level
    private const val SPEECH = 0.004      // minimum RMS for envelope updates
    private const val REF = 0.044         // start value of the envelope
    private const val EXP_T = 0.020       // expander threshold relative to env
    private const val EXP_MAX = 0.35
    private const val GMAX = 16.0
    private const val GMIN = 0.06
    private const val CEIL = 0.89         // peak ceiling
    private const val HOLD_MIN = 8.0      // ~0.16 s, then the snapshot may fire
    private const val HOLD_MAX = 80.0     // ~1.6 s growth phase, then hold
  }
  private var txBlocks = 0.0; private var held = 0.0; private var lastNs = 0L
  fun newTx() { started = false }
  private var env = 0.0; private var limiter = 1.0
  private var started = false; private var level = 0.0; private var snap = false
  private var floor = 1.0; private var applied = 1.0; private var exp = 1.0

  // s: processes interleaved (stride=2) or mono buffers in place
  fun process(s: FloatArray, n: Int, stride: Int) {
    // New transmission after a gap of more than 0.7 s without incoming audio.
    val now = System.nanoTime()
    if (lastNs != 0L && now - lastNs > 700_000_000L) started = false
    lastNs = now
    OutputMatcher.lastRfNs = now  // time of the latest RF audio for the matcher
    // fr counts floats, i.e. frames times stride. For example, sr 8000 with stride 2 gives 320
    // values, or 160 frames, per block.
    val fr = (sr / 50) * stride
    var o = 0
    while (o < n) { val e = min(n, o + fr); block(s, o, e, stride); o = e }
  }

  private fun block(s: FloatArray, a: Int, b: Int, stride: Int) {
    var peak = 0.0; var sum = 0.0; var cnt = 0
    for (i in a until b step stride) { val v = s[i].toDouble(); val av = abs(v)
      if (av > peak) peak = av; sum += v * v; cnt++ }
    if (cnt == 0) return
    // k scales all smoothing steps: a full block gives k = 1 and a trailing half block gives k =
    // 0.5.
    val rms = sqrt(sum / cnt); val k = cnt / (sr / 50.0) // block length in 20 ms units

    val target: Double
    if (!enabled) {
      // Off: no auto-leveling, only peaks above 0.95 are scaled down;
      // the state is not updated meanwhile.
      target = if (peak > 0.95) 0.95 / peak else 1.0
    } else {
      if (!started) {   // new transmission: reset the state
        env = REF; txBlocks = 0.0; level = 0.0; floor = 1.0; snap = false; started = true; held = 0.0
      }
      // floor tracks the quietest block RMS of the transmission and never goes below 1e-5. It
      // starts at 1.0, so the first block sets it.
      if (rms < floor) floor = max(rms, 1e-5)
      // 1) Track the envelope only on audible signal: first the growth phase,
      //    then hold within held×0.71..1.41.
      if (rms >= SPEECH && rms > level * 0.05) {
        if (txBlocks < HOLD_MAX) {   // growth phase
          if (rms > level) level += (rms - level) * (1 - 0.7.pow(k))
          else             level *= 10.0.pow(-0.020 * k / 20.0)   // level decays 0.02 dB/block
          if (level > env) env += (level - env) * (1 - 0.7.pow(k))
          else if (txBlocks >= HOLD_MIN && level > floor * 2.8) {
            // Snapshot: set env to the level once, then track it slowly.
            if (!snap) { env = level; snap = true }
            else env += (level - env) * (1 - 0.85.pow(k))
          }
        } else {                        // hold phase: slow tracking around the held level
          if (held == 0.0) held = env
          // Rising smoothed (0.98), falling 0.003 dB/block, limited to held×0.71..1.41.
          env = if (rms > env) env + (rms - env) * (1 - 0.98.pow(k)) else env * 10.0.pow(-0.003 * k / 20.0)
          // The range 0.71..1.41 is about ±3 dB around the envelope captured when the hold phase
          // began.
          env = env.coerceIn(held * 0.71, held * 1.41)
        }
        txBlocks += k
      }
      // 2) Gain from the envelope, limited to GMIN..GMAX
      var gain = (TARGET / max(env, 0.002)).coerceIn(GMIN, GMAX)

      // 3) Expander: lower quiet parts below env×EXP_T (to no less than EXP_MAX).
      var e = 1.0
      // For example, with env 0.044 the threshold is 0.00088, and a block RMS of 0.00022 gives
      // sqrt(0.25) = 0.5.
      if (rms < env * EXP_T) e = max(EXP_MAX, sqrt(rms / (env * EXP_T)))
      exp = if (e > exp) e else exp + (e - exp) * (1 - 0.8.pow(k)) // fast rise, slow release

      // Limiter: keep the amplified peak below CEIL, recover slowly towards 1.
      val need = min(1.0, CEIL / max(peak * gain * exp, 1e-9))
      // Drops at once to the needed factor and otherwise recovers 15% of the gap to 1 per full
      // block. For example, peak 0.5 with gain 5 and exp 1 needs 0.89 / 2.5 = 0.356. The next line
      // keeps recovery from exceeding need.
      limiter = if (need < limiter) need else limiter + (1.0 - limiter) * (1.0 - 0.85.pow(k))
      if (limiter > need) limiter = need

      target = gain * exp * limiter
    }
    // Combine output and auto gain; ramp the change to the new target
    // across the block (click-free).
    val og = outGain * autoGain
    var j = 0; var i = a
    while (i < b) {
      // Gain moves linearly from the previous block's target to this one and reaches it exactly on
      // the last frame (j = cnt - 1). og multiplies on top without a ramp.
      val g = (applied + (target - applied) * (j + 1) / cnt) * og
      for (c in 0 until stride) if (i + c < b) {
        // Soft tanh cap above 0.8.
        var y = s[i + c] * g
        val ay = abs(y)
        // For example, |y| = 1.0 becomes 0.8 + tanh(1.33) * 0.15 ≈ 0.93, and outputs approach but
        // never reach 0.95.
        if (ay > 0.8) { val z = 0.8 + tanh((ay - 0.8) / 0.15) * 0.15; y = if (y < 0) -z else z }
        s[i + c] = y.toFloat()
      }
      i += stride; j++
    }
    applied = target
  }
}
