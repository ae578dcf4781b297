/*
 * Turns a packed JT65 message into 126 tone numbers and continuous-phase audio, and recovers
 * messages from received audio. For transmitting, tones packs the text, and tonesFromSymbols
 * Reed–Solomon encodes the symbols, interleaves them, Gray-codes them and places them between the
 * sync symbols marked by PR; modulate then turns the tones into samples. For receiving, decode
 * resamples the audio to 11025 Hz and builds quarter-symbol power spectra, whitened per bin. It
 * then ranks the time/frequency positions whose tone-0 pattern matches PR and passes each one to
 * tryDecode. tryDecode turns the spectra into per-symbol tone probabilities and tries Reed–Solomon
 * decoding with growing erasure sets, filtering each result through accept.
 */
package com.dorsavo.app.dsp

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure Kotlin JT65 transmitter and decoder.
 *
 * - Sync: PR marks which of the 126 symbols are sync symbols (sent as tone 0); the other
 *   symbols carry data as a Gray-coded value + 2.  Candidates are searched in time/frequency
 *   by summing per-bin z-scores (against the mean/std of each bin over all frames) of the
 *   tone-0 bin, positive on sync symbols and negative on data symbols.
 * - Data: the 63 data symbols are de-interleaved (7×9) and decoded as a (63,12)
 *   Reed–Solomon codeword of 6-bit symbols.
 * - The submode multiplies the tone spacing.
 */
object Jt65 {

    const val FS = 11025
    const val NSPS = 4096                    // samples per symbol at 11025 Hz
    const val BAUD = 11025.0 / NSPS          // 2.6917 Hz
    /**
     * Each 4096-sample symbol is zero-padded to 8192 points, so one tone step is 2 bins for each
     * unit of submode.
     */
    private const val NF = 8192              // FFT length
    /**
     * Symbol k of a candidate starting at frame t0 is always frame t0 + 4k.
     */
    private const val STEP = 1024            // frame step, a quarter symbol
    private const val DF = 11025.0 / NF      // FFT bin width Hz (half the baud rate)

    // 126-symbol sync pattern: 1 = sync symbol, 0 = data symbol
    private val PR = "100110001111110101000101100100011100111101101111000110101011001101010100100000011000000011010010110101010011001001000011111111"
        .map { it - '0' }.toIntArray()

    // ── transmit ──
    fun tones(message: String): IntArray = tonesFromSymbols(JtMessage.pack(message))

    fun tonesFromSymbols(d: IntArray): IntArray {
        // The message symbols are reversed before encoding and the codeword reversed after;
        // tryDecode undoes both reversals in the same way.
        val cw = Rs63.encode(d.reversedArray()).reversedArray()
        // interleave 7x9: data symbol i*9+j takes codeword symbol j*7+i
        val data = IntArray(63)
        for (i in 0..6) for (j in 0..8) data[i * 9 + j] = cw[j * 7 + i]
        val out = IntArray(126)
        var di = 0
        for (k in 0..125) {
            // di advances only on data symbols, so PR must hold exactly 63 zeros; data tones run
            // from 2 to 65.
            out[k] = if (PR[k] == 1) 0 else (JtMessage.gray(data[di]) + 2).also { di++ }
        }
        return out
    }

    fun modulate(tones: IntArray, f0: Double, submode: Int = 1, fs: Int = 8000, amplitude: Double = 0.8): ShortArray {
        // At 8000 Hz this is about 2972.15 samples, so symbol boundaries fall between samples and
        // no sample count is rounded per symbol.
        val samplesPerSym = fs.toDouble() * NSPS / FS   // non-integer at 8000 Hz
        val total = (126 * samplesPerSym).roundToInt()
        val out = ShortArray(total)
        var phase = 0.0
        val df = BAUD
        val rampSamples = (fs * 0.01).toInt()
        for (n in 0 until total) {
            // Capped at 125 because the rounded total can exceed 126 × samplesPerSym by up to half
            // a sample.
            val sym = minOf(125, (n / samplesPerSym).toInt())
            val freq = f0 + tones[sym] * df * submode
            phase += 2.0 * PI * freq / fs
            // The phase carries over between symbols, so there are no jumps at tone changes;
            // wrapping it keeps the sine argument small.
            if (phase > 2.0 * PI) phase -= 2.0 * PI
            // A linear ramp of 10 ms (80 samples at 8000 Hz) at each end avoids clicks.
            val ramp = when { n < rampSamples -> n.toDouble() / rampSamples; n > total - rampSamples -> (total - n).toDouble() / rampSamples; else -> 1.0 }
            out[n] = (sin(phase) * amplitude * ramp * Short.MAX_VALUE).roundToInt().toShort()
        }
        return out
    }

    /**
     * nhard counts the received hard-decision symbols that the accepted codeword changed.
     */
    data class Decode(val text: String, val snrDb: Int, val dtSec: Double, val freqHz: Double, val nhard: Int)

    fun decode(audio: ShortArray, fsIn: Int, submode: Int = 1, fMin: Double = 200.0, fMax: Double = 2700.0, maxCand: Int = 25, trials: Int = 600): List<Decode> {
        val x = Ft8.resample(audio, fsIn, FS)
        val nFrames = (x.size - NSPS) / STEP + 1
        if (nFrames < 126 * 4) return emptyList()     // need frames covering all 126 symbols
        val kk = submode
        val i0 = (fMin / DF).toInt()
        // leave room above hi for the highest tone of the submode
        val hi = minOf(4096 - kk * 140, (fMax / DF).toInt())
        val nb = 4096
        // power spectrum per frame
        val pw = Array(nFrames) { FloatArray(nb) }
        val re = DoubleArray(NF); val im = DoubleArray(NF)
        for (f in 0 until nFrames) {
            re.fill(0.0); im.fill(0.0)
            val o = f * STEP
            for (i in 0 until NSPS) re[i] = x[o + i].toDouble()
            Ft8.fft(re, im)
            val arr = pw[f]
            // Only the first 4096 bins are kept; with a real input, the upper half mirrors them.
            for (b in 0 until nb) arr[b] = (re[b] * re[b] + im[b] * im[b]).toFloat()
        }
        // per-bin mean/std for noise whitening
        val mean = DoubleArray(nb); val std = DoubleArray(nb)
        for (b in 0 until nb) {
            var s = 0.0; var s2 = 0.0
            for (f in 0 until nFrames) { val v = pw[f][b]; s += v; s2 += v.toDouble() * v }
            mean[b] = s / nFrames
            // The variance is floored at 1e-12 so that silent bins do not divide by zero in the
            // z-scores.
            val v = s2 / nFrames - mean[b] * mean[b]
            std[b] = sqrt(max(1e-12, v))
        }
        // noise floor: median bin mean over the search range
        val noiseAll = mean.copyOfRange(i0, hi).sorted()[(hi - i0) / 2]

        // candidate search: each entry is (score, t0, bin)
        val cands = ArrayList<DoubleArray>()
        /**
         * Candidate starts run from frame 0 to tEnd, so that all 126 symbols (504 frames) fit.
         */
        val tEnd = nFrames - 126 * 4
        val ranked = ArrayList<DoubleArray>()
        for (t0 in 0..tEnd) {
            for (b in i0 until hi) {
                var sc = 0.0
                for (k in 0..125) {
                    val z = (pw[k * 4 + t0][b] - mean[b]) / std[b]
                    sc += if (PR[k] == 1) z else -z
                }
                // Only scores above 40 are kept, which bounds the ranking work on noise.
                if (sc > 40.0) ranked.add(doubleArrayOf(sc, t0.toDouble(), b.toDouble()))
            }
        }
        ranked.sortByDescending { it[0] }
        // take top maxCand with dedup in (t0,bin)
        for (c in ranked) {
            if (cands.size >= maxCand) break
            // A candidate is dropped if a higher-scoring one lies within 8 frames (two symbols)
            // and kk·6 bins.
            if (cands.none { abs(it[1] - c[1]) < 8.0 && abs(it[2] - c[2]) < kk * 6 }) cands.add(c)
        }

        val results = LinkedHashMap<String, Decode>()   // text -> first decode
        val rnd = Random(12345L)
        val strongFound = ArrayList<Decode>()
        for (c in cands) {
            // For example, t0 = 10 gives 10·1024/11025 − 1 ≈ −0.07 s; dt is measured from a 1 s
            // offset.
            val cdt = c[1] * STEP / FS - 1.0
            val cf = c[2] * DF
            if (cdt < -1.5 || cdt > 4.5) continue
            // Skips candidates within kk·40 Hz and 1.5 s of a strong decode, which are likely its
            // sidelobes.
            if (strongFound.any { abs(it.freqHz - cf) < kk * 40.0 && abs(it.dtSec - cdt) < 1.5 }) continue
            // first try small time/frequency offsets without random erasure trials
            var got: Decode? = null
            // Cheap pass: for each shift of ±2 frames and ±1 bin, tries errors-and-reliability
            // erasures only, with no random trials.
            jitter@ for (tj in intArrayOf(0, -1, 1, -2, 2)) for (bj in intArrayOf(0, -1, 1)) {
                val t0 = c[1].toInt() + tj; val b0 = c[2].toInt() + bj
                if (t0 in 0..tEnd) { got = tryDecode(pw, t0, b0, kk, 0, rnd, noiseAll); if (got != null) break@jitter }
            }
            // The random erasure trials run only at the unshifted position, and only if the cheap
            // pass failed.
            got = got ?: tryDecode(pw, c[1].toInt(), c[2].toInt(), kk, trials, rnd, noiseAll) ?: continue
            if (got.nhard <= 12) strongFound.add(got)
            // Duplicates of the same text keep the first decode, and the results are returned with
            // the best SNR first.
            if (!results.containsKey(got.text)) results[got.text] = got
        }
        return results.values.sortedByDescending { it.snrDb }
    }

    private fun tryDecode(pw: Array<FloatArray>, t0: Int, b0: Int, kk: Int, trials: Int, rnd: Random, noise: Double): Decode? {
        // integrate neighbouring bins for the wider submodes
        val spread = if (kk == 1) 0 else if (kk == 2) 1 else 2
        // gather data symbol tones/probs
        val prob = Array(63) { DoubleArray(64) }
        val hard = IntArray(63)
        val conf = DoubleArray(63)
        var k = 0
        var totalSig = 0.0
        for (s in 0..125) {
            if (PR[s] == 1) continue
            val f = t0 + s * 4
            val row = pw[f]
            val px = DoubleArray(64)
            for (i in 0..63) {
                var e = 0.0
                // Tone value i sits at bin b0 + (i + 2)·2·kk, matching the +2 offset used when
                // sending.
                val bb = b0 + (i + 2) * 2 * kk
                for (d in -spread..spread) e += row[bb + d]
                px[i] = e
            }
            val sum = px.sum()
            var best = 0
            // Each symbol's 64 energies are normalised to sum to 1, so px[best] works as a
            // confidence.
            for (i in 0..63) { px[i] /= sum; if (px[i] > px[best]) best = i }
            prob[k] = px
            hard[k] = JtMessage.ungray(best)
            conf[k] = px[best]
            // The raw peak-bin power, not the normalised value, is added to totalSig for the SNR
            // estimate.
            totalSig += row[b0 + (best + 2) * 2 * kk]
            k++
        }
        // de-interleave: channel symbol s=j*7+i (j=0..8, i=0..6) maps to data tone t=i*9+j
        val hardCh = IntArray(63); val confCh = DoubleArray(63); val dataIdx = IntArray(63)
        // This is the inverse of the interleave in tonesFromSymbols.
        for (i in 0..6) for (j in 0..8) {
            val t = i * 9 + j; val s = j * 7 + i
            hardCh[s] = hard[t]; confCh[s] = conf[t]; dataIdx[s] = t
        }

        val w = hardCh.reversedArray()
        val wc = confCh.reversedArray()
        // Erasure positions are taken from this ranking, lowest confidence first.
        val order = (0 until 63).sortedBy { wc[it] }.toIntArray()   // least reliable first

        fun accept(cw: IntArray): Decode? {
            val syms = cw.reversedArray()
            // Rejects near-constant words, which a decoder can return on noise.
            if (syms.toSet().size < 12) return null   // RS codewords occupy several symbol values
            var nh = 0; var pm = 0.0
            for (s in 0..62) {
                val ch = dataIdx[s]
                val tone = JtMessage.gray(syms[s])
                if (JtMessage.ungray(tone) != hard[ch]) nh++
                pm += prob[ch][tone]
            }
            // reject implausible corrections: too many hard errors, or too little
            // probability mass on the corrected symbols
            if (nh > 40 || pm < 5.90625) return null
            // The 12 message symbols sit at indices 51–62 of the un-reversed codeword.
            val m = syms.copyOfRange(8 + 43, 8 + 43 + 12)
            val freeForm = (m[9] and 8) != 0
            val text = JtMessage.unpack(m)
            if (!JtMessage.plausible(text, freeForm)) return null
            // reject heavily corrected free-format frames
            if (freeForm && nh > 20) return null
            // Mean peak power over the noise floor, scaled to a 2500 Hz reference bandwidth by
            // subtracting about 29.7 dB, then clamped to −30…20 dB.
            val snr = (10.0 * log10(max(1e-9, (totalSig / 63 - noise) / noise)) - 10.0 * log10(2500.0 / BAUD)).roundToInt().coerceIn(-30, 20)
            return Decode(text, snr, t0 * STEP.toDouble() / FS - 1.0, b0 * DF, nh)
        }

        // Errors-only decoding first, then 2, 4, …, 50 erasures on the least reliable symbols.
        val r0 = Rs63.decode(w)
        if (r0 != null) accept(r0.first)?.let { return it }
        for (ne in 2..50 step 2) {
            val er = order.copyOf(ne)
            val r = Rs63.decode(w, er)
            if (r != null) accept(r.first)?.let { return it }
        }
        // The random trials share one fixed-seed Random across candidates, so a given input always
        // decodes the same way.
        for (t in 0 until trials) {
            val er = ArrayList<Int>(50)
            // The chance of erasing a symbol falls with its reliability rank: 0.65, then 0.35,
            // then 0.08. At most 50 symbols are erased.
            for (i in 0 until 63) { val p = if (i < 20) 0.65 else if (i < 40) 0.35 else 0.08; if (rnd.nextDouble() < p && er.size < 50) er.add(order[i]) }
            val r = Rs63.decode(w, er.toIntArray())
            if (r != null) accept(r.first)?.let { return it }
        }
        return null
    }

}
