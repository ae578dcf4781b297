/*
 * Soft-clips a sample: magnitudes up to the knee pass unchanged, and larger ones approach ±32700
 * without exceeding it.
 */
package com.dorsavo.app

/**
 * Miękki limiter próbki: poniżej progu 1:1, powyżej kompresja tanh
 * dochodząca do ±32700.
 */
internal fun limit(x: Double): Int {
  val k = 22936.899999999998
  val a = Math.abs(x)
  if (a <= k) return x.toInt()
  val top = 32700 - k
  val y = Math.tanh((a - k) / top) * top + k
  return (if (x < 0.0) -y else y).toInt()
}
