/*
 * Exercises the radio hardware bridges under Robolectric. The CJ-1, ComJot and Anysecu serial
 * modules run through SerialModule, whose ports appear as dev/ttyS0 and dev/ttyS1 under its root.
 * The KV4P board runs through the Kv4pBoard USB shadow, and the intercom RfAudioBridge through
 * ShadowAudioRecord. Each test opens a channel bridge, programs or keys it, and then checks the
 * frames, PTT state and PCM seen on the stub's side. Received audio comes out through addRxSink
 * callbacks on other threads. RadioAudio.current() names the audio bridge an opened channel bridge
 * uses. waitFor polls for up to three seconds.
 */
package com.dorsavo.app

import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView
import com.dorsavo.stubs.Kv4pBoard
import com.dorsavo.stubs.SerialModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Kv4pBoard::class])
class RadiosTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A sine at hz for sample rate rate and amplitude amp, truncated to shorts; e.g. tone(800,
     * 600, 8000, 6000) repeats every 40/3 samples.
     */
    private fun tone(n: Int, hz: Int, rate: Int, amp: Int) =
        ShortArray(n) { (amp * sin(2 * PI * hz * it / rate)).toInt().toShort() }

    /**
     * Fails with what as the message once cond is still false 3 s after the call; it polls every
     * 10 ms and never runs the main looper.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 3000
        while (!cond()) { assertTrue(what, System.currentTimeMillis() < until); Thread.sleep(10) }
    }

    @Test fun cj1OpensTunesKeysAndCarriesAudioBothWays() {
        // The build model is set before the bridges are created, so they see CJ-1.
        ShadowBuild.setModel("CJ-1")
        val module = SerialModule(0x2D, "CJ1")
        val wv = WebView(app)
        app.getSystemService(WindowManager::class.java)!!.addView(wv, WindowManager.LayoutParams())   // shown, as in MainActivity
        val audio = Cj1AudioBridge(app, wv)
        val cj1 = Cj1ChannelBridge(app, wv)
        audio.startRx()                                   // speaker on; RX starts with the port
        assertTrue(cj1.open())
        // Opening the channel bridge makes the audio bridge created above the current RadioAudio.
        assertSame(audio, RadioAudio.current())
        assertTrue(cj1.setAnalogChannel(145_500_000, 145_500_000, false, false, 3, 0, 0, 0, 0, true))
        // The last frame setAnalogChannel sent uses command 0x23, the same as the 19-byte analog
        // frame in the next test.
        assertEquals(0x23, module.frames.last().cmd)

        // Data PCM goes out the voice port while the PTT line is held low.
        val pcm = ShortArray(400) { (100 + 8000 * sin(2 * PI * 1000 * it / 8000)).toInt().toShort() }
        var ok = false
        // transmitPcm blocks until done, so it runs on its own thread while this one watches the
        // PTT file drop to 0 and later return to 1.
        val tx = Thread { ok = audio.transmitPcm(pcm, 0, 300, 0) }.apply { start() }
        waitFor("keyed") { module.ptt.readText() == "0" }
        tx.join()
        assertTrue(ok)
        assertEquals("1", module.ptt.readText())
        val sent = module.voiceSamples()
        // Samples before the data may be zero; the first nonzero one marks where pcm starts, which
        // holds because pcm[0] is 100.
        val at = sent.indexOfFirst { it.toInt() != 0 }
        assertTrue(pcm.contentEquals(sent.copyOfRange(at, at + pcm.size)))

        // Module audio reaches the RX sinks, and the page hears that RX audio is playing.
        val sunk = CopyOnWriteArrayList<Short>()
        // The sink is called off the test thread, hence the CopyOnWriteArrayList; each call hands
        // over n samples from p.
        RadioAudio.current()!!.addRxSink { p, n -> for (i in 0 until n) sunk += p[i] }
        val rx = tone(800, 600, 8000, 6000)
        module.sendVoice(rx)
        waitFor("rx audio") { sunk.size >= 800 }
        // Each received sample may differ from the one sent by at most 2.
        assertTrue(rx.indices.all { abs(rx[it] - sunk[it]) <= 2 })
        // Idling the main looper runs the posted script that tells the page RX audio is playing.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(\"armor26Audio\",\"rx\")}catch(e){}",
            shadowOf(wv).lastEvaluatedJavascript)
        cj1.close(); module.stop()
    }

    @Test fun serialModulesProgramChannelsReadTheVersionAndReportARejection() {
        var module = SerialModule(0x2D, "CJ V2.05")
        val comJot = ComJotChannelBridge(app, WebView(app))
        assertTrue(comJot.open())
        assertTrue(comJot.setDmrChannel(439_500_000, 431_900_000, 3_100_001, 91, 1, 1, 2, true))
        assertTrue(comJot.setAnalogChannel(145_500_000, 145_500_000, false, false, 3, 1, 10, 0, 0, true))
        assertEquals("CJ V2.05", comJot.getVersion())
        // DMR programming sends a 163-byte frame with command 0x22, analog a 19-byte frame with
        // 0x23, and the version query a 1-byte frame with the module's own command.
        assertEquals(listOf(0x22 to 163, 0x23 to 19, 0x2D to 1), module.frames.map { it.cmd to it.payload.size })
        // The DMR payload starts with the first four arguments as little-endian ints, in order.
        assertEquals(listOf(439_500_000, 431_900_000, 3_100_001, 91), (0 until 4).map { le(module.frames[0].payload, it * 4) })
        // A frequency of 100_000_000 makes setDmrChannel return false.
        assertFalse(comJot.setDmrChannel(100_000_000, 100_000_000, 3_100_001, 91, 1, 1, 2, true))
        module.split = true                         // a reply that comes in two reads
        assertEquals("CJ V2.05", comJot.getVersion())
        module.split = false; module.event = true   // an async event just before the reply
        assertEquals("CJ V2.05", comJot.getVersion())
        comJot.close(); module.stop()

        module = SerialModule(0x34, "AS-3.1")
        val anysecu = AnysecuChannelBridge(app, WebView(app))
        assertTrue(anysecu.open())
        assertTrue(anysecu.setDmrChannel(431_900_000, 439_500_000, 91, 1, 1, 0, 0, intArrayOf(91, 92)))
        assertTrue(anysecu.setAnalogChannel(145_500_000, 145_500_000, 1, 9, 0, 0, 0))
        assertEquals("AS-3.1", anysecu.getVersion())
        assertEquals(listOf(0x22 to 163, 0x23 to 19, 0x34 to 1), module.frames.map { it.cmd to it.payload.size })
        // The first three arguments come first, then the contact list 91 and 92.
        assertEquals(listOf(431_900_000, 439_500_000, 91, 91, 92), (0 until 5).map { le(module.frames[0].payload, it * 4) })
        // An analog frequency of 50_000_000 is refused too.
        assertFalse(anysecu.setAnalogChannel(50_000_000, 50_000_000, 0, 0, 0, 0, 0))
        module.split = true
        assertEquals("AS-3.1", anysecu.getVersion())
        anysecu.close(); module.stop()
    }

    @Test fun comJotOnTheVoiceDeviceKeepsItsControlBaud() {
        val module = SerialModule(0x2D, "CJ V2.05")
        val dev = File(module.root, "dev").toPath()
        // The control port's link target is kept so that ttyS0 can point at it once both links are
        // removed.
        val control = Files.readSymbolicLink(dev.resolve("ttyS1"))
        Files.delete(dev.resolve("ttyS1")); Files.delete(dev.resolve("ttyS0"))
        Files.createDirectory(dev.resolve("ttyS1"))                // no ttyS1 opens, so control is ttyS0 @ 57600
        Files.createSymbolicLink(dev.resolve("ttyS0"), control)
        val comJot = ComJotChannelBridge(app, WebView(app))
        assertTrue(comJot.open())
        // stty reads the speed of the device that the ttyS0 link points to, which must be 57600,
        // as the bridge set it.
        val stty = ProcessBuilder("stty", "-F", "$dev/ttyS0", "speed").start()
        assertEquals("57600", stty.inputStream.bufferedReader().readText().trim())
        assertEquals("CJ V2.05", comJot.getVersion())
        comJot.close(); module.stop()
    }

    /**
     * Reads a little-endian 32-bit int at offset o; bytes 5B 00 00 00 give 91.
     */
    private fun le(b: ByteArray, o: Int) = (0..3).sumOf { (b[o + it].toInt() and 0xFF) shl (8 * it) }

    @Test fun kv4pBoardIsFoundAndCarriesAdpcmBothWays() {
        // Kv4pBoard shadows UsbManager, so extracting it from the system service yields the board
        // that the bridge finds.
        val board = Shadow.extract<Kv4pBoard>(app.getSystemService(UsbManager::class.java))
        val wv = WebView(app)
        val kv4p = Kv4pChannelBridge(app, wv)
        val audio = Kv4pAudioBridge(app, wv)
        // With no board plugged in, open fails.
        assertFalse(kv4p.open())
        board.plugIn()
        assertTrue(kv4p.open())
        assertSame(audio, RadioAudio.current())

        // One received ADPCM block comes out of the RX tap as PCM (halved to 8 kHz).
        val rx = tone(249, 500, 16000, 6000)
        val got = CopyOnWriteArrayList<ShortArray>()
        audio.addRxSink { p, n -> got += p.copyOf(n) }
        // A fresh one-element state array starts the encoder; 249 samples at 16 kHz come out as
        // 124 at 8 kHz, 249 / 2 rounded down.
        board.sendRxAudio(ImaAdpcm.encode(rx, 0, IntArray(1)))
        waitFor("rx pcm") { got.isNotEmpty() }
        assertEquals(124, got[0].size)
        // Output sample k is compared with the mean of inputs 2k and 2k+1; the first 20 are
        // skipped, and the error must stay under 800.
        assertTrue((20 until 124).all { abs(got[0][it] - (rx[2 * it] + rx[2 * it + 1]) / 2) < 800 })

        // Transmitted PCM goes out as 128-byte ADPCM blocks between PTT down and PTT up.
        board.frames.clear()
        val pcm = tone(400, 700, 8000, 8000)
        assertTrue(audio.transmitPcm(pcm, 0, 0, 2000))
        waitFor("ptt up") { board.frames.lastOrNull()?.cmd == 2 }
        val f = board.frames
        // 400 samples upsampled to 800 need four blocks of 249 samples, so four command-12 frames
        // lie between command 1 and command 2.
        assertEquals(listOf(1, 12, 12, 12, 12, 2), f.map { it.cmd })
        assertTrue(f.subList(1, 5).all { it.payload.size == 128 })
        val back = ImaAdpcm.decode(f[2].payload, 0, 128)   // samples 249..497 of the 2x upsampled PCM
        // The expected upsampling: even j copies pcm[j/2] and odd j averages its neighbours, e.g.
        // j = 5 gives (pcm[2] + pcm[3]) / 2.
        val up = { j: Int -> if (j % 2 == 0) pcm[j / 2].toInt() else (pcm[j / 2] + pcm[j / 2 + 1]) / 2 }
        assertTrue((0 until 249).all { abs(back[it] - up(249 + it)) < 1500 })

        // RX output disarmed while the sink listens, then armed again, reaches for the speaker again.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)   // so the speaker's track shows in getLastError
        audio.stopRx(); audio.startRx()
        board.sendRxAudio(ImaAdpcm.encode(rx, 0, IntArray(1)))
        // Because play throws, the reopened speaker track shows up as a last error starting with
        // audio out.
        waitFor("speaker") { audio.getLastError().startsWith("audio out") }
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        kv4p.close()
        assertNull(RadioAudio.current())
    }

    @Test fun intercomAudioReceivesAndReportsTheMissingDevice() {
        // Reads return alternating +50 and -50 samples and sleep len/8 ms each, pacing capture at
        // about 8 samples per ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                for (i in 0 until len) b[off + i] = (if (i % 2 == 0) 50 else -50).toShort()
                Thread.sleep(len / 8L)
                return len
            }
        })
        val rf = RfAudioBridge(app, WebView(app))
        // isAvailable is false here, yet the RX tap still receives audio while transmit fails with
        // the reported error.
        assertFalse(rf.isAvailable())
        val n = java.util.concurrent.atomic.AtomicInteger()
        // Counts only blocks whose first sample is 50; at least 320 samples must arrive.
        val sink = Armor26AudioBridge.RxSink { p, k -> if (p[0].toInt() == 50) n.addAndGet(k) }
        (rf as RadioAudio).addRxSink(sink)
        waitFor("rx tap") { n.get() >= 320 }
        assertFalse(rf.transmitPcm(ShortArray(800), 0, 0, 0))
        assertEquals("The radio's microphone control failed (error 2).", rf.getLastError())
        rf.removeRxSink(sink); rf.stopRx()
        ShadowAudioRecord.clearSource()
    }
}
