/*
 * Implements a parameterized FT4-style modem that turns a message or its 77 bits into tone indices
 * and GFSK audio, and decodes such signals from recorded audio. Transmit scrambles the bits, adds
 * CRC and LDPC parity via Ft8, lays out sync and Gray-mapped data tones, and then shapes the
 * frequency with a Gaussian pulse. Receive builds a power spectrogram, scores sync patterns to
 * find candidates, and runs belief propagation on soft bits read from the dB spectrogram. Each
 * decode is subtracted from both spectrograms before later passes, so `db` and `power` are shared,
 * mutable state across passes.
 */
package com.dorsavo.app.dsp

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * FT4-style 4-tone GFSK modem on the FT8 LDPC/CRC and message code,
 * parameterized by symbol length and transmit period.
 *
 * 103 symbols: four 4-symbol sync blocks at 0, 33, 66 and 99, and 87
 * Gray-mapped data symbols carrying the 174-bit codeword. On air the
 * symbols are framed by one ramp symbol on each side (105 channel symbols).
 */
open class Ft4Family(val SYMBOL_S: Double, val PERIOD_S: Double) {

    val SYMBOLS = 103
    val CHANNEL_SYMBOLS = 105
    val TONE_HZ = 1.0 / SYMBOL_S

    // ===================================================================
    // TX
    // ===================================================================
    private val SYNC = arrayOf(intArrayOf(0,1,3,2), intArrayOf(1,0,2,3), intArrayOf(2,3,1,0), intArrayOf(3,2,0,1))
    /**
     * Each sync block k occupies symbols SYNC_POS[k]..SYNC_POS[k]+3 and uses row k of SYNC.
     */
    private val SYNC_POS = intArrayOf(0, 33, 66, 99)
    // Gray mapping of data dibits to tones
    private val GRAY = intArrayOf(0, 1, 3, 2)
    /**
     * Inverse of GRAY, so GRAY_INV[GRAY[d]] == d; for example, tone 3 maps back to dibit 2.
     */
    private val GRAY_INV = IntArray(4) { i -> GRAY.indexOf(i) }
    /**
     * Maps data index 0..86 to a symbol slot around the sync blocks: j=0→4, j=28→32, j=29→37,
     * j=57→65, j=58→70, j=86→98.
     */
    private fun dataPos(j: Int) = if (j < 29) j + 4 else if (j < 58) j - 29 + 37 else j - 58 + 70

    /**
     * Returns null when Ft8Message.pack rejects the text.
     */
    fun tones(message: String): IntArray? = Ft8Message.pack(message)?.let { tonesFromBits(it) }

    /**
     * Scrambling is applied before CRC and parity, so the CRC covers the scrambled bits and decode
     * checks it before unscrambling.
     */
    fun tonesFromBits(bits77: IntArray): IntArray {
        val s77 = IntArray(77) { bits77[it] xor scr(it) }   // scramble the 77 message bits
        val cw = Ft8.ldpcEncode(Ft8.a91(s77))
        return tonesFromCodeword(cw)
    }
    /**
     * Reads bit i of SCRAMBLE MSB-first: byte i/8, bit position 7-(i mod 8).
     */
    private fun scr(i: Int) = (SCRAMBLE[i shr 3] shr (7 - i and 7)) and 1
    private val SCRAMBLE = intArrayOf(74,94,137,180,176,138,121,85,190,40)

    private fun tonesFromCodeword(cw: IntArray): IntArray {
        val t = IntArray(SYMBOLS)
        for (b in 0..3) for (k in 0..3) t[SYNC_POS[b] + k] = SYNC[b][k]
        // Codeword bits 2j and 2j+1 form a dibit, high bit first, which GRAY turns into a tone;
        // for example, bits 1,0 give dibit 2 and tone 3.
        for (j in 0 until 87) t[dataPos(j)] = GRAY[cw[2 * j] shl 1 or cw[2 * j + 1]]
        return t
    }

    /** Erf approximation (Abramowitz & Stegun). */
    private fun erf(x: Double): Double {
        val s = if (x < 0) -1.0 else 1.0
        val a = Math.abs(x)
        val t = 1.0 / (1.0 + 0.3275911 * a)
        val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t
                - 0.284496736) * t + 0.254829592) * t * Math.exp(-a * a)
        return s * y
    }

    /**
     * Returns CHANNEL_SYMBOLS*sps samples; tones must hold SYMBOLS entries, and the first and last
     * channel symbols are tone 0.
     */
    fun modulate(tones: IntArray, f0: Double, fs: Int = 8000, amplitude: Double = 0.8): ShortArray {
        val sps = (SYMBOL_S * fs).roundToInt()
        val ch = IntArray(CHANNEL_SYMBOLS) { i -> if (i == 0 || i == CHANNEL_SYMBOLS - 1) 0 else tones[i - 1] }
        val n = CHANNEL_SYMBOLS * sps
        // Gaussian frequency pulse, BT=1, spanning 3 symbols.
        val BT = 1.0
        // Scales time in symbols so erf yields a Gaussian-filtered rectangular pulse of
        // bandwidth-time product BT.
        val kk = Math.PI * sqrt(2.0 / Math.log(2.0)) * BT
        val pulse = DoubleArray(3 * sps) { i ->
            val t = (i - 1.5 * sps) / sps
            0.5 * (erf(kk * (t + 0.5)) - erf(kk * (t - 0.5)))
        }
        val dev = DoubleArray(n + 2 * sps)
        // Symbols -1 and CHANNEL_SYMBOLS reuse the clamped edge tone so the pulse tails extend
        // smoothly past the frame. Symbol s adds its pulse from dev index s*sps, putting the pulse
        // centre at (s+1.5)*sps.
        for (s in -1..CHANNEL_SYMBOLS) {
            val tone = ch[s.coerceIn(0, CHANNEL_SYMBOLS - 1)].toDouble()
            val start = (s + 1) * sps - sps                 // dev carries one symbol of padding on each side
            for (i in pulse.indices) { val p = start + i; if (p in dev.indices) dev[p] += pulse[i] * tone }
        }
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            // Reading dev at i+sps places symbol s's pulse centre at output sample (s+0.5)*sps,
            // the middle of that symbol. The instantaneous frequency is f0 plus TONE_HZ times the
            // smoothed tone value.
            phase += (f0 + TONE_HZ * dev[i + sps]) * 2 * Math.PI / fs
            if (phase > 2 * Math.PI) phase -= 2 * Math.PI
            // Raised-cosine amplitude ramps over the first and last sps samples avoid clicks at
            // key-up and key-down.
            val edge = if (i < sps) 0.5 * (1 - Math.cos(Math.PI * i / sps))
                       else if (i >= n - sps) 0.5 * (1 - Math.cos(Math.PI * (n - 1 - i) / sps)) else 1.0
            out[i] = (sin(phase) * amplitude * edge * 32767.0).roundToInt().toShort()
        }
        return out
    }

    // ===================================================================
    // RX
    // ===================================================================
    private val FS = 8000
    private val SPS = (SYMBOL_S * FS).roundToInt()
    private val TOS = 4
    /**
     * One spectrum every quarter symbol; frames are SPS samples long and zero-padded to NFFT.
     */
    private val STEP = SPS / TOS
    private val NFFT = 2048
    /**
     * At 8000 Hz and 2048 points, a bin is 3.90625 Hz.
     */
    private val BIN_HZ = FS.toDouble() / NFFT
    private val FSTEP = 2   // sync-search step in bins
    var LLR_SCALE = 3.8
    var SYNC_MIN = 2.0

    fun decode(
        audio: ShortArray, fsIn: Int, book: Ft8Message.HashBook = Ft8Message.HashBook(),
        fMin: Double = 100.0, fMax: Double = 3000.0,
        maxCandidates: Int = 80, passes: Int = 3,
    ): List<Ft8.Decode> {
        val x = Ft8.resample(audio, fsIn, FS)
        val nFrames = (x.size - SPS) / STEP + 1
        // At least half of the signal's frames must be present.
        if (nFrames < SYMBOLS * TOS / 2) return emptyList()
        val binLo = (fMin / BIN_HZ).toInt()
        // A 20-bin margin above fMax leaves room for the upper tones of a signal starting near
        // fMax, capped below Nyquist.
        val binHi = (min(NFFT / 2 - 20, (fMax / BIN_HZ).toInt() + 20))
        val nb = binHi - binLo
        val power = Array(nFrames) { FloatArray(nb) }
        val re = DoubleArray(NFFT); val im = DoubleArray(NFFT)
        val win = DoubleArray(SPS) { 1.0 }
        for (f in 0 until nFrames) {
            java.util.Arrays.fill(re, 0.0); java.util.Arrays.fill(im, 0.0)
            for (i in 0 until SPS) re[i] = x[f * STEP + i] * win[i]
            Ft8.fft(re, im)
            for (b in 0 until nb) { val k = b + binLo; power[f][b] = (re[k] * re[k] + im[k] * im[k]).toFloat() }
        }
        // per-frequency noise floor over time (median) + global band floor
        val noise = FloatArray(nb)
        // Per-bin noise is the median power over time, so intermittent signals barely move it.
        for (b in 0 until nb) { val col = FloatArray(nFrames) { power[it][b] }.also { it.sort() }; noise[b] = col[nFrames / 2] }
        // The median of the per-bin medians serves as one band-wide noise level for SNR, floored
        // at 1e-12 to avoid dividing by zero.
        val noiseAll = noise.copyOf().also { it.sort() }[nb / 2].coerceAtLeast(1e-12f)
        // dB spectrogram for sync scoring and LLRs
        val db = Array(nFrames) { f -> FloatArray(nb) { b -> (10 * log10(power[f][b] + 1e-12)).toFloat() } }

        // Converts a tone index to a spectrogram column relative to base column b.
        fun toneBin(b: Int, tone: Int) = (tone * TONE_HZ / BIN_HZ).roundToInt() + b

        val results = LinkedHashMap<String, Ft8.Decode>()
        val sOff = (1 + FS * 0.5 / SPS) * TOS           // nominal start: 0.5 s plus one ramp symbol, in frames
        // Keys pack start frame shifted left 20 bits, OR-ed with the bin.
        val failedCands = HashSet<Long>()                // candidates that failed to decode are skipped in later passes

        for (pass in 0 until passes) {
            // --- sync scan ---
            val cands = ArrayList<DoubleArray>()         // score, start frame, bin
            val sMin = (sOff - 1.0 * FS / STEP).toInt().coerceAtLeast(0)
            // The time search runs from one second before sOff to min(1.2 s, PERIOD_S/6) after it;
            // FS/STEP is frames per second.
            val sMax = min((sOff + min(1.2, PERIOD_S / 6) * FS / STEP).toInt(), nFrames - 1)
            var bs = 0
            while (bs < nb - toneBin(0, 3) - 1) {
                for (s in sMin..sMax) {
                    var sc = 0.0; var n = 0
                    for (b in 0..3) for (k in 0..3) {
                        val fr = (SYNC_POS[b] + k) * TOS + s
                        if (fr !in 0 until nFrames) continue
                        val row = db[fr]; val exp = SYNC[b][k]
                        var other = 0.0
                        for (t in 0..3) if (t != exp) other += row[toneBin(bs, t)]
                        // Each sync symbol scores the expected tone's dB minus the mean dB of the
                        // other three tones.
                        sc += row[toneBin(bs, exp)] - other / 3; n++
                    }
                    // At least 8 of the 16 sync symbols must fall inside the recording.
                    if (n >= 8) { val score = sc / n; if (score > SYNC_MIN) cands.add(doubleArrayOf(score, s.toDouble(), bs.toDouble())) }
                }
                bs += FSTEP
            }
            cands.sortByDescending { it[0] }
            // dedup near candidates
            val cand = ArrayList<DoubleArray>()
            for (c in cands) {
                if (cand.size >= maxCandidates) break
                // Candidates within one symbol (TOS frames) and 3 bins of a stronger kept one are
                // dropped.
                val dup = cand.any { abs(it[1] - c[1]) <= TOS && abs(it[2] - c[2]) <= 3 }
                if (!dup && !failedCands.contains((c[1].toLong() shl 20) or c[2].toLong())) cand.add(c)
            }

            var improved = 0
            for (c in cand) {
                val s0 = c[1].toInt(); val b0 = c[2].toInt()
                var best: Pair<Ft8.Decode, IntArray>? = null
                // Tries start offsets of up to ±2 frames and bins of ±1, nearest first, and keeps
                // the first combination that passes CRC.
                search@ for (ds in intArrayOf(0, -1, 1, -2, 2)) for (db2 in intArrayOf(0, -1, 1)) {
                    val s = s0 + ds; val b = b0 + db2
                    if (b < 0 || toneBin(b, 3) >= nb) continue
                    val llrs = llrs(db, s, b, nFrames, ::toneBin)
                    val r = Ft8.bp(llrs) ?: continue
                    val msg = r.copyOf(77)
                    // Bits 77..90 of the decoded word are the 14-bit CRC, most significant bit
                    // first.
                    var crc = 0; for (i in 0 until 14) crc = crc shl 1 or r[77 + i]
                    if (crc != Ft8Message.crc14(msg) || msg.all { it == 0 }) continue
                    val plain = IntArray(77) { msg[it] xor scr(it) }
                    val text = Ft8Message.unpack(plain, book)
                    val snr = snrOf(power, s, b, r, nFrames, noiseAll, ::toneBin)
                    // Time is reported in seconds relative to the nominal start sOff; frequency is
                    // the absolute bin frequency.
                    best = Ft8.Decode(text, snr, (s - sOff) * STEP / FS.toDouble(), (binLo + b) * BIN_HZ) to r
                    break@search
                }
                val hit = best
                if (hit == null) { failedCands.add((s0.toLong() shl 20) or b0.toLong()); continue }
                // The same text found again keeps the first decode but is still subtracted below.
                if (!results.containsKey(hit.first.text)) { results[hit.first.text] = hit.first; improved++ }
                // subtract the decoded signal from the spectra, starting at the snapped start
                val s = (sOff + hit.first.dtSec * FS / STEP).roundToInt()
                val b = (hit.first.freqHz / BIN_HZ).roundToInt() - binLo
                val tn = tonesFromCodeword(hit.second)
                for (k in 0 until SYMBOLS) for (dt in 0 until TOS) {
                    // With TOS=4, frames from 2 before to 1 after each symbol start are cleared,
                    // over ±2 bins around its tone.
                    val fr = s + k * TOS + dt - TOS / 2
                    if (fr !in 0 until nFrames) continue
                    for (d in -2..2) {
                        val bb = toneBin(b, tn[k]) + d
                        if (bb !in 0 until nb) continue
                        db[fr][bb] = (10 * log10(noise[bb] + 1e-12)).toFloat()
                        // Both spectrograms are overwritten with the bin's noise floor so later
                        // passes and SNR estimates no longer see this signal.
                        power[fr][bb] = noise[bb]
                    }
                }
            }
        }
        // Results are sorted strongest first.
        return results.values.sortedByDescending { it.snrDb }
    }

    private fun llrs(db: Array<FloatArray>, s: Int, b: Int, nFrames: Int, tb: (Int, Int) -> Int): DoubleArray {
        val llr = DoubleArray(174)
        for (j in 0 until 87) {
            // Soft values come from the single frame at each data symbol's start.
            val fr = s + dataPos(j) * TOS
            val p = DoubleArray(4)
            for (t in 0..3) p[t] = if (fr in 0 until nFrames) db[fr][tb(b, t)].toDouble() else 0.0
            for (bl in 0..1) {
                var m0 = -1e9; var m1 = -1e9
                // Bit bl=0 is the dibit's high bit; m0 and m1 are the loudest dB among tones whose
                // Gray-decoded bit is 0 or 1. A positive LLR favours 0, and a symbol outside the
                // recording gives 0.
                for (t in 0..3) if (((GRAY_INV[t] shr (1 - bl)) and 1) == 0) m0 = max(m0, p[t]) else m1 = max(m1, p[t])
                llr[2 * j + bl] = m0 - m1
            }
        }
        // normalize to LLR_SCALE
        val mean = llr.sum() / 174; val v = llr.sumOf { (it - mean) * (it - mean) } / 174
        // Scales by the inverse standard deviation so LLRs have spread LLR_SCALE; the 1e-9 floor
        // guards all-equal input.
        val k = LLR_SCALE / sqrt(max(v, 1e-9))
        for (i in llr.indices) llr[i] *= k
        return llr
    }

    private fun snrOf(power: Array<FloatArray>, s: Int, b: Int, cw: IntArray, nFrames: Int, noise: Float, tb: (Int, Int) -> Int): Int {
        val tn = tonesFromCodeword(cw)
        var sig = 0.0; var n = 0
        // Averages linear power at each symbol's transmitted tone over the frames that lie inside
        // the recording.
        for (k in 0 until SYMBOLS) { val fr = s + k * TOS; if (fr in 0 until nFrames) { sig += power[fr][tb(b, tn[k])]; n++ } }
        sig /= max(1, n)
        // SNR referred to a 2500 Hz bandwidth
        return (10 * log10(max(1e-9, (sig - noise) / noise)) - 10 * log10(2500.0 / TONE_HZ)).roundToInt().coerceIn(-30, 40)
    }
}
