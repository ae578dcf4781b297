/*
 * Defines the supported SSTV modes with their per-line timings and finds a mode by VIS code or by
 * name. Also maps 0..255 pixel values to tones between 1500 and 2300 Hz and back, and converts
 * between packed RGB and Y/Cb/Cr with chroma centred on 128.
 */
package com.dorsavo.app.dsp

import kotlin.math.roundToInt

/** SSTV modes, VIS lookup and tone/colour conversions. freqOf(v)=1500+v*800/255. */
object Sstv {
    enum class Kind { MARTIN, SCOTTIE, ROBOT36, ROBOT72, PD }

    data class Mode(
        val name: String, val vis: Int, val width: Int, val height: Int,
        val kind: Kind, val scanMs: Double, val syncMs: Double, val porchMs: Double, val sepMs: Double = 0.0, val chromaMs: Double = 0.0,
    ) {
        /**
         * For example, Martin M1 is 4.862 + 0.572 + 3·146.432 + 3·0.572 = 446.446 ms. Robot 36 is
         * 9 + 3 + 88 + 4.5 + 1.5 + 44 = 150 ms, and PD50 is 20 + 2.08 + 4·91.52 = 388.16 ms.
         */
        val lineMs: Double get() = when (kind) {
            Kind.MARTIN -> syncMs + porchMs + 3 * scanMs + 3 * sepMs
            Kind.SCOTTIE -> 3 * porchMs + 3 * scanMs + syncMs
            Kind.ROBOT36 -> syncMs + porchMs + scanMs + sepMs + 1.5 + chromaMs
            Kind.ROBOT72 -> syncMs + porchMs + scanMs + 2 * (sepMs + 1.5 + chromaMs)
            Kind.PD -> syncMs + porchMs + 4 * scanMs
        }
        /** transmitted lines (PD sends two image lines per block) */
        val txLines: Int get() = if (kind == Kind.PD) height / 2 else height
        /** Scottie: offset of the sync pulse within a line */
        val syncOffsetMs: Double get() = if (kind == Kind.SCOTTIE) 2 * porchMs + 2 * scanMs else 0.0
    }

    /**
     * Positional order is name, VIS, width, height, kind, scan, sync, porch, separator and chroma,
     * all in milliseconds.
     */
    val MODES = listOf(
        Mode("Robot 36", 8, 320, 240, Kind.ROBOT36, 88.0, 9.0, 3.0, 4.5, 44.0),
        Mode("Martin M1", 44, 320, 256, Kind.MARTIN, 146.432, 4.862, 0.572, 0.572, 0.0),
        Mode("Martin M2", 40, 320, 256, Kind.MARTIN, 73.216, 4.862, 0.572, 0.572, 0.0),
        Mode("Scottie S1", 60, 320, 256, Kind.SCOTTIE, 138.240, 9.0, 1.5, 0.0, 0.0),
        Mode("Scottie S2", 56, 320, 256, Kind.SCOTTIE, 88.064, 9.0, 1.5, 0.0, 0.0),
        Mode("Scottie DX", 76, 320, 256, Kind.SCOTTIE, 345.600, 9.0, 1.5, 0.0, 0.0),
        Mode("Robot 72", 12, 320, 240, Kind.ROBOT72, 138.0, 9.0, 3.0, 4.5, 69.0),
        Mode("PD50", 93, 320, 256, Kind.PD, 91.520, 20.0, 2.08, 0.0, 0.0),
        Mode("PD90", 99, 320, 256, Kind.PD, 170.240, 20.0, 2.08, 0.0, 0.0),
        Mode("PD120", 95, 640, 496, Kind.PD, 121.600, 20.0, 2.08, 0.0, 0.0),
        Mode("PD160", 98, 512, 400, Kind.PD, 195.584, 20.0, 2.08, 0.0, 0.0),
        Mode("PD180", 96, 640, 496, Kind.PD, 183.040, 20.0, 2.08, 0.0, 0.0),
        Mode("PD240", 97, 640, 496, Kind.PD, 244.480, 20.0, 2.08, 0.0, 0.0),
        Mode("PD290", 94, 800, 616, Kind.PD, 228.800, 20.0, 2.08, 0.0, 0.0),
    )
    /**
     * Returns null for an unknown code.
     */
    fun byVis(v: Int) = MODES.firstOrNull { it.vis == v }
    /**
     * Case is ignored and spaces are dropped, so "pd120" and "martinm1" both match.
     */
    fun byName(n: String) = MODES.firstOrNull { it.name.equals(n, true) || it.name.replace(" ", "").equals(n.replace(" ", ""), true) }
    /**
     * 0 maps to 1500 Hz and 255 to 2300 Hz; out-of-range values are clamped first.
     */
    fun freqOf(v: Int) = 1500.0 + v.coerceIn(0, 255) * 800.0 / 255.0
    /**
     * The inverse is rounded and clamped, so 1900 Hz gives 127.5, which rounds to 128, and tones
     * outside the band saturate.
     */
    fun valOf(f: Double) = ((f - 1500.0) * 255.0 / 800.0).roundToInt().coerceIn(0, 255)

    /**
     * Alpha is ignored. White gives Y 255 and Cb = Cr = 128, because the blue and red coefficients
     * sum to zero.
     */
    fun ycc(rgb: Int): IntArray {
        val r = (rgb shr 16) and 255; val g = (rgb shr 8) and 255; val b = rgb and 255
        val y = 0.299 * r + 0.587 * g + 0.114 * b
        val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
        val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
        return intArrayOf(y.roundToInt().coerceIn(0, 255), cb.roundToInt().coerceIn(0, 255), cr.roundToInt().coerceIn(0, 255))
    }

    /**
     * Returns an opaque ARGB value; rgb(255, 128, 128) gives 0xFFFFFFFF.
     */
    fun rgb(y: Int, cb: Int, cr: Int): Int {
        val r = (y + 1.402 * (cr - 128)).roundToInt().coerceIn(0, 255)
        val g = (y - 0.344136 * (cb - 128) - 0.714136 * (cr - 128)).roundToInt().coerceIn(0, 255)
        val b = (y + 1.772 * (cb - 128)).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }
}
