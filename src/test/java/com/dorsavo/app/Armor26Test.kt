package com.dorsavo.app

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.dorsavo.app.car.RadioStatus
import com.dorsavo.app.radio.AgoldProtocol
import com.syvezo.rfhelperbridge.RadioHelperStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class Armor26Test {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    // The page's WebView on screen, so its posted events run, as in MainActivity.
    private val ui = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var wv: WebView
    private lateinit var radio: Armor26ChannelBridge

    // RfHelper keeps its binding for the whole run, so every test talks to the same helper.
    companion object { val helper = RadioHelperStandIn() }

    private val dmr = """{"name":"Local","mode":"dmr","rxHz":438500000,"txHz":430900000,
        "localId":2620001,"groups":[262],"txContact":262,"cc":1}"""

    @Before fun phone() {
        // A DMR009 phone: its vendor node, under a stand-in root.
        File(tmp.root, "sys/devices/platform/dmr009").mkdirs()
        System.setProperty("dorsavo.sysroot", tmp.root.path)
        RadioHelperStandIn.install(app, helper)
        helper.busy = false; helper.frames.clear(); helper.ptt.clear(); helper.txAudio.reset()
        wv = WebView(ui).also { ui.setContentView(it) }
        radio = Armor26ChannelBridge(ui, wv)
    }

    @After fun off() { radio.close(); System.clearProperty("dorsavo.sysroot"); ShadowAudioRecord.clearSource() }

    private fun lastJs(): String { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(wv).lastEvaluatedJavascript }
    private fun until(ms: Long = 3000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }
    private fun le(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).int

    @Test fun opensTunesKeysAndUnkeysThroughTheHelper() {
        // The phone microphone gives 20 ms blocks of level 1000.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20); a.fill(1000, off, off + n); return n
            }
        })
        Armor26AudioBridge(ui, wv)
        assertTrue(radio.open())
        assertEquals(helper.version, radio.version)
        assertTrue(radio.setChannel(dmr))
        val ch = helper.frames.last()
        assertEquals(AgoldProtocol.CMD_SET_DIGITAL, ch.cmd)
        assertEquals(438500000, le(ch.body, 0))
        assertEquals(430900000, le(ch.body, 4))
        // The helper keeps the channel frame to unkey with when the app goes silent.
        assertArrayEquals(AgoldProtocol.request(AgoldProtocol.ROUTE_MODULE, ch.cmd, ch.body), helper.unkeyFrame)
        assertEquals("Local" to "DMR", RadioStatus.channel to RadioStatus.mode)

        assertTrue(radio.keyTx())
        assertTrue(RadioStatus.transmitting)
        until { helper.txAudio.size() >= 4 }
        val mic = helper.txAudio.toByteArray()
        assertEquals(1000, (mic[0].toInt() and 0xFF) or (mic[1].toInt() shl 8))
        radio.unkeyTx()
        assertEquals(listOf(true, false), helper.ptt)
        assertFalse(RadioStatus.transmitting)
        assertTrue(lastJs().contains("armor26Tx"))
    }

    @Test fun callerFrameReachesThePageAndTheCarScreen() {
        assertTrue(radio.open())
        assertTrue(radio.setChannel(dmr))
        helper.call(1, 2620099, 262, 1, 2)
        until { lastJs().contains("armor26Caller") }
        assertTrue(lastJs().contains("2620099"))
        assertEquals("2620099", RadioStatus.caller)
        assertEquals("262", RadioStatus.talkgroup)
        assertTrue(radio.receiving && RadioStatus.receiving)
        // The module never reports the end: after 4 s without activity the channel is sent again,
        // and 1.5 s later the app ends the receive itself.
        until(7000) { lastJs().contains("armor26Watchdog") }
        assertEquals(2, helper.frames.count { it.cmd == AgoldProtocol.CMD_SET_DIGITAL })
        assertFalse(radio.receiving || RadioStatus.receiving)
    }

    @Test fun openFailsWithTheReason() {
        System.clearProperty("dorsavo.sysroot")
        assertFalse(radio.open())
        assertEquals("This phone has no built-in radio.", radio.getLastError())
        System.setProperty("dorsavo.sysroot", tmp.root.path)
        helper.busy = true
        assertFalse(radio.open())
        assertEquals(RfHelper.errorText(-6), radio.getLastError())
        shadowOf(app.packageManager).deletePackage(RadioHelperStandIn.PKG)
        assertFalse(radio.open())
        assertEquals("The DorsaVo Radio Helper isn't installed.", radio.getLastError())
    }

    @Test fun moduleAudioReachesSinkAndRecording() {
        val audio = Armor26AudioBridge(ui, wv)
        assertTrue(radio.open())
        val got = ArrayList<Short>()
        audio.addRxSink { pcm, n -> synchronized(got) { for (i in 0 until n) got += pcm[i] } }
        assertTrue(audio.recStart("rx1"))
        val tone = ShortArray(8000) { (8000 * sin(2 * Math.PI * 440 * it / 8000)).toInt().toShort() }
        helper.audio(tone)
        until { synchronized(got) { got.size } >= tone.size }
        assertEquals(tone.toList(), synchronized(got) { got.toList() })
        assertEquals(1000, audio.recStop("rx1"))
        assertEquals("[\"rx1\"]", audio.recList())
        val wav = Base64.decode(audio.recGet("rx1"), Base64.DEFAULT)
        val pcm = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(tone.toList(), ShortArray(pcm.remaining()).also { pcm.get(it) }.toList())
    }

    @Test fun firmwareBackupWithoutSu() {
        assertTrue(radio.open())
        val fw = FirmwareBackup(ui, wv)
        assertEquals("[]", fw.scan())
        // Only firmware partitions are copied, and no path may climb out of them.
        val m = JSONObject(fw.backup("""["/vendor/firmware/dmr009.bin","/data/x.bin","/vendor/../data/y"]"""))
        val files = m.getJSONArray("files")
        assertEquals(1, files.length())
        assertEquals("unreadable", files.getJSONObject(0).getString("error"))
        assertEquals(helper.version, m.getString("moduleVersion"))
        assertEquals(m.getString("set"), JSONArray(fw.list()).getJSONObject(0).getString("set"))
        val v = JSONObject(fw.verify(m.getString("set")))
        assertEquals(0 to 0, v.getInt("ok") to v.getInt("bad"))
    }
}
