/*
 * Applies a first-order pre-emphasis filter block by block, keeping the last input sample across
 * calls so that consecutive blocks filter as one continuous stream.
 */
package com.dorsavo.app

import kotlin.ranges.coerceIn

/**
 * PreEmphasis — first-order digital pre-emphasis:
 *
 *   H(z) = 1 − a·z⁻¹   →   y = g·(x − a·x_prev)
 *
 * The output saturates to signed 16 bits.
 */
class PreEmphasis(private val a: Double = 0.8, private val gain: Double = 2.0) {
    private var last = 0.0

    fun apply(pcm: ShortArray, n: Int): ShortArray {
        val out = ShortArray(n)
        for (i in 0 until n) {
            val x = pcm[i].toDouble()
            // With the defaults, x = 1000 after x_prev = 500 gives 2·(1000 − 400) = 1200.
            val y = gain * (x - a * last)
            last = x
            out[i] = y.coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
        return out
    }
}
