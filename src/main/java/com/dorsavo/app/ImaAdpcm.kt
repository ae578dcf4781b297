/*
 * IMA ADPCM in the WAV block layout the KV4P firmware uses: each 128-byte block holds a 4-byte
 * header (first sample s16le, step index, reserved 0) and 124 bytes of 4-bit codes, low nibble
 * first, which makes 249 samples per block.
 */
package com.dorsavo.app

object ImaAdpcm {
    const val BLOCK_SAMPLES = 249
    const val BLOCK_BYTES = 4 + (BLOCK_SAMPLES - 1) / 2

    private val INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)
    private val STEP = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
        1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
        24623, 27086, 29794, 32767)

    /** Decodes [len] bytes at [off]: whole blocks, and a shorter last block as far as it goes. */
    fun decode(src: ByteArray, off: Int, len: Int): ShortArray {
        var n = 0
        var p = 0
        while (len - p >= 4) { val b = minOf(BLOCK_BYTES, len - p); n += 1 + 2 * (b - 4); p += b }
        val out = ShortArray(n)
        var o = 0
        p = 0
        while (len - p >= 4) {
            val b = minOf(BLOCK_BYTES, len - p)
            val s = off + p
            var pred = ((src[s].toInt() and 0xFF) or (src[s + 1].toInt() shl 8))
            var idx = (src[s + 2].toInt() and 0xFF).coerceIn(0, 88)
            out[o++] = pred.toShort()
            for (i in s + 4 until s + b) {
                for (code in intArrayOf(src[i].toInt() and 0x0F, (src[i].toInt() shr 4) and 0x0F)) {
                    pred = step(pred, idx, code)
                    idx = (idx + INDEX[code]).coerceIn(0, 88)
                    out[o++] = pred.toShort()
                }
            }
            p += b
        }
        return out
    }

    /** Encodes one block of 249 samples from [pcm] at [off]; [state] carries the step index from
     *  block to block. */
    fun encode(pcm: ShortArray, off: Int, state: IntArray): ByteArray {
        val out = ByteArray(BLOCK_BYTES)
        var pred = pcm[off].toInt()
        var idx = state[0].coerceIn(0, 88)
        out[0] = pred.toByte(); out[1] = (pred shr 8).toByte(); out[2] = idx.toByte()
        for (k in 1 until BLOCK_SAMPLES) {
            val step = STEP[idx]
            val diff = pcm[off + k] - pred
            var code = if (diff < 0) 8 else 0
            var d = kotlin.math.abs(diff)
            if (d >= step) { code = code or 4; d -= step }
            if (d >= step shr 1) { code = code or 2; d -= step shr 1 }
            if (d >= step shr 2) code = code or 1
            pred = step(pred, idx, code)
            idx = (idx + INDEX[code]).coerceIn(0, 88)
            val at = 4 + (k - 1) / 2
            out[at] = if ((k - 1) % 2 == 0) code.toByte() else (out[at].toInt() or (code shl 4)).toByte()
        }
        state[0] = idx
        return out
    }

    private fun step(pred: Int, idx: Int, code: Int): Int {
        val step = STEP[idx]
        var d = step shr 3
        if (code and 4 != 0) d += step
        if (code and 2 != 0) d += step shr 1
        if (code and 1 != 0) d += step shr 2
        return (if (code and 8 != 0) pred - d else pred + d).coerceIn(-32768, 32767)
    }
}
