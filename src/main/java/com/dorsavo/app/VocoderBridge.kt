/*
 * The on-phone vocoder for the page, registered as window.DorsaVoNative_Vocoder. It holds one
 * NativeVocoder for the bridge's life; building it throws when the native library is missing, and
 * the page then stays on its server vocoder. Frames travel as base64 like the network bridges'
 * "ambe" events: several frames of one codec concatenated, and PCM as 16-bit little-endian 8 kHz
 * samples, 160 per frame. The codec names are NativeVocoder's formats: "2450" (7-byte frames),
 * "2450x1150" and "2400x1200" (9-byte frames).
 */
package com.dorsavo.app

import android.util.Base64
import android.webkit.JavascriptInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VocoderBridge {

    private val v = NativeVocoder().also {
        if (!it.isLoaded) throw IllegalStateException("native vocoder has no instance")
    }

    @JavascriptInterface
    fun isAvailable(): Boolean = NativeVocoder.isAvailable() && v.isLoaded

    @JavascriptInterface
    fun frameSize(codec: String): Int = when (codec) {
        "2450" -> 7
        "2450x1150", "2400x1200" -> 9
        else -> 0
    }

    /** Base64 PCM (a whole number of 160-sample frames) to base64 frames; "" on a bad input. */
    @JavascriptInterface
    @Synchronized
    fun encode(codec: String, pcmB64: String): String = try {
        val b = ByteBuffer.wrap(Base64.decode(pcmB64, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
        val pcm = ShortArray(b.remaining() / 2).also { b.asShortBuffer().get(it) }
        require(pcm.size % 160 == 0 && frameSize(codec) > 0)
        val out = java.io.ByteArrayOutputStream()
        for (i in pcm.indices step 160) {
            val f = pcm.copyOfRange(i, i + 160)
            out.write(when (codec) {
                "2450" -> v.encode2450(f)
                "2450x1150" -> v.encode2450x1150(f)
                else -> v.encode2400x1200(f)
            })
        }
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) { "" }

    /** Base64 frames (a whole number of the codec's frames) to base64 PCM; "" on a bad input. */
    @JavascriptInterface
    @Synchronized
    fun decode(codec: String, framesB64: String): String = try {
        val bytes = Base64.decode(framesB64, Base64.DEFAULT)
        val n = frameSize(codec)
        require(n > 0 && bytes.size % n == 0)
        pcmB64((0 until bytes.size / n).map {
            val f = bytes.copyOfRange(it * n, it * n + n)
            when (codec) {
                "2450" -> v.decode2450(f)
                "2450x1150" -> v.decode2450x1150(f)
                else -> v.decode2400x1200(f)
            }
        })
    } catch (e: Exception) { "" }

    /** One frame of concealment PCM for a lost frame, as base64; "" for an unknown codec. */
    @JavascriptInterface
    @Synchronized
    fun conceal(codec: String): String = when (codec) {
        "2450" -> pcmB64(listOf(v.conceal2450()))
        "2450x1150" -> pcmB64(listOf(v.conceal2450x1150()))
        "2400x1200" -> pcmB64(listOf(v.conceal2400x1200()))
        else -> ""
    }

    private fun pcmB64(frames: List<ShortArray>): String {
        val b = ByteBuffer.allocate(frames.sumOf { it.size } * 2).order(ByteOrder.LITTLE_ENDIAN)
        frames.forEach { b.asShortBuffer().put(it); b.position(b.position() + it.size * 2) }
        return Base64.encodeToString(b.array(), Base64.NO_WRAP)
    }
}
