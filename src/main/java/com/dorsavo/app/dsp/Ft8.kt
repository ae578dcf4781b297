/*
 * Turns FT8 text into audio and recovers FT8 messages from recorded audio. Encoding packs the text
 * to 77 bits, appends the CRC-14 in a91, adds LDPC parity in ldpcEncode, lays out Costas and
 * Gray-coded data tones in tonesFromBits, then GFSK-modulates them. Decoding resamples to 6400 Hz
 * and builds power and dB spectrograms with 3.125 Hz bins and four frames per symbol. It scores
 * Costas sync at every time/bin, then extracts soft bits with llrs, corrects them with bp and
 * checks the CRC before unpacking. After each decode its tones are overwritten with the noise
 * floor in the shared spectrograms, so later passes can reach weaker signals, and every decode
 * reads the mutable tunables at the end.
 */
package com.dorsavo.app.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * FT8 decoder: sync detection → soft-symbol extraction → LDPC(174,91) belief propagation
 * → CRC-14 check → 77-bit message unpack.
 */
object Ft8 {

    const val SYMBOLS = 79
    const val TONE_HZ = 6.25
    const val SYMBOL_S = 0.16

    private const val FS = 6400
    /**
     * A 2048-point FFT over 1024 real samples gives 6400/2048 = 3.125 Hz bins, so one FT8 tone
     * step of 6.25 Hz is exactly two bins; every `b + tone * 2` index relies on this.
     */
    private const val NFFT = 2048
    private const val SPS = 1024   // 0.16 s
    /**
     * A frame starts every 256 samples (40 ms), which is SPS / TOS, so symbol k of a signal
     * starting at frame s sits at frame s + 4k.
     */
    private const val STEP = 256   // 4x oversample
    private const val TOS = 4      // substeps per symbol

    /**
     * dtSec is measured from the sOff reference frame, and freqHz is the frequency of the bin
     * holding tone 0.
     */
    data class Decode(val text: String, val snrDb: Int, val dtSec: Double, val freqHz: Double)

    // ---- precomputed gray map + inverse ----

    private val GRAY_INV = IntArray(8).also { inv -> for (v in 0 until 8) inv[Ft8Tables.GRAY[v]] = v }

    // ------------------------------------------------------------------
    // Encoder
    // ------------------------------------------------------------------

    /** Append CRC-14 of the 77 payload bits. */
    fun a91(bits77: IntArray): IntArray {
        val crc = Ft8Message.crc14(bits77)
        // CRC bits are stored most significant first: position 77 holds CRC bit 13 and position 90
        // holds bit 0, which is the order decode reads them back.
        return IntArray(91) { i -> if (i < 77) bits77[i] else (crc shr (13 - (i - 77))) and 1 }
    }

    /** Systematic LDPC(174,91): codeword = [91 info | 83 parity]. */
    fun ldpcEncode(a91: IntArray): IntArray {
        val cw = IntArray(174)
        for (i in 0 until 91) cw[i] = a91[i]
        for (r in 0 until 83) {
            var p = 0
            val row = Ft8Tables.GENERATOR[r]
            // Generator rows are packed eight columns per byte, most significant bit first, so
            // column j is bit 7 - j%8 of byte j/8, and each parity bit is the XOR of the selected
            // info bits.
            for (j in 0 until 91) if (((row[j / 8].toInt() shr (7 - j % 8)) and 1) == 1) p = p xor a91[j]
            cw[91 + r] = p
        }
        return cw
    }

    /** Full message → 79 channel tone indices (0..7), FT8 frame layout. */
    fun tones(message: String): IntArray? {
        val b = Ft8Message.pack(message) ?: return null
        return tonesFromBits(b)
    }

    fun tonesFromBits(bits77: IntArray): IntArray {
        val cw = ldpcEncode(a91(bits77))
        val t = IntArray(79)
        // Costas sync blocks occupy symbols 0..6, 36..42 and 72..78.
        for (k in 0 until 7) {
            t[k] = Ft8Tables.COSTAS[k]
            t[36 + k] = Ft8Tables.COSTAS[k]
            t[72 + k] = Ft8Tables.COSTAS[k]
        }
        for (s in 0 until 58) {
            val v = (cw[s * 3] shl 2) or (cw[s * 3 + 1] shl 1) or cw[s * 3 + 2]
            // Data symbols 0..28 map to positions 7..35 and 29..57 to 43..71, skipping the middle
            // Costas block; three codeword bits read MSB-first pick the Gray-mapped tone.
            t[(if (s < 29) 7 else 14) + s] = Ft8Tables.GRAY[v]
        }
        return t
    }

    /**
     * Polynomial approximation of erf for non-negative arguments; the sign is applied afterwards
     * because erf is odd.
     */
    private fun erf(x: Double): Double {
        val sign = if (x < 0) -1.0 else 1.0
        val a = Math.abs(x)
        val t = 1.0 / (1.0 + 0.3275911 * a)
        val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * Math.exp(-a * a)
        return sign * y
    }

    /** Modulate DC-baseband tones to phase-continuous audio with GFSK Gaussian pulses. */
    fun modulate(tones: IntArray, f0: Double, fs: Int = 8000, amplitude: Double = 0.8): ShortArray {
        // At 8 kHz this is 1280 samples per symbol, so a frame is 101,120 samples.
        val sps = (fs * SYMBOL_S).roundToInt()  // 1280 @ 8 kHz
        val n = sps * SYMBOLS
        val bt = 2.0
        val k = PI * sqrt(2.0 / ln(2.0)) * bt
        val L = 3 * sps
        // Each pulse spans three symbols centred at 1.5 symbols; the erf difference is a
        // Gaussian-smoothed one-symbol rectangle, so overlapping pulses of a constant tone sum to
        // that tone.
        val pulse = DoubleArray(L) { i ->
            val t = (i - 1.5 * sps) / sps
            0.5 * (erf(k * (t + 0.5)) - erf(k * (t - 0.5)))
        }
        // dev is shifted one symbol ahead of the output: dev[i + sps] is the frequency deviation
        // for output sample i.
        val dev = DoubleArray(n + 2 * sps)
        // Symbols -1 and SYMBOLS repeat the first and last tone so the pulse tails at both ends
        // still sum to full deviation; the pulse for symbol s peaks at the middle of output symbol
        // s.
        for (s in -1..SYMBOLS) {
            val tone = tones[s.coerceIn(0, SYMBOLS - 1)].toDouble()
            val start = (s + 1) * sps - sps
            for (j in pulse.indices) {
                val idx = start + j
                if (idx in dev.indices) dev[idx] += pulse[j] * tone
            }
        }
        val out = ShortArray(n)
        var ph = 0.0
        // A raised-cosine ramp of an eighth of a symbol (160 samples at 8 kHz) at each end keeps
        // the burst from starting or stopping abruptly.
        val ramp = sps / 8
        for (i in 0 until n) {
            // Accumulating phase rather than computing it per tone keeps the waveform continuous
            // across symbol changes.
            ph += 2 * PI * (f0 + TONE_HZ * dev[i + sps]) / fs
            if (ph > 2 * PI) ph -= 2 * PI
            val env = when {
                i < ramp -> 0.5 * (1 - cos(PI * i / ramp))
                i >= n - ramp -> 0.5 * (1 - cos(PI * (n - 1 - i) / ramp))
                else -> 1.0
            }
            // amplitude is the peak as a fraction of 16-bit full scale.
            out[i] = (sin(ph) * amplitude * env * 32767).roundToInt().toShort()
        }
        return out
    }

    // ------------------------------------------------------------------
    // Decoder
    // ------------------------------------------------------------------

    /** Polyphase windowed-sinc resample. */
    fun resample(x: ShortArray, fsIn: Int, fsOut: Int): FloatArray {
        // Equal rates only rescale to the ±1 float range used by the filtered path.
        if (fsIn == fsOut) return FloatArray(x.size) { x[it] / 32768f }
        // For 12000→6400 the gcd is 400, giving up = 16 and down = 30; for 48000→6400 it is 3200,
        // giving 2 and 15.
        val g = gcd(fsIn, fsOut)
        val up = fsOut / g
        val down = fsIn / g
        val outLen = (x.size.toLong() * fsOut / fsIn).toInt()
        val half = 24
        // fc is in cycles per input sample; for 12000→6400 it is 16/30 × 0.47 ≈ 0.25, about 3000
        // Hz, below the 3200 Hz output Nyquist.
        val fc = minOf(1.0, up.toDouble() / down) * 0.47
        // One 48-tap Hann-windowed sinc per polyphase branch, offset by the fraction p/up of an
        // input sample.
        val taps = Array(up) { p ->
            val frac = p.toDouble() / up
            val h = DoubleArray(half * 2) { i ->
                val d = frac - (i - half + 1)
                val sinc = if (abs(d) < 1e-9) 2 * fc else sin(2 * PI * fc * d) / (PI * d)
                sinc * (0.5 + 0.5 * cos(PI * d / half))        // Hann window
            }
            // Each branch is normalised to unit sum so DC gain is one on every phase.
            val s = h.sum()
            FloatArray(h.size) { (h[it] / s).toFloat() }
        }
        return FloatArray(outLen) { k ->
            val n = k.toLong() * down
            val c = (n / up).toInt(); val p = (n % up).toInt()
            val h = taps[p]
            var acc = 0f
            for (i in 0 until half * 2) {
                val xi = c - half + 1 + i
                // Samples outside the input count as zero.
                if (xi in x.indices) acc += x[xi] * h[i]
            }
            acc / 32768f
        }
    }

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    /**
     * In-place iterative radix-2 forward FFT without scaling; the length must be a power of two.
     */
    fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Bit-reversal permutation: j tracks i with its bits reversed, and each pair is swapped
        // only once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wr = cos(ang); val wi = sin(ang)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until len / 2) {
                    val ar = re[i + k]; val ai = im[i + k]
                    val br = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val bi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k] = ar + br; im[i + k] = ai + bi
                    re[i + k + len / 2] = ar - br; im[i + k + len / 2] = ai - bi
                    // The twiddle factor advances by complex rotation instead of calling cos and
                    // sin per butterfly.
                    val nr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
    }

    /**
     * Full decode. [maxCandidates] limits the candidates tried per pass;
     * [passes] enables subtract-and-redecode.
     */
    fun decode(audio: ShortArray, fsIn: Int, book: Ft8Message.HashBook = Ft8Message.HashBook(),
               fMin: Double = 100.0, fMax: Double = 3000.0,
               maxCandidates: Int = 140, passes: Int = 3): List<Decode> {
        val x = resample(audio, fsIn, FS)
        // For 15 s of audio at 6400 Hz, (96000 - 1024) / 256 + 1 = 372 frames.
        val nFrames = (x.size - SPS) / STEP + 1
        if (nFrames < 8) return emptyList()
        // With the defaults binLo = 32 and binHi = min(1008, 960 + 16) = 976; the 16 extra bins
        // leave room for all eight tones of a signal at fMax.
        val binLo = (fMin / 3.125).toInt()
        val binHi = minOf(NFFT / 2 - 16, (fMax / 3.125).toInt() + 16)
        val nb = binHi - binLo
        val pw = Array(nFrames) { FloatArray(nb) }
        val re = DoubleArray(NFFT); val im = DoubleArray(NFFT)
        for (f in 0 until nFrames) {
            java.util.Arrays.fill(re, 0.0); java.util.Arrays.fill(im, 0.0)
            for (i in 0 until SPS) re[i] = x[f * STEP + i].toDouble()
            fft(re, im)
            for (b in 0 until nb) { val k = b + binLo; pw[f][b] = (re[k] * re[k] + im[k] * im[k]).toFloat() }
        }
        val noise = FloatArray(nb)
        // Noise per bin is its median power over time, and noiseAll is the median of those across
        // bins, floored to avoid division by zero.
        for (b in 0 until nb) { val col = FloatArray(nFrames) { pw[it][b] }; col.sort(); noise[b] = col[nFrames / 2] }
        val noiseAll = noise.sortedArray()[nb / 2].coerceAtLeast(1e-12f)
        val db = Array(nFrames) { f -> FloatArray(nb) { b -> (10 * Math.log10(pw[f][b] + 1e-12)).toFloat() } }
        // Keyed by message text, so the same message found by another candidate or in a later pass
        // is kept only once, at its first result.
        val seen = LinkedHashMap<String, Decode>()
        // Tones of accepted decodes are nulled in later passes (freq ± 1 bin).
        val masked = Array(nFrames) { BooleanArray(nb) }
        // 12.5 frames is 0.5 s, the time origin that dtSec is reported against.
        val sOff = 12.5
        // Keys persist across passes, so a candidate that failed is not retried at the same frame
        // and bin.
        val failed = HashSet<Long>()

        for (pass in 0 until passes) {
        // --- sync scan ---
        data class C(val score: Double, val s: Int, val b: Int)
        val cands = ArrayList<C>()
        // The scan runs from frame -27 to at most 77 and ends earlier on short audio; frames
        // outside the spectrogram are skipped below.
        for (s in (sOff - 40).toInt()..minOf((sOff + 65).toInt(), nFrames - 78 - 66)) {
            for (b in 0 until nb - 16) {
                var sc = 0.0; var cnt = 0
                for (off in intArrayOf(0, 36, 72)) for (k in 0 until 7) {
                    val f = s + (off + k) * TOS
                    if (f in 0 until nFrames) {
                        val row = db[f]; var others = 0.0
                        for (t in 0 until 8) if (t != Ft8Tables.COSTAS[k]) others += row[b + t * 2]
                        // Each sync symbol scores the dB on the expected Costas tone minus the
                        // mean of the other seven tones.
                        sc += row[b + Ft8Tables.COSTAS[k] * 2] - others / 7; cnt++
                    }
                }
                // At least one full Costas block must fall inside the audio before the average
                // score is trusted.
                if (cnt >= 7) { val v = sc / cnt; if (v > SYNC_MIN) cands.add(C(v, s, b)) }
            }
        }
        cands.sortByDescending { it.score }
        // Greedy non-maximum suppression: skip candidates close to an already picked one.
        val picked = ArrayList<C>()
        for (c in cands) {
            if (picked.size >= maxCandidates) break
            // Candidates within one symbol (4 frames) and one tone (2 bins) of a stronger pick are
            // treated as the same signal.
            if (picked.any { p -> kotlin.math.abs(p.s - c.s) <= 4 && kotlin.math.abs(p.b - c.b) <= 2 }) continue
            if (masked.getOrNull(c.s.coerceIn(0, nFrames - 1))?.get(c.b) == true && pass > 0) continue  // already explained
            // The key packs the frame into the high bits and the bin into the low 20 bits.
            if (c.s.toLong() shl 20 or c.b.toLong() in failed) continue
            picked.add(c)
        }
        var newThisPass = 0
        for (c in picked) {
            var best: Pair<Decode, IntArray>? = null
            // The 3×3 neighbourhood of frame and bin offsets is tried in order, starting from the
            // candidate itself; the first CRC-valid result wins.
            outer@ for (ds in intArrayOf(0, -1, 1)) for (db2 in intArrayOf(0, -1, 1)) {
                val s = c.s + ds; val b = c.b + db2
                if (b < 0 || b + 16 > nb) continue
                val llr = llrs(if (METRIC == 0) db else pw, s, b, nFrames)
                val cw = bp(llr) ?: continue
                val m77 = IntArray(77) { cw[it] }
                // The CRC is read back MSB-first, matching the layout written by a91.
                var crc = 0; for (i in 0 until 14) crc = (crc shl 1) or cw[77 + i]
                if (crc != Ft8Message.crc14(m77)) continue
                // An all-zero payload is never accepted even when the CRC matches.
                if (m77.all { it == 0 }) continue
                best = Decode(Ft8Message.unpack(m77, book), snrOf(pw, s, b, cw, nFrames, noiseAll),
                              (s - sOff) * STEP.toDouble() / FS, (binLo + b) * 3.125) to cw
                break@outer
            }
            // Only candidates with no valid decode anywhere in the neighbourhood are recorded as
            // failed.
            if (best == null) { failed.add(c.s.toLong() shl 20 or c.b.toLong()); continue }
            if (!seen.containsKey(best.first.text)) { seen[best.first.text] = best.first; newThisPass++ }
            // replace the winning signal's tones with the noise floor so later
            // passes can find weaker signals underneath
            val s = (best.first.dtSec * FS / STEP + sOff).roundToInt()
            // Frame and bin are rebuilt from the reported dt and frequency, giving the offset that
            // actually decoded.
            val b = (best.first.freqHz / 3.125 - binLo).roundToInt()
            val toneList = tonesFromCodeword(best.second)
            // Each symbol's four frames, shifted back by two, and the tone bin ±1 are overwritten
            // so spectral leakage of the decoded signal is also removed.
            for (k in 0 until SYMBOLS) for (t in 0 until TOS) for (db2 in -1..1) {
                val f = s + k * TOS + t - 2; if (f !in 0 until nFrames) continue
                val bb = b + toneList[k] * 2 + db2
                if (bb in 0 until nb) {
                    masked[f][bb] = true
                    db[f][bb] = (10 * Math.log10(noise[bb] + 1e-12)).toFloat()
                    pw[f][bb] = noise[bb]
                }
            }
        }
        }
        // Results are ordered strongest first by estimated SNR.
        return seen.values.sortedByDescending { it.snrDb }
    }

    /** Recompute a codeword's full 79-tone FSK assignment for spectrogram masking. */
    private fun tonesFromCodeword(cw: IntArray): IntArray {
        val t = IntArray(SYMBOLS)
        for (k in 0 until 7) { t[k] = Ft8Tables.COSTAS[k]; t[36 + k] = Ft8Tables.COSTAS[k]; t[72 + k] = Ft8Tables.COSTAS[k] }
        for (s in 0 until 58) {
            val v = (cw[s * 3] shl 2) or (cw[s * 3 + 1] shl 1) or cw[s * 3 + 2]
            t[(if (s < 29) 7 else 14) + s] = Ft8Tables.GRAY[v]
        }
        return t
    }

    /** Single-symbol Gray-mapped LLRs, normalized to LLR_SCALE for BP. */
    private fun llrs(db: Array<FloatArray>, s: Int, b: Int, nFrames: Int): DoubleArray {
        // The caller passes either the dB or the linear spectrogram depending on METRIC; with
        // METRIC 1 the square root of linear power is used.
        val llr = DoubleArray(174)
        for (sym in 0 until 58) {
            val k = (if (sym < 29) 7 else 14) + sym
            // Only the first frame of each symbol is sampled, one frame per 0.16 s.
            val f = s + k * TOS
            val p = DoubleArray(8) { v ->
                if (f in 0 until nFrames) {
                    val d = db[f][b + v * 2].toDouble()
                    if (METRIC == 1) sqrt(d) else d
                } else 0.0
            }
            for (bit in 0 until 3) {
                var m0 = -1e9; var m1 = -1e9
                // Max-log soft bit: best tone whose Gray-decoded value has this bit 0 minus best
                // tone with it 1, so a positive LLR favours 0, the convention bp uses.
                for (t in 0 until 8) if (((GRAY_INV[t] shr (2 - bit)) and 1) == 0) m0 = maxOf(m0, p[t]) else m1 = maxOf(m1, p[t])
                llr[sym * 3 + bit] = m0 - m1
            }
        }
        // Normalize to LLR_SCALE (uniform across all metrics).
        var mean = 0.0; for (v in llr) mean += v; mean /= 174.0
        // The LLRs are scaled so their standard deviation equals LLR_SCALE, without removing the
        // mean; a spread of 10 dB with the default 3.8 gives a factor of 0.38.
        var vr = 0.0; for (v in llr) vr += (v - mean) * (v - mean); vr /= 174.0
        val scale = LLR_SCALE / sqrt(vr.coerceAtLeast(1e-9))
        for (i in llr.indices) llr[i] *= scale
        return llr
    }

    /** Sum-product belief propagation; returns systematic 174-bit codeword or null. */
    fun bp(llr: DoubleArray, maxIter: Int = 40): IntArray? {
        val nChk = Ft8Tables.CHECKS.size
        // Each edge starts with the channel LLR of its bit.
        val vc = Array(nChk) { c -> DoubleArray(Ft8Tables.CHECKS[c].size) { j -> llr[Ft8Tables.CHECKS[c][j]] } }
        val cv = Array(nChk) { DoubleArray(Ft8Tables.CHECKS[it].size) }
        val cw = IntArray(174)
        val pos = POS
        val th = DoubleArray(7)
        var bestBad = Int.MAX_VALUE; var stale = 0
        for (iter in 0 until maxIter) {
            for (c in 0 until nChk) {
                val row = vc[c]; val d = row.size
                // The tanh rule: a check's message to one bit is the product of the other bits'
                // tanh(LLR/2); the 7-entry buffer limits checks to degree 7.
                for (k in 0 until d) th[k] = tanh(row[k] / 2)
                var pre = 1.0
                val out = cv[c]
                // A forward pass stores prefix products and the backward pass multiplies in
                // suffixes, giving each edge the product of all the others without division.
                for (j in 0 until d) { out[j] = pre; pre *= th[j] }
                var suf = 1.0
                for (j in d - 1 downTo 0) {
                    // Clamping keeps the log finite; ln((1+p)/(1-p)) is 2·atanh(p).
                    val pr = (out[j] * suf).coerceIn(-0.999999, 0.999999)
                    out[j] = ln((1 + pr) / (1 - pr))
                    suf *= th[j]
                }
            }
            for (n in 0 until 174) {
                val bc = Ft8Tables.BIT_CHECKS[n]; val ps = pos[n]
                // Each bit belongs to exactly three checks, and POS gives its index within each
                // check row.
                val total = llr[n] + cv[bc[0]][ps[0]] + cv[bc[1]][ps[1]] + cv[bc[2]][ps[2]]
                cw[n] = if (total < 0) 1 else 0
                // Each check gets the bit's total minus its own contribution, the extrinsic
                // message.
                for (k in 0 until 3) vc[bc[k]][ps[k]] = total - cv[bc[k]][ps[k]]
            }
            var bad = 0
            // Counts unsatisfied parity checks for the current hard decision.
            for (c in 0 until nChk) { var p = 0; for (n in Ft8Tables.CHECKS[c]) p = p xor cw[n]; bad += p }
            if (bad == 0) return cw
            // Six iterations without a new lowest count of unsatisfied checks end the attempt.
            if (bad < bestBad) { bestBad = bad; stale = 0 } else if (++stale >= 6) return null
            if (iter == 10 && bad > 25) return null  // hopeless syndrome — bail early
        }
        return null
    }

    /**
     * For every bit, its position inside each of its three check rows, computed once on first use.
     */
    private val POS: Array<IntArray> by lazy {
        Array(174) { n -> IntArray(3) { k -> Ft8Tables.CHECKS[Ft8Tables.BIT_CHECKS[n][k]].indexOf(n) } }
    }

    /** SNR estimate in dB from the decoded tones' power over the noise floor. */
    private fun snrOf(pw: Array<FloatArray>, s: Int, b: Int, cw: IntArray, nFrames: Int, noise: Float): Int {
        val tones = tonesFromCodeword(cw)
        // Mean power on the decoded tones, referred to noise in a 2500 Hz bandwidth
        // (800 bins of 3.125 Hz), plus the SNR_OFFSET_DB calibration.
        var sig = 0.0; var c = 0
        // All 79 symbols, sync included, are averaged on their exact tone bins at one frame per
        // symbol.
        for (k in 0 until SYMBOLS) { val f = s + k * TOS; if (f in 0 until nFrames) { sig += pw[f][b + tones[k] * 2]; c++ } }
        sig /= maxOf(1, c)
        // If signal power is 101 times the noise, 10·log10(100) = 20 dB minus 29.03 dB for the
        // 2500 Hz reference gives about -9 dB before calibration.
        val snr = 10 * Math.log10(maxOf(1e-9, (sig - noise) / noise)) - 10 * Math.log10(800.0) + SNR_OFFSET_DB
        return snr.roundToInt().coerceIn(-30, 40)
    }

    // Tunables
    @JvmStatic
    var SYNC_MIN = 2.0          // minimum sync score to attempt decoding a candidate
    /**
     * Standard deviation the soft bits are scaled to before belief propagation.
     */
    @JvmStatic
    var LLR_SCALE = 3.8         // LLR normalization before BP
    /**
     * Chooses which spectrogram feeds llrs and how each tone value is taken from it.
     */
    @JvmStatic
    var METRIC = 0              // 0 = power in dB, 1 = sqrt of linear power
    /**
     * Added to every SNR estimate in dB before rounding and clamping to -30..40.
     */
    @JvmStatic
    var SNR_OFFSET_DB = 0.0     // global SNR calibration
}
