/*
 * Turns an ARGB image into 16-bit PCM audio for one SSTV transmission. encode first clears and
 * refills the shared segs list with frequency/duration pairs through tone and scan: the
 * calibration header and VIS code, then per-line sync, porch and pixel tones chosen by mode kind,
 * then a trailing tone. It then synthesizes every segment in a single pass with a running phase.
 * Because segs is instance state reused by each call, one encoder must not run encode from two
 * threads at once.
 */
package com.dorsavo.app.dsp

import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * SSTV encoder for the Martin, Scottie, Robot 36, Robot 72 and PD
 * mode families.
 *
 * Builds a list of tone segments (frequency, duration in ms) and then
 * synthesizes them into 16-bit PCM samples.
 */
class SstvEncoder(
    private val fs: Int = 8000,
    private val amplitude: Double = 0.7,
) {
    /**
     * Each entry holds frequency in Hz at index 0 and duration in ms at index 1.
     */
    private val segs = ArrayList<DoubleArray>()

    private fun tone(f: Double, ms: Double) {
        segs.add(doubleArrayOf(f, ms))
    }

    /**
     * Spreads ms evenly over the values, so 320 values over 160 ms give 0.5 ms tones, each at the
     * frequency Sstv.freqOf returns for that value.
     */
    private fun scan(values: IntArray, ms: Double) {
        val d = ms / values.size
        for (v in values) tone(Sstv.freqOf(v), d)
    }

    /** Encode one image in `mode`. `argb` is `width*height` colors. */
    fun encode(mode: Sstv.Mode, argb: IntArray): ShortArray {
        // A wrong-sized image throws IllegalArgumentException before segs is touched.
        require(argb.size == mode.width * mode.height) {
            "image must be ${mode.width}x${mode.height}"
        }
        // Segments from an earlier call would otherwise be sent again.
        segs.clear()
        val w = mode.width

        // Calibration header + VIS: 300/10/300/30 ms, then 7 VIS bits
        // (LSB first: 1=1100Hz,0=1300Hz), then the parity bit, then
        // a 30 ms stop tone.
        tone(1900.0, 300.0)
        tone(1200.0, 10.0)
        tone(1900.0, 300.0)
        tone(1200.0, 30.0)
        var ones = 0
        for (k in 0 until 7) {
            // Bits go LSB first over the low 7 bits, so vis 44 (binary 0101100) sends
            // 0,0,1,1,0,1,0 and leaves ones at 3.
            val b = (mode.vis shr k) and 1
            if (b == 1) ones++
            tone(if (b == 1) 1100.0 else 1300.0, 30.0)
        }
        // With ones at 3 the parity tone is 1100 Hz, making the count of ones even.
        tone(if (ones % 2 == 1) 1100.0 else 1300.0, 30.0) // even parity
        tone(1200.0, 30.0)

        when (mode.kind) {
            // Every line starts with its own sync; shifts 8, 0 and 16 pick green, blue and red
            // from each ARGB pixel.
            Sstv.Kind.MARTIN -> for (y in 0 until mode.height) {
                tone(1200.0, mode.syncMs)
                tone(1500.0, mode.porchMs)
                scan(encodeCh(w, argb, y, 8), mode.scanMs) // green
                tone(1500.0, mode.sepMs)
                scan(encodeCh(w, argb, y, 0), mode.scanMs) // blue
                tone(1500.0, mode.sepMs)
                scan(encodeCh(w, argb, y, 16), mode.scanMs) // red
                tone(1500.0, mode.sepMs)
            }
            // One sync precedes the image, and after that each line's sync falls between its blue
            // and red scans.
            Sstv.Kind.SCOTTIE -> {
                tone(1200.0, mode.syncMs)
                for (y in 0 until mode.height) {
                    tone(1500.0, mode.porchMs)
                    scan(encodeCh(w, argb, y, 8), mode.scanMs)
                    tone(1500.0, mode.porchMs)
                    scan(encodeCh(w, argb, y, 0), mode.scanMs)
                    tone(1200.0, mode.syncMs)
                    tone(1500.0, mode.porchMs)
                    scan(encodeCh(w, argb, y, 16), mode.scanMs)
                }
            }
            Sstv.Kind.ROBOT36 -> for (y in 0 until mode.height) {
                val yLine = IntArray(w) { Sstv.ycc(argb[y * w + it])[0] }
                // Chroma is averaged over the even/odd line pair.
                val pair = y - (y and 1)
                // pair rounds y down to even, so rows 4 and 5 both average chroma from rows 4 and
                // 5; minOf keeps an odd last row in range.
                val idx = if (y % 2 == 0) 2 else 1 // even line: R-Y, odd: B-Y
                val c = IntArray(w) { x ->
                    (
                        Sstv.ycc(
                            argb[pair * w + x],
                        )[idx] +
                            Sstv.ycc(argb[minOf(pair + 1, mode.height - 1) * w + x])[idx]
                        ) / 2
                }
                tone(1200.0, mode.syncMs)
                tone(1500.0, mode.porchMs)
                scan(yLine, mode.scanMs)
                // The separator frequency marks which chroma component follows.
                tone(if (y % 2 == 0) 1500.0 else 2300.0, mode.sepMs)
                tone(1900.0, 1.5) // porch tone
                // Averaging neighbouring columns halves chroma width; with an odd w the last
                // column is dropped.
                scan(IntArray(w / 2) { (c[it * 2] + c[it * 2 + 1]) / 2 }, mode.chromaMs)
            }
            Sstv.Kind.ROBOT72 -> for (y in 0 until mode.height) {
                val px = IntArray(w) { argb[y * w + it] }
                tone(1200.0, mode.syncMs)
                tone(1500.0, mode.porchMs)
                scan(IntArray(w) { Sstv.ycc(px[it])[0] }, mode.scanMs) // Y
                tone(1500.0, mode.sepMs)
                tone(1900.0, 1.5) // porch
                scan(IntArray(w) { Sstv.ycc(px[it])[2] }, mode.chromaMs) // R-Y
                tone(2300.0, mode.sepMs)
                tone(1500.0, 1.5) // porch
                scan(IntArray(w) { Sstv.ycc(px[it])[1] }, mode.chromaMs) // B-Y
            }
            // Each sync carries two rows, so height must be even or row y+1 runs past argb.
            Sstv.Kind.PD -> for (y in 0 until mode.height step 2) {
                val y0 = IntArray(w) { Sstv.ycc(argb[y * w + it])[0] }
                val y1 = IntArray(w) { Sstv.ycc(argb[(y + 1) * w + it])[0] }
                val cr = IntArray(w) {
                    (Sstv.ycc(argb[y * w + it])[2] + Sstv.ycc(argb[(y + 1) * w + it])[2]) / 2
                }
                val cb = IntArray(w) {
                    (Sstv.ycc(argb[y * w + it])[1] + Sstv.ycc(argb[(y + 1) * w + it])[1]) / 2
                }
                tone(1200.0, mode.syncMs)
                tone(1500.0, mode.porchMs)
                scan(y0, mode.scanMs)
                scan(cr, mode.scanMs)
                scan(cb, mode.scanMs)
                scan(y1, mode.scanMs)
            }
        }
        tone(1500.0, 50.0) // trailing tone

        // Continuous-phase synthesis: the phase runs on across segment
        // boundaries so tone changes don't produce clicks.
        val total = segs.sumOf { it[1] }
        // For example, 8000 Hz over 1000 ms gives 8001 samples; the extra one absorbs truncation.
        val out = ShortArray((fs * total / 1000.0).toInt() + 1)
        var phase = 0.0
        var t = 0.0
        var n = 0
        for (s in segs) {
            // end stays fractional so per-segment rounding never accumulates; 0.5 ms at 8000 Hz
            // spans 4 samples.
            val end = t + s[1] * fs / 1000.0
            val dPhase = 2 * Math.PI * s[0] / fs
            while (n < end && n < out.size) {
                phase += dPhase
                out[n++] = (sin(phase) * amplitude * Short.MAX_VALUE)
                    .roundToInt().toShort()
            }
            t = end
            // Wrapping only once phase is large keeps sin accurate without changing the signal.
            if (phase > 1e6) phase %= 2 * Math.PI // keep precision over long images
        }
        return out
    }

    /**
     * Returns one 8-bit channel of row row, where shift 16 is red, 8 green and 0 blue.
     */
    private fun encodeCh(w: Int, argb: IntArray, row: Int, shift: Int): IntArray =
        IntArray(w) { (argb[row * w + it] shr shift) and 0xff }
}
