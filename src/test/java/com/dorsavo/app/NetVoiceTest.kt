/*
 * Drives the network voice bridges (M17, P25, AllStar over IAX, D-Star and YSF) against local UDP
 * servers from the stubs package, and checks what they report to a Robolectric WebView. The
 * bridges post JavaScript to the main looper. pump runs those tasks one at a time and parses each
 * newly evaluated script into a JSON event, so events build up in order over the whole test. await
 * repeats pump until a condition on the events or on server state holds, and seen and framesOn
 * query the collected events by type, leg and field. Two tests play the server side themselves
 * with a raw DatagramSocket, so they control when replies arrive and how they are numbered.
 */
package com.dorsavo.app

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.dorsavo.stubs.IaxNode
import com.dorsavo.stubs.M17Reflector
import com.dorsavo.stubs.P25Reflector
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Network voice bridges against the stand-in servers in stubs/, read back as the page sees them. */
@RunWith(RobolectricTestRunner::class)
class NetVoiceTest {
    // The page's WebView, attached to a window so the bridges' post() reaches the main thread.
    private val wv = WebView(Robolectric.buildActivity(Activity::class.java).setup().get()).also {
        (it.context as Activity).setContentView(it)
    }
    /**
     * Every event parsed from the page's scripts, in arrival order; nothing removes entries, so
     * seen matches anything that has arrived since the test began.
     */
    private val events = mutableListOf<JSONObject>()
    /**
     * The script last parsed, compared by reference in pump so that a task which evaluates nothing
     * new does not add the previous event a second time.
     */
    private var lastJs: String? = null

    /** Runs the posted tasks one by one, keeping each event the bridges handed to the page. */
    private fun pump() {
        // Only one task runs before lastEvaluatedJavascript is read, because the shadow keeps just
        // the latest script; running the whole queue at once would lose every event but the last.
        val l = shadowOf(Looper.getMainLooper())
        while (!l.isIdle) {
            l.runOneTask()
            val js = shadowOf(wv).lastEvaluatedJavascript
            if (js != null && js !== lastJs) {
                lastJs = js
                // The bridges pass a JSON string literal to __dqDmrDirect, followed by a catch;
                // this cuts out that argument, JSONTokener reads it as a String, and JSONObject
                // then parses its contents.
                val q = js.substringAfter("__dqDmrDirect(").substringBeforeLast(")}catch")
                events += JSONObject(JSONTokener(q).nextValue() as String)
            }
        }
    }

    /**
     * Polls every 10 ms in real time because the servers answer on their own threads; on timeout
     * the failure message lists every event collected so far.
     */
    private fun await(what: String, ms: Long = 5000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { pump(); if (ok()) return; Thread.sleep(10) }
        fail("timed out waiting for $what; events: $events")
    }
    /**
     * optInt gives 0 for a missing field, so leg 0 also matches events without a leg; opt returns
     * the parsed JSON value, so value must be of the type parsing produces, e.g. an Int such as
     * 3120001 rather than a Long.
     */
    private fun seen(type: String, leg: Int? = null, key: String = "", value: Any? = null) = events.any {
        it.optString("type") == type && (leg == null || it.optInt("leg") == leg) && (value == null || it.opt(key) == value)
    }
    /**
     * Base64-decodes the frames of each ambe event on the leg into byte lists, so comparisons use
     * list equality rather than array identity.
     */
    private fun framesOn(leg: Int) = events.filter { it.optString("type") == "ambe" && it.optInt("leg") == leg }
        .map { Base64.decode(it.getString("frames"), Base64.NO_WRAP).toList() }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    @Test fun m17TransmissionReachesAnotherClient() = M17Reflector().use { ref ->
        val m17 = M17Direct(wv)
        val pool = M17Pool(wv)
        m17.connect("127.0.0.1", ref.port, "b", "n0call")
        pool.open(2, "127.0.0.1", ref.port, "B", "DL1ABC")
        // The direct bridge reports on leg 0 and each pool leg under its own number.
        await("both linked") { seen("dmr_direct", 0) && seen("dmr_direct", 2) }
        assertEquals("""{"2":true}""", pool.status())
        // Four 8-byte Codec2 frames make two stream frames; txEnd sends the last one (silence).
        val sent = List(4) { f -> ByteArray(8) { (f * 8 + it + 1).toByte() } }
        m17.txStart(); sent.forEach { m17.txAmbe(b64(it)) }; m17.txEnd()
        await("rx_stop") { seen("rx_stop", 2) }
        // The callsign was given to connect as n0call, yet the receiving leg must see N0CALL.
        assertTrue(seen("rx_start", 2, "callsign", "N0CALL"))
        val got = framesOn(2)
        // Frame f holds bytes f*8+1 to f*8+8 (frame 1 is 9 to 16), so pairs join into two 16-byte
        // payloads, followed by the 16 zero bytes of the closing frame.
        assertEquals(listOf(sent[0] + sent[1], sent[2] + sent[3], ByteArray(16)).map { it.toList() }, got)
        m17.disconnect(); pool.close(2)
        assertFalse(m17.isConnected())
        // Unlinking reaches the reflector asynchronously, so the empty client list is awaited
        // rather than asserted.
        await("clients unlinked") { ref.clients.isEmpty() }
    }

    /**
     * The reflector offers only module A, so a request for module Q is refused, and status()
     * reports the refusal text under err, naming the callsign and module.
     */
    @Test fun m17RefusedModuleIsReported() = M17Reflector(modules = "A").use { ref ->
        val m17 = M17Direct(wv)
        m17.connect("127.0.0.1", ref.port, "Q", "N0CALL")
        await("error") { seen("error") }
        assertFalse(m17.isConnected())
        assertEquals("M17 reflector refused N0CALL on module Q", JSONObject(m17.status()).getString("err"))
        m17.disconnect()
    }

    @Test fun p25TransmissionReachesAnotherClient() = P25Reflector().use { ref ->
        val p25 = P25Direct(wv)
        val pool = P25Pool(wv)
        // The arguments after the port are a talkgroup, a callsign and a numeric id; the receiving
        // leg's rx_start must carry the sender's id.
        p25.connect("127.0.0.1", ref.port, 10100, "N0CALL", 3120001)
        pool.open(1, "127.0.0.1", ref.port, 10100, "DL1ABC", 2620002)
        await("both linked") { seen("dmr_direct", 0) && seen("dmr_direct", 1) }
        // One full superframe of 18 IMBE frames, then the end-of-call record.
        val sent = List(18) { f -> ByteArray(11) { (f * 11 + it).toByte() }.toList() }
        // Frame f holds bytes f*11 to f*11+10, wrapping past 127 through toByte, and all 18 must
        // reach leg 1 in order.
        p25.txStart(); sent.forEach { p25.txAmbe(b64(it.toByteArray())) }; p25.txEnd()
        await("rx_stop") { seen("rx_stop", 1) }
        assertTrue(seen("rx_start", 1, "src_id", 3120001))
        assertEquals(sent, framesOn(1))
        p25.disconnect(); pool.closeAll()
        assertFalse(p25.isConnected())
        // After closeAll, status() is an empty JSON object.
        assertEquals("{}", pool.status())
        await("both unlinked") { ref.clients.isEmpty() }
    }

    private fun asl(node: IaxNode, pass: String) = AslDirect(wv).also {
        it.connect("127.0.0.1", node.port, "1999", "dorsavo", pass, "N0CALL", "Test", "IAXD", "")
    }

    @Test fun allStarCallCarriesAudioAndDtmf() = IaxNode("1999", mapOf("dorsavo" to "s3cret")).use { node ->
        val a = asl(node, "s3cret")
        await("call up") { seen("dmr_direct") }
        assertTrue(a.isConnected())
        // μ-law both ways; the second (mini) frame's loud sample 7 at byte 10 must not pass for a full frame's type.
        val down = List(2) { f -> ByteArray(160) { (f + it % 64).toByte() } }
        down.forEach { node.sendAudio(it) }
        // Each 160-byte downlink frame must reach the page as its own ambe event on leg 0,
        // unchanged.
        await("audio to the page") { framesOn(0).size == 2 }
        assertEquals(down.map { it.toList() }, framesOn(0))
        // Uplink bytes cycle through 0x90 to 0xAF; the node must hear exactly this 160-byte frame.
        val up = ByteArray(160) { (0x90 + it % 32).toByte() }
        a.txStart(); a.txAmbe(b64(up)); a.txEnd()
        await("audio to the node") { node.heard.any { it.contentEquals(up) } }
        assertTrue(a.sendDtmf("12#"))
        await("digits") { node.dtmf.toString() == "12#" }
        a.disconnect()
        // disconnect hangs up the call, which the node records as state hungup.
        await("hangup") { node.state == "hungup" }
    }

    /** A node frame acknowledging only part of what we sent must not make us reuse numbers. */
    @Test fun allStarOlderAckKeepsSequence() = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { n ->
        n.soTimeout = 3000
        // Sends a 12-byte full frame carrying the given outbound and inbound sequence numbers,
        // type and subclass; the other header bytes are fixed.
        fun full(oseq: Int, iseq: Int, type: Int, sub: Int) =
            n.send(DatagramPacket(byteArrayOf(0x81.toByte(), 0x23, 0, 1, 0, 0, 0, 0, oseq.toByte(), iseq.toByte(), type.toByte(), sub.toByte()), 12))
        fun next(type: Int, sub: Int): ByteArray { while (true) {
            // The first datagram received connects the socket to the bridge's address, so full()
            // can then send without naming a destination.
            val p = DatagramPacket(ByteArray(512), 512); n.receive(p); if (!n.isConnected) n.connect(p.socketAddress)
            // Skips every frame except a full one of the wanted type and subclass; the first
            // byte's high bit is tested through its sign.
            if (p.length >= 12 && p.data[0] < 0 && p.data[10].toInt() == type && p.data[11].toInt() == sub) return p.data } }
        val a = AslDirect(wv)
        a.connect("127.0.0.1", n.localPort, "1999", "dorsavo", "pw", "N0CALL", "Test", "IAXD", "")
        next(6, 1)                                  // NEW, our oseq 0
        full(0, 1, 6, 7); full(1, 1, 4, 4)          // ACCEPT, ANSWER
        await("call up") { a.isConnected() }
        assertTrue(a.sendDtmf("5"))
        next(1, '5'.code)                           // DTMF begin (oseq 1) and end (oseq 2) sent
        full(2, 2, 6, 11)                           // LAGRQ sent before the node saw our end
        // Byte 8 holds the reply's outbound sequence; with 0, 1 and 2 already used, it must be 3
        // even though the node's iseq acknowledged less.
        assertEquals(3, next(6, 12)[8].toInt())     // LAGRP takes the next number
        a.disconnect()
    }

    /** The reflector answers the login only after the page has disconnected. */
    @Test fun lateLoginReplyAfterDisconnectStaysDown() = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { r ->
        r.soTimeout = 3000
        // Takes the bridge's first datagram, runs disconnect, and only then replies to the
        // sender's address, so the reply arrives after the bridge is down.
        fun answerLate(disconnect: () -> Unit, reply: ByteArray) {
            val p = DatagramPacket(ByteArray(512), 512); r.receive(p)
            disconnect(); r.send(DatagramPacket(reply, reply.size, p.socketAddress))
        }
        val ds = DStarDirect(wv); ds.connect("XRF", "127.0.0.1", r.localPort, "B", "N0CALL")
        // D-Star gets an all-zero 11-byte reply and YSF a 14-byte one.
        answerLate(ds::disconnect, ByteArray(11))
        val ysf = YsfDirect(wv); ysf.connect("127.0.0.1", r.localPort, "N0CALL", "", "", 0)
        answerLate(ysf::disconnect, ByteArray(14))
        // The half-second sleep lets late handling on the bridges' threads finish before pump
        // delivers what they posted.
        Thread.sleep(500); pump()
        assertFalse(ds.isConnected()); assertFalse(ysf.isConnected()); assertFalse(seen("dmr_direct"))
    }

    @Test fun allStarWrongPasswordIsReported() = IaxNode("1999", mapOf("dorsavo" to "s3cret")).use { node ->
        val a = asl(node, "guess")
        await("error") { seen("error") }
        // The node accepts only s3cret for dorsavo, so guess must end in an error event whose
        // message names the rejected user.
        assertTrue(events.first { it.optString("type") == "error" }.getString("msg").startsWith("Your node rejected IAX user \"dorsavo\""))
        assertFalse(a.isConnected())
    }
}
