/*
 * Runs the app's radio engines end to end under Robolectric, each against WebView pages that
 * record, rather than run, the scripts the engines evaluate. Before each test a board shadow is
 * plugged in and the channel opened, and a background thread loops every audio frame the board is
 * told to transmit back in as received audio, so whatever one engine sends is heard by all
 * listeners; the same thread drives the emulated clock. Tests read engine output as named events
 * parsed out of the recorded scripts, polling through until or first, which idle the main looper
 * between tries and fail after a wall-clock timeout. Local servers from the stubs package play the
 * APRS-IS and CMS ends of the network tests.
 */
package com.dorsavo.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dorsavo.app.dsp.AfskDemodulator
import com.dorsavo.app.dsp.AfskModulator
import com.dorsavo.app.dsp.Ax25Address
import com.dorsavo.app.dsp.Ax25Frame
import com.dorsavo.app.dsp.Ax25Link
import com.dorsavo.app.dsp.Kiss
import com.dorsavo.app.winlink.Lzhuf
import com.dorsavo.stubs.AprsIsServer
import com.dorsavo.stubs.WinlinkCms
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import com.dorsavo.stubs.Kv4pBoard
import java.time.Duration

/**
 * The board shadow is registered here; radio() reaches it by extracting the shadow of the
 * activity's UsbManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Kv4pBoard::class])
class EnginesTest {
    /** The page: a WebView in a window that keeps every script the engines evaluate. */
    class Page(c: Context) : WebView(c) {
        /**
         * A copy-on-write list, so events() can iterate it without failing while another script is
         * appended.
         */
        val js = CopyOnWriteArrayList<String>()
        /**
         * The script is only stored, never run, and cb is never called, so any caller waiting on
         * the callback gets no answer.
         */
        override fun evaluateJavascript(script: String, cb: ValueCallback<String>?) { js += script }
        /** The payloads of the [name] events so far. */
        fun events(name: String): List<JSONObject> = js.mapNotNull { s ->
            val a = JSONArray("[" + s.substringAfterLast("onRfEvent(").substringBeforeLast(")}catch") + "]")
            if (a.getString(0) == name) JSONObject(a.getString(1)) else null
        }
    }
    /**
     * One activity serves as the context for every page, bridge and engine in a test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Pages are added to this layout so each WebView is attached to the activity's window.
     */
    private val window = android.widget.LinearLayout(activity).also { activity.setContentView(it) }
    /**
     * Each call makes a fresh page, so events from one engine never mix with another's unless a
     * test shares a page.
     */
    private fun page() = Page(activity).also { window.addView(it) }

    /** Runs the main looper (where the engines post their events) until [ok] holds. */
    private fun <T> until(secs: Int, what: String, ok: () -> T?): T {
        // The deadline is real time; the emulated clock is pushed ahead separately by the air
        // thread.
        val end = System.currentTimeMillis() + secs * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A null or false result means not yet; any other value, including true, ends the wait
            // and is returned, so a lambda can either test a condition or return the payload it
            // found.
            ok()?.let { if (it != false) return it }
            // The deadline is checked after the attempt, so one last check always runs even when
            // the time is up.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            // Sleeping in real time lets engine and air threads make progress between looper runs.
            Thread.sleep(20)
        }
    }
    /**
     * events() rescans every recorded script each time, so an event posted before the call still
     * matches; a test that reuses a page clears js first to avoid that.
     */
    private fun Page.first(name: String, secs: Int = 20, p: (JSONObject) -> Boolean = { true }) =
        until(secs, name) { events(name).firstOrNull(p) }

    // The radio: a KV4P board (stand-in) whose transmitted audio comes back as its received audio.
    private val kv4p = Kv4pChannelBridge(activity, page())
    /**
     * Emulated milliseconds per real millisecond; the default 5 runs transmit pacing five times
     * faster, and the slot test sets 1 so slots pass at real speed.
     */
    @Volatile private var speed = 5L
    /**
     * Cleared to end the air loop, by off() and by the test that takes the radio away mid-test.
     */
    @Volatile private var on = true
    private lateinit var air: Thread

    /**
     * The board must be plugged in before the channel opens, and open() must succeed, or no audio
     * reaches the air thread.
     */
    @Before fun radio() {
        // The board is the shadow attached to the activity's UsbManager, so its frames and
        // sendRxAudio act on the device the bridges use.
        val board = Shadow.extract<Kv4pBoard>(activity.getSystemService(UsbManager::class.java))
        val audio = Kv4pAudioBridge(activity, page())
        board.plugIn()
        assertTrue(kv4p.open())
        // After the channel opens, the audio bridge built just before must be the current
        // RadioAudio, which the far stations in the packet and gateway tests transmit through.
        assertSame(audio, RadioAudio.current())
        // The air, which also runs the emulated clock (KV4P paces its transmit by it) at [speed].
        // Blocks decode to 249 samples at 16 kHz, of which the receive tap averages 248: each
        // block sent back carries 248 new samples and the last one again, so none is lost.
        air = Thread {
            // seen counts board frames already taken; q holds decoded samples waiting to go back;
            // st is the ADPCM encoder state kept across blocks; t is the last wall-clock reading.
            var seen = 0; var q = ShortArray(0); val st = IntArray(1); var t = System.currentTimeMillis()
            while (on) {
                Thread.sleep(5)
                // The clock moves by elapsed real time times speed, e.g. 5 ms of real time at
                // speed 5 advances it 25 ms.
                val now = System.currentTimeMillis(); ShadowSystemClock.advanceBy(Duration.ofMillis((now - t) * speed)); t = now
                // Frames are taken in order; only those with cmd 12 are decoded as ADPCM and
                // queued, the others are counted and skipped.
                while (seen < board.frames.size) board.frames[seen++].takeIf { it.cmd == 12 }?.let {
                    q += ImaAdpcm.decode(it.payload, 0, it.payload.size)
                }
                while (q.size >= 248) {
                    // st is passed on each call so consecutive blocks continue one ADPCM stream;
                    // fewer than 248 leftover samples wait for the next frames.
                    board.sendRxAudio(ImaAdpcm.encode(q.copyOf(248) + q[247], 0, st)); q = q.copyOfRange(248, q.size)
                }
            }
        }.apply { isDaemon = true; start() }
    }
    /**
     * The thread is stopped and joined before the channel closes, so no received audio is sent
     * after close.
     */
    @After fun off() { on = false; air.join(); kv4p.close() }

    @Test fun aprsBeaconMessageAndKissOverRadio() {
        val a = page(); val b = page()
        val ea = AprsEngine(activity, a); val eb = AprsEngine(activity, b)
        // Both stations must start; the first call is given in lower case.
        assertTrue(ea.start("n0call-1") && eb.start("W1AW-7"))
        ea.setPosition(42.5, -71.25, 0.0, 0.0)
        // The beacon keeps APRS's decimal point where the phone writes a comma.
        val locale = java.util.Locale.getDefault(); java.util.Locale.setDefault(java.util.Locale.GERMANY)
        try { assertTrue(ea.beaconNow()) } finally { java.util.Locale.setDefault(locale) }
        // B reports the packet under the upper-cased form of A's call, with the latitude still
        // read as 42.5 although the default locale was German while the beacon was built.
        assertEquals(42.5, b.first("aprsPacket", 30) { it.optString("from") == "N0CALL-1" }.getDouble("lat"), 0.01)
        // The returned id links later aprsMsgState events to this message; the addressee is given
        // in lower case.
        val id = ea.sendMessage("w1aw-7", "hello")
        assertEquals("hello", b.first("aprsMessage").getString("text"))
        // B's ack goes back over the radio.
        a.first("aprsMsgState") { it.getString("id") == id && it.getString("state") == "acked" }
        // A KISS client hands the station a frame, which goes out and is heard by B.
        val port = java.net.ServerSocket(0).use { it.localPort }
        // ServerSocket(0) finds a free port and releases it; startKiss returns the port it listens
        // on, which must be the one asked for.
        assertEquals(port, ea.startKiss(port, false))
        Socket("127.0.0.1", port).use {
            // A UI frame is AX.25-encoded, then KISS-framed, and written raw as a KISS client
            // would.
            it.getOutputStream().write(Kiss.encode(Ax25Frame.ui("N0CALL-1", "APZ001", listOf(), ">kiss").encode()))
            // The wait stays inside use so the client socket is still open while the frame goes
            // out.
            b.first("aprsPacket") { p -> p.optString("tnc2").endsWith(">kiss") }
        }
        // Stops the KISS listener started above.
        ea.stopKiss()
    }

    /**
     * use closes the server when the test ends, whether it passes or fails.
     */
    @Test fun aprsIsLoginMessagesAndAcks() = AprsIsServer().use { srv ->
        val p = page(); val e = AprsEngine(activity, p)
        e.start("N0CALL")
        e.connectIs("127.0.0.1", srv.port, "")
        // The engine must reach the login state with a server line that reports it verified.
        p.first("aprsIs") { it.getString("state") == "login" && "verified" in it.getString("server") }
        // A second client logs in to the server as the station the engine messages.
        Socket("127.0.0.1", srv.port).use { s ->
            val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1); val w = s.getOutputStream()
            // Each line ends with CR LF and is flushed at once so the server sees it without
            // delay.
            fun send(l: String) { w.write("$l\r\n".toByteArray()); w.flush() }
            // The passcode comes from the same AprsIs helper the app uses.
            send("user W1AW pass ${com.dorsavo.app.dsp.AprsIs.passcode("W1AW")} vers test")
            // Each poll reads one line; lines that don't contain "verified" are consumed and
            // passed over.
            until(5, "login") { r.readLine().takeIf { "verified" in it } }
            val id = e.sendMessage("W1AW", "ping")
            // The relayed line carries the addressee padded with spaces to nine characters, the
            // text, then "{" and the id the engine returned.
            until(5, "relayed message") { r.readLine().takeIf { it.endsWith(":W1AW     :ping{$id") } }
            // An ack naming the same id, addressed to the engine's station, must mark the message
            // acked.
            send("W1AW>APRS,TCPIP*::N0CALL   :ack$id")
            p.first("aprsMsgState") { it.getString("id") == id && it.getString("state") == "acked" }
            // An incoming message with its own id 42, which the engine must both report and
            // acknowledge.
            send("W1AW>APRS,TCPIP*::N0CALL   :pong{42")
            assertEquals("pong", p.first("aprsMessage").getString("text"))
            // The engine's ack goes back through the server, addressed to the sender and naming id
            // 42.
            until(5, "ack back") { r.readLine().takeIf { it.endsWith("::W1AW     :ack42") } }
        }
        e.disconnectIs()
    }

    @Test fun packetMonitorAndConnectedSession() {
        val p = page(); val e = PacketEngine(p)
        // Monitoring must be on before the UI frame is sent so the looped-back frame is reported.
        assertTrue(e.monitor(true))
        assertTrue(e.sendUi("N0CALL", "CQ", "", "hello all"))
        // The engine hears its own UI frame come back through the air, so it is reported as
        // received (tx false).
        p.first("pkMon") { !it.getBoolean("tx") && it.getString("text") == "hello all" && it.getString("type") == "UI" }
        // The far station: an AX.25 endpoint, set up for another caller, that accepts the call and
        // echoes what it gets.
        val mod = AfskModulator(8000)
        // lateinit because the echo callback passed to the constructor refers to far itself.
        lateinit var far: Ax25Link
        // Each burst's frames are modulated and joined into one block before transmitting; state
        // changes are ignored and received data is sent straight back; listen = true makes it
        // answer the engine's call.
        far = Ax25Link(Ax25Address.parse("W1AW"), Ax25Address.parse("KA1AAA"), emptyList(),
            { burst -> var pcm = ShortArray(0); burst.forEach { pcm += mod.modulate(it, 300) }; RadioAudio.current()!!.transmitPcm(pcm, 100, 50, 10_000) },
            { _, _ -> }, { data -> far.send(data) }, listen = true)
        // Every decoded frame goes to the far link.
        val demod = AfskDemodulator(8000) { far.onFrame(it) }
        // The sink gets all audio the radio receives, the engine's transmissions included, and
        // feeds it to the far station's demodulator.
        RadioAudio.current()!!.addRxSink { pcm, n -> demod.process(pcm, n) }
        assertTrue(e.connect("""{"my":"N0CALL","to":"W1AW"}"""))
        // The engine's state event must report the connected link.
        p.first("pkState", 20) { it.getString("state") == "connected" }
        assertTrue(e.send("echo me"))
        // The echoed text returns as a pkData event.
        assertEquals("echo me", p.first("pkData", 20).getString("text"))
        // Stops the far link so it doesn't keep sending after the test.
        far.shutdown()
    }

    @Test fun nbemsRoundTrips() {
        val p = page(); val e = NbemsEngine(p)
        for (mode in listOf("OLIVIA-8/500", "MT63-2KS", "8PSK500")) {
            // Cleared so first() and events() don't match the previous mode's events on the same
            // page.
            p.js.clear()
            assertTrue(e.startRx(mode, 1500.0))
            assertTrue(e.send(mode, 1500.0, "CQ CQ DE N0CALL"))
            // Waits for the transmission to finish before looking for decoded text.
            p.first("nbTx") { it.getString("state") == "done" }
            // Received text can arrive spread over several nbRx events, so all are joined before
            // searching for the call.
            until(20, mode) { "N0CALL" in p.events("nbRx").joinToString("") { it.getString("text") } }
            // Receiving stops before the next mode starts on the same engine.
            e.stopRx()
        }
    }

    @Test fun psk8TextEndsWithTheMessage() {
        val m = com.dorsavo.app.dsp.Psk8(500); val text = StringBuilder()
        // The demodulator is an inner class of this modem and gets the modulated audio directly,
        // with no radio in between.
        m.Demodulator({ text.append(it) }).process(m.modulate("CQ DE N0CALL"))
        // The decoded text must match exactly, with nothing added before or after.
        assertEquals("CQ DE N0CALL", text.toString())
    }

    @Test fun pocsagPageIsMonitored() {
        val p = page(); val e = PocsagEngine(activity, p)
        // Monitoring must be running before the page is sent.
        assertTrue(e.startMonitor())
        assertTrue(e.send(1234567, 3, "MEET AT 5", 512, false, 0.0))
        // Waits up to 30 s for the decoded page.
        val pg = p.first("pocsagPage", 30)
        assertEquals(1234567, pg.getInt("address")); assertEquals("MEET AT 5", pg.getString("text"))
    }

    @Test fun sstvPictureIsReceived() {
        val p = page(); val e = SstvEngine(activity, p)
        // A 160 by 120 picture filled with red.
        val bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertTrue(e.startRx())
        // The picture is handed over as a PNG data URL, as the page would send it.
        assertTrue(e.send("Robot 36", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)))
        val start = p.first("sstvStart", 20)
        // The mode reports 320 pixels a line, so the 160-pixel picture is scaled to it.
        assertEquals("Robot 36", start.getString("mode")); assertEquals(320, start.getInt("width"))
        val done = p.first("sstvDone", 60)
        // The received picture has 240 lines, twice the source height.
        assertEquals(240, done.getInt("height"))
        // A middle line came out red.
        val rgb = Base64.decode(p.events("sstvLine").first { it.getInt("row") == 120 }.getString("rgb"), Base64.DEFAULT)
        // Lines hold three bytes a pixel, so bytes 480 and 481 are the red and green of pixel 160
        // in row 120, the middle of both axes: red above 200 and green below 60.
        assertTrue(rgb[480].toInt() and 0xFF > 200 && rgb[481].toInt() and 0xFF < 60)
    }

    @Test fun ft4MessageIsDecodedAtTheSlotEnd() {
        // Slot timing follows the emulated clock, so it is run at real speed for this test.
        speed = 1
        val p = page(); val e = Ft8Engine(activity, p)
        assertTrue(e.startRx("FT4", 200.0, 3000.0))
        assertTrue(e.send("FT4", "CQ K1ABC FN42", 1200.0, -1))
        // The slot the transmission was queued in is kept to match against the decode.
        val slot = p.first("ftTx") { it.getString("state") == "queued" }.getLong("slot")
        val d = p.first("ftDecode", 40)
        // The message must decode in the slot it was sent in.
        assertEquals("CQ K1ABC FN42", d.getString("text")); assertEquals(slot, d.getLong("slot"))
        // The decoded frequency must be within 10 Hz of the 1200 Hz it was sent on.
        assertEquals(1200.0, d.getDouble("freq"), 10.0)
        e.stopRx()
    }

    /** Puts a message from N0CALL to W1AW in the outbox, as an earlier compose would have. */
    private fun outbox(): ByteArray {
        // Header lines end in CR LF, a blank line separates the body, and Body: 3 matches the
        // three body bytes.
        val raw = "Mid: OUT1\r\nBody: 3\r\nFrom: N0CALL\r\nTo: W1AW\r\nSubject: hi\r\n\r\nabc".toByteArray()
        File(activity.filesDir, "winlink/outbox").mkdirs()
        // The outbox entry stores the whole message as unwrapped Base64 in raw, alongside its mid,
        // sender and subject.
        File(activity.filesDir, "winlink/outbox/OUT1.json").writeText(JSONObject().put("mid", "OUT1")
            .put("from", "N0CALL").put("subject", "hi").put("raw", Base64.encodeToString(raw, Base64.NO_WRAP)).toString())
        // The raw bytes are returned so the test can compare what the CMS received.
        return raw
    }

    @Test fun winlinkOverTheRadioThroughAGateway() = WinlinkCms().use { cms ->
        val p = page(); val e = WinlinkEngine(activity, p)
        val raw = outbox()
        // The gateway: an AX.25 station that, when called, logs in to the CMS for the caller and
        // relays the two ways.
        val mod = AfskModulator(8000)
        // lateinit because the login thread relays into gw after it is built.
        lateinit var gw: Ax25Link
        // Created unconnected and shared by the login thread, which connects it, and the data
        // callback, which writes to it.
        val cmsSock = Socket()
        gw = Ax25Link(Ax25Address.parse("W1AW-10"), Ax25Address.parse("N0CALL"), emptyList(),
            { burst -> var pcm = ShortArray(0); burst.forEach { pcm += mod.modulate(it, 300) }; RadioAudio.current()!!.transmitPcm(pcm, 100, 50, 10_000) },
            { st, _ -> if (st == Ax25Link.State.CONNECTED) Thread {
                cmsSock.connect(java.net.InetSocketAddress("127.0.0.1", cms.port))
                val i = cmsSock.getInputStream(); val o = cmsSock.getOutputStream()
                // For each of the two answers it waits for a ':' byte from the CMS, then writes
                // the answer ended by CR.
                for (answer in listOf("N0CALL", "CMSTELNET")) { while (i.read() != ':'.code) Unit; o.write("$answer\r".toByteArray()) }
                val b = ByteArray(256)
                // CMS bytes go to the radio link in chunks of up to 256 bytes until the CMS closes
                // the socket.
                while (true) { val n = i.read(b); if (n < 0) break; gw.send(b.copyOf(n)) }
            }.start() },
            { data -> cmsSock.getOutputStream().write(data) }, listen = true)
        val demod = AfskDemodulator(8000) { gw.onFrame(it) }
        // The gateway's demodulator hears everything the radio receives, including the engine's
        // calls.
        RadioAudio.current()!!.addRxSink { pcm, n -> demod.process(pcm, n) }
        assertTrue(e.connectRadio("""{"my":"N0CALL","to":"W1AW-10","locator":"FN42"}"""))
        // The whole radio session, login to delivery, is allowed up to 90 s.
        p.first("wlDone", 90)
        // The CMS must have seen a login line naming the gateway, the caller and the locator.
        assertTrue(cms.lines.contains("; W1AW-10 DE N0CALL (FN42)"))
        // The CMS must hold exactly one message for the addressee, byte for byte the outbox
        // message.
        assertEquals(String(raw), String(cms.boxes["W1AW"]!!.single().raw))
        gw.shutdown(); cmsSock.close()
    }

    @Test fun slotModeAndPictureRequestsAreCheckedAndNeedARadio() {
        val p = page(); val ft = Ft8Engine(activity, p); val sstv = SstvEngine(activity, p)
        // An unknown mode is refused.
        assertFalse(ft.send("FT9", "CQ K1ABC FN42", 1000.0, -1))
        // Text that can't be packed into a message is refused.
        assertFalse(ft.send("FT8", "HELLO THERE FRIEND", 1000.0, -1))
        // Parity 1 takes the next odd slot.
        assertTrue(ft.send("FT8", "CQ K1ABC FN42", 1000.0, 1))
        // Slots are in milliseconds of 15 s periods, so slot / 15000 % 2 gives parity; e.g. slot
        // 45000 gives 3, odd.
        assertEquals(1L, p.first("ftTx").getLong("slot") / 15_000 % 2)
        // An unknown picture mode is refused.
        assertFalse(sstv.send("Robot 99", "iVBORw0KGgo="))
        // The same steps as off(), run early so the engines below have no radio.
        on = false; air.join(); kv4p.close()
        // Without an open radio neither engine can start receiving.
        assertFalse(ft.startRx("FT8", 200.0, 3000.0)); assertFalse(sstv.startRx())
    }

    @Test fun winlinkRefusesHeldMailAndReportsAFailedConnect() = WinlinkCms().use { cms ->
        val p = page(); val e = WinlinkEngine(activity, p)
        // A request without a call is refused at once.
        assertFalse(e.connectTelnet("""{"host":"127.0.0.1","port":${cms.port}}"""))
        File(activity.filesDir, "winlink/inbox").mkdirs()
        // An inbox entry named IN1 marks that message as already held.
        File(activity.filesDir, "winlink/inbox/IN1.json").writeText("{}")
        // The CMS has a message IN1 waiting for the caller.
        cms.post("IN1", "Mid: IN1\r\nBody: 2\r\nTo: N0CALL\r\n\r\nok".toByteArray())
        assertTrue(e.connectTelnet("""{"host":"127.0.0.1","port":${cms.port},"call":"N0CALL"}"""))
        // The message already in the inbox is refused, and the session ends.
        val done = p.first("wlDone")
        // Nothing is received and the CMS logged the "FS -" refusal.
        assertEquals(0, done.getJSONArray("received").length()); assertTrue(cms.lines.contains("FS -"))
        // The freed port is taken to have no listener, so connecting to it fails.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // Waits for the first session to end before starting another.
        until(5, "idle") { !e.busy() }
        // connectTelnet still returns true: the failed connect is only reported later as a wlError
        // naming the refusal.
        assertTrue(e.connectTelnet("""{"host":"127.0.0.1","port":$closed,"call":"N0CALL"}"""))
        p.first("wlError") { "refused" in it.getString("error") }
        // Makes the use block, and so the test method, return Unit.
        Unit
    }

    @Test fun winlinkTelnetSessionWithTheCms() = WinlinkCms().use { cms ->
        val p = page(); val e = WinlinkEngine(activity, p)
        // Composing makes a MID through a hidden digest name: it stops there.
        assertEquals("", e.compose("""{"from":"N0CALL","to":"W1AW","subject":"s","body":"b"}"""))
        // A message already in the outbox goes out; the CMS holds one for N0CALL.
        val raw = outbox()
        // The CMS holds a message for the caller, to be offered during the session.
        cms.post("IN1", "Mid: IN1\r\nBody: 2\r\nFrom: W1AW\r\nTo: N0CALL\r\nSubject: re\r\n\r\nok".toByteArray())
        // The call is given in lower case; the login line below shows it upper-cased.
        assertTrue(e.connectTelnet("""{"host":"127.0.0.1","port":${cms.port},"call":"n0call","locator":"FN42"}"""))
        // The first wlTx event names the outbox message.
        assertEquals("OUT1", p.first("wlTx").getString("mid"))
        // Over telnet the login line names WL2K and the locator, where the gateway test named the
        // gateway.
        assertTrue(cms.lines.any { it == "; WL2K DE N0CALL (FN42)" })
        // Delivery is checked by polling, since the CMS records it on its own thread.
        until(5, "delivered") { cms.delivered.contains("OUT1") }
        assertEquals(String(raw), String(cms.boxes["W1AW"]!!.single().raw))
        // Once sent, the outbox entry is found in the sent folder.
        assertTrue(File(activity.filesDir, "winlink/sent/OUT1.json").isFile)
        // The CMS's proposal is taken, and receiving stops at WlMessage's hidden header pattern.
        until(5, "FS") { cms.lines.contains("FS +") }
        // The error to wait for is one whose text doesn't mention compose, so the earlier compose
        // can't satisfy the wait.
        p.first("wlError") { "compose" !in it.getString("error") }
        // No message is reported as received.
        assertTrue(p.events("wlRx").isEmpty())
    }
}
