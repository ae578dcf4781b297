package com.dorsavo.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class YsfFecTest {
    private val cs = "DL1ABC".padEnd(10, '\u0000').toByteArray()

    @Test fun headerAndTerminatorDecodeBack() {
        val h = YsfFec.headTermPayload(false, cs)
        assertEquals(120, h.size)
        assertEquals(0, YsfFec.fichFI(h, 5))
        assertEquals("DL1ABC", YsfFec.headerSrc(h, 0))
        assertEquals(2, YsfFec.fichFI(YsfFec.headTermPayload(true, cs), 5))
    }

    @Test fun voiceFramesDecodeBackThroughBitErrors() {
        // Five 49-bit AMBE frames, 7 bytes each: the last byte holds only its top bit.
        val chunk = ByteArray(35) { if (it % 7 == 6) (it shl 7).toByte() else (it * 37 + 5).toByte() }
        val v = YsfFec.voicePayload(3, cs, chunk)
        // One flipped bit in the FICH and one in a tripled AMBE bit are corrected.
        v[12] = (v[12].toInt() xor 0x08).toByte()
        v[30 + 5] = (v[30 + 5].toInt() xor 0x01).toByte()
        assertEquals(1, YsfFec.fichFI(v, 5))
        assertArrayEquals(chunk, YsfFec.extractDN(v, 0).reduce { a, b -> a + b })
    }
}
