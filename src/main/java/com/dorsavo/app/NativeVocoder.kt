/*
 * Owns one native vocoder handle and exposes encode, decode and concealment for three frame
 * formats: 2450, 2450x1150 and 2400x1200. The library is loaded in the companion's init, which
 * runs before the first instance is built. The constructor then gets a handle from nativeCreate,
 * and every instance method passes that handle to a static external function. Encoders take 160
 * PCM samples and decoders take 7- or 9-byte frames; a null native result becomes
 * IllegalStateException. close releases the handle once, so the class works with use {} or an
 * explicit close call.
 */
package com.dorsavo.app

import android.util.Log
import kotlin.jvm.JvmStatic

class NativeVocoder : AutoCloseable {

    companion object {
        private const val TAG = "NativeVocoder"

        init {
            try {
                System.loadLibrary("vocoder_jni")
            } catch (e: UnsatisfiedLinkError) {
                // A load failure is only logged. isAvailable then reports false, because calling
                // an unbound external throws UnsatisfiedLinkError, which it catches.
                Log.e(TAG, "loadLibrary(vocoder_jni) failed: ${e.message}")
            }
        }

        /** True if the native vocoder library loaded successfully. */
        @JvmStatic
        fun isAvailable(): Boolean {
            return try {
                nativeIsLoaded()
            } catch (_: Throwable) {
                false
            }
        }

        // Pre-initialization check — does NOT require an instance.
        @JvmStatic external fun nativeIsLoaded(): Boolean

        @JvmStatic external fun nativeCreate(): Long
        @JvmStatic external fun nativeDestroy(instance: Long)

        /**
         * Every codec external takes the nativeCreate handle as its first argument and may return
         * null; the instance wrappers turn null into IllegalStateException.
         */
        @JvmStatic external fun nativeEncode2450(instance: Long, pcm: ShortArray): ByteArray?
        @JvmStatic external fun nativeDecode2450(instance: Long, ambe: ByteArray): ShortArray?
        @JvmStatic external fun nativeEncode2450x1150(instance: Long, pcm: ShortArray): ByteArray?
        @JvmStatic external fun nativeDecode2450x1150(instance: Long, ambe: ByteArray): ShortArray?
        @JvmStatic external fun nativeEncode2400x1200(instance: Long, pcm: ShortArray): ByteArray?
        @JvmStatic external fun nativeDecode2400x1200(instance: Long, ambe: ByteArray): ShortArray?
        @JvmStatic external fun nativeConceal2450(instance: Long): ShortArray?
        @JvmStatic external fun nativeConceal2450x1150(instance: Long): ShortArray?
        @JvmStatic external fun nativeConceal2400x1200(instance: Long): ShortArray?
    }

    /**
     * Zero means there is no native instance, either because nativeCreate returned 0 or because
     * close already ran.
     */
    private var instancePtr: Long = nativeCreate()

    init {
        if (instancePtr == 0L) {
            Log.e(TAG, "NativeVocoder failed to load — libvocoder_jni.so missing")
        }
    }

    /**
     * Goes false after close as well as after a failed create, so it also shows whether the object
     * has been closed.
     */
    val isLoaded: Boolean get() = instancePtr != 0L

    /** Encode 160 PCM samples to AMBE+2 */
    fun encode2450(pcm: ShortArray): ByteArray {
        require(pcm.size == 160) { "PCM must be 160 samples (20 ms @ 8 kHz)" }
        return nativeEncode2450(instancePtr, pcm) ?: throw IllegalStateException("encode_2450 returned null")
    }

    /** Decode a 7-byte AMBE+2 frame to PCM */
    fun decode2450(ambe: ByteArray): ShortArray {
        require(ambe.size == 7) { "AMBE+2 must be 7 bytes" }
        return nativeDecode2450(instancePtr, ambe) ?: throw IllegalStateException("decode_2450 returned null")
    }

    fun encode2450x1150(pcm: ShortArray): ByteArray {
        require(pcm.size == 160)
        return nativeEncode2450x1150(instancePtr, pcm) ?: throw IllegalStateException("encode_2450x1150 returned null")
    }

    fun decode2450x1150(ambe: ByteArray): ShortArray {
        // Both dual-rate variants use 9-byte frames, against 7 bytes for 2450. At one frame per 20
        // ms, that is 450 versus 350 bytes per second.
        require(ambe.size == 9)
        return nativeDecode2450x1150(instancePtr, ambe) ?: throw IllegalStateException("decode_2450x1150 returned null")
    }

    fun encode2400x1200(pcm: ShortArray): ByteArray {
        require(pcm.size == 160)
        return nativeEncode2400x1200(instancePtr, pcm) ?: throw IllegalStateException("encode_2400x1200 returned null")
    }

    fun decode2400x1200(ambe: ByteArray): ShortArray {
        require(ambe.size == 9)
        return nativeDecode2400x1200(instancePtr, ambe) ?: throw IllegalStateException("decode_2400x1200 returned null")
    }

    /**
     * Concealment takes no input frame, only the instance handle. A null result fails the same way
     * as in the decoders.
     */
    fun conceal2450(): ShortArray =
        nativeConceal2450(instancePtr) ?: throw IllegalStateException("conceal_2450 returned null")

    fun conceal2450x1150(): ShortArray =
        nativeConceal2450x1150(instancePtr) ?: throw IllegalStateException("conceal_2450x1150 returned null")

    fun conceal2400x1200(): ShortArray =
        nativeConceal2400x1200(instancePtr) ?: throw IllegalStateException("conceal_2400x1200 returned null")

    override fun close() {
        if (instancePtr != 0L) {
            // Clearing the field after destroy makes a second close a no-op, so the freed handle
            // is never destroyed twice.
            nativeDestroy(instancePtr)
            instancePtr = 0L
        }
    }
}
