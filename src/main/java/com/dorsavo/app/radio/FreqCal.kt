/*
 * Calibration arithmetic in parts per billion. corr rescales a frequency, and combine multiplies
 * two correction factors. fromError and analyse derive a new correction from a frequency error and
 * fold it into the current one with combine. analyse estimates the measured centre as the midpoint
 * of the threshold crossings on either side of the peak level.
 */
package com.dorsavo.app.radio

import kotlin.math.roundToLong

/**
 * Pure frequency calibration math, with corrections in parts per billion.
 * No Android/IO dependencies.
 */
object FreqCal {

    /** Clamp for combined corrections, in ppb. */
    const val MAX_PPB = 10000

    private const val G = 1_000_000_000L

    /** Apply a correction to the reported frequency (integer math):
     *  f·1e9/(1e9+p), rounded to the nearest Hz. */
    fun corr(hz: Int, ppb: Int): Int {
        if (ppb == 0 || hz <= 0) return hz
        // Adding half the divisor rounds to the nearest Hz: 14,074,000 Hz at 1000 ppb gives about
        // 14,073,985.9, returned as 14,073,986.
        return (((hz.toLong() * G) + (G + ppb) / 2) / (G + ppb)).toInt()
    }

    /** Compose two successive correction factors into one ppb value, clamped to ±[MAX_PPB]. */
    fun combine(a: Int, b: Int): Int {
        // Computes (1+a/1e9)(1+b/1e9) in Long, so the product stays within range. For example,
        // 1000 and 2000 give 3000, and the tiny cross term is dropped by integer division.
        return ((a + G) * (b + G) / G - G).toInt().coerceIn(-MAX_PPB, MAX_PPB)
    }

    /** Correction factor that moves the rig FROM its current frequency TO
     *  `nominal` (new_ppb = combine(cur, (measured-nominal)/nominal·1e9)). */
    fun fromError(nominalHz: Int, measuredHz: Int, curPpb: Int): Int {
        // For example, a nominal 10,000,000 Hz measured at 10,000,050 Hz gives 5000 ppb.
        val rawPpb = (((measuredHz.toLong() - nominalHz) * G) / nominalHz).toInt()
        return combine(curPpb, rawPpb)
    }

    data class Result(
        val ok: Boolean,
        /** "", "edge", "shape", "weak", or "no_readings". */
        val reason: String = "",
        val centerHz: Long = 0L,
        val widthHz: Long = 0L,
        val errorHz: Long = 0L,
        /** Combined composite correction factor (valid only when ok). */
        val ppb: Int = 0,
        val peakDbm: Double = 0.0,
        val floorDbm: Double = 0.0,
    )

    /** Locate the threshold crossings around the peak, fit the passband-centre
     *  frequency, and report the correction. [raw] readings use a 6 dB SNR gate
     *  instead of 10 dB and a half-way threshold instead of peak-3 dB.
     *  Peak/floor are reported in dBm as given (no adc→dBm offset here). */
    fun analyse(
        nominal: Int,
        hz: List<Int>,
        db: List<Double>,
        curPpb: Int,
        raw: Boolean = false,
    ): Result {
        if (hz.size < 7 || hz.size != db.size) {
            return Result(false, "no_readings", 0, 0, 0, 0, 0.0, 0.0)
        }
        val peak = db.maxOrNull()!!
        /**
         * The floor is the 20th-percentile reading; with 10 readings it is the third smallest.
         */
        val noise = db.sorted()[db.size / 5]
        val snr = peak - noise
        if (snr < (if (raw) 6.0 else 10.0)) {
            return Result(false, "weak", 0, 0, 0, 0, peak, noise)
        }
        // -3 dB: midpoint for raw spectra, peak-3 for averaged.
        val thr = if (raw) noise + 0.5 * snr else peak - 3.0

        val pk = db.indexOf(peak)
        var l = pk
        /**
         * Grows the band outward from the first maximum while neighbours stay at or above thr. A
         * band reaching either end of the list has no crossing beyond it, so it is reported as
         * "edge".
         */
        while (l > 0 && db[l - 1] >= thr) l--
        var r = pk
        while (r < db.size - 1 && db[r + 1] >= thr) r++
        if (l == 0 || r == db.size - 1) {
            return Result(false, "edge", 0, 0, 0, 0, peak, noise)
        }

        // Linear interpolation of the threshold crossing between bins i and j.
        fun cross(i: Int, j: Int): Double {
            val a = db[i]; val b = db[j]
            val frac = if (b == a) 0.5 else (thr - a) / (b - a)
            return hz[i] + (hz[j] - hz[i]) * frac
        }

        val fLow = cross(l - 1, l)
        val fHigh = cross(r + 1, r)
        val center = (fLow + fHigh) / 2.0
        val width = fHigh - fLow
        /**
         * Only bands 2 kHz to 30 kHz wide are accepted.
         */
        if (width < 2000.0 || width > 30000.0) {
            return Result(false, "shape", center.roundToLong(), width.roundToLong(), 0, 0, peak, noise)
        }
        val deltaHz = nominal - center
        /**
         * Takes nominal minus centre: with a nominal of 10,000,000 Hz and a centre of 10,000,020
         * Hz, the error is -20 Hz, or -2000 ppb before combining.
         */
        val ppb = (G * deltaHz / nominal).roundToLong().toInt()
        return Result(
            true, "",
            center.roundToLong(), width.roundToLong(), deltaHz.roundToLong(),
            combine(curPpb, ppb), peak, noise,
        )
    }
}
