/*
 * Defines the shared contract for the radio audio paths: adding and removing RX taps, a one-shot
 * keyed PCM transmit, and a pre-emphasis flag. current() re-reads the bridge instances and open
 * channels on every call, so its answer follows whichever path is live at that moment.
 */
package com.dorsavo.app

/**
 * The common shape of the radio audio paths: [Armor26AudioBridge], [RfAudioBridge],
 * [Cj1AudioBridge] and [Kv4pAudioBridge]. [current] picks the live one.
 */
interface RadioAudio {
    /** Install an RX audio tap. */
    fun addRxSink(s: Armor26AudioBridge.RxSink)
    fun removeRxSink(s: Armor26AudioBridge.RxSink)

    /** Key, play [pcm] (8 kHz mono, already pre-emphasized if [needsPreEmphasis] is true), then unkey.
     *  Returns false on failure. */
    fun transmitPcm(pcm: ShortArray, leadMs: Long = 250, tailMs: Long = 120, waitClearMs: Long = 8000): Boolean

    /** Whether [transmitPcm] expects pre-emphasized audio. */
    val needsPreEmphasis: Boolean

    companion object {
        /**
         * Transmit PCM is at this rate, so 8000 samples make one second of audio.
         */
        const val SR = 8000  // shared audio sample rate

        /** The active stack in priority order: [Armor26AudioBridge], then [RfAudioBridge], then
         *  [Cj1AudioBridge] (only with an open [Cj1ChannelBridge]), then [Kv4pAudioBridge] (only with an
         *  open [Kv4pChannelBridge]). null when nothing is live. */
        fun current(): RadioAudio? =
            Armor26AudioBridge.instance?.takeIf { it.isAvailable() }
                ?: RfAudioBridge.instance?.takeIf { it.isAvailable() }
                ?: Cj1AudioBridge.instance?.takeIf { it.isAvailable() && Cj1ChannelBridge.instance?.isOpen == true }
                ?: Kv4pAudioBridge.instance?.takeIf { Kv4pChannelBridge.instance?.isOpen() == true }
    }
}
