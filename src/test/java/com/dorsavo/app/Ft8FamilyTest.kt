/*
 * Checks the FT8 and FT4 modems without a radio: encoded messages are placed in noisy audio and
 * must decode to the same text and frequency, text that can't be packed gives null, and every LDPC
 * codeword passes every check row.
 */
package com.dorsavo.app

import com.dorsavo.app.dsp.Ft4
import com.dorsavo.app.dsp.Ft8
import com.dorsavo.app.dsp.Ft8Message
import com.dorsavo.app.dsp.Ft8Tables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.random.Random

class Ft8FamilyTest {
    /** The burst starts 0.5 s into a period of periodS seconds of 8 kHz audio with light noise. */
    private fun onAir(burst: ShortArray, periodS: Double): ShortArray {
        // A fixed seed keeps the noise, and so each decode, the same on every run.
        val rnd = Random(7)
        // Uniform noise between -300 and 300 over the whole period at 8 kHz.
        val out = ShortArray((8000 * periodS).toInt()) { (rnd.nextDouble(-300.0, 300.0)).toInt().toShort() }
        // The burst starts at sample 4000, 0.5 s in; sums are clamped to the 16-bit range before
        // narrowing.
        for (i in burst.indices) out[4000 + i] = (out[4000 + i] + burst[i]).coerceIn(-32768, 32767).toShort()
        return out
    }

    @Test fun ft8MessageComesBackFromAudio() {
        val text = "CQ K1ABC FN42"
        val audio = onAir(Ft8.modulate(Ft8.tones(text)!!, 1200.0), 15.0)
        // The decode only searches 1000 to 1400 Hz, around the 1200 Hz signal.
        val got = Ft8.decode(audio, 8000, fMin = 1000.0, fMax = 1400.0, maxCandidates = 20, passes = 1)
        assertEquals(listOf(text), got.map { it.text })
        // The frequency must be within 6.25 Hz of the one sent.
        assertEquals(1200.0, got[0].freqHz, 6.25)
    }

    @Test fun ft4MessageComesBackFromAudio() {
        val text = "K1ABC W9XYZ R-12"
        val audio = onAir(Ft4.modulate(Ft4.tones(text)!!, 1500.0), 7.5)
        assertEquals(listOf(text), Ft4.decode(audio, 8000, fMin = 1300.0, fMax = 1700.0, maxCandidates = 20, passes = 1).map { it.text })
    }

    @Test fun textThatCannotBePackedGivesNull() {
        assertNull(Ft8Message.pack("THIS TEXT IS FAR TOO LONG"))
        assertNull(Ft8.tones("K1ABC W9XYZ @"))
    }

    @Test fun everyGeneratorCodewordMeetsEveryCheck() {
        // The code is linear, so the codewords of the 91 unit messages cover the whole generator.
        for (j in 0 until 91) {
            // Codeword of the message with only bit j set.
            val cw = Ft8.ldpcEncode(IntArray(91) { if (it == j) 1 else 0 })
            for ((r, row) in Ft8Tables.CHECKS.withIndex())
                // XOR of the codeword bits listed in each check row must be zero.
                assertEquals("bit $j, check $r", 0L, row.fold(0L) { p, n -> p xor cw[n].toLong() })
        }
    }
}
