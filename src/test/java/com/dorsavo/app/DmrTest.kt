package com.dorsavo.app

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.dorsavo.stubs.DmrMaster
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

/** DMR bridges against the stand-in master in stubs/, read back as the page sees them. */
@RunWith(RobolectricTestRunner::class)
class DmrTest {
    // The page's WebView, attached to a window so the bridges' post() reaches the main thread.
    private val wv = WebView(Robolectric.buildActivity(Activity::class.java).setup().get()).also {
        (it.context as Activity).setContentView(it)
    }
    /**
     * Grows for the whole test, across every await.
     */
    private val events = mutableListOf<JSONObject>()
    /**
     * Compared by identity to spot a newly evaluated script.
     */
    private var lastJs: String? = null

    /** Runs the posted tasks one by one, keeping each event the bridges handed to the page. */
    private fun await(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        val l = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            // One task at a time, because lastEvaluatedJavascript keeps only the latest script and
            // draining all at once would lose events between.
            while (!l.isIdle) {
                l.runOneTask()
                val js = shadowOf(wv).lastEvaluatedJavascript
                // A new string object means a new call, even if its text repeats.
                if (js != null && js !== lastJs) {
                    lastJs = js
                    // The argument between "__dqDmrDirect(" and the last ")}catch" is a JSON
                    // string literal; JSONTokener unquotes it and the result is parsed as the
                    // event.
                    events += JSONObject(JSONTokener(js.substringAfter("__dqDmrDirect(").substringBeforeLast(")}catch")).nextValue() as String)
                }
            }
            // Checked only once the looper is idle, so every event posted so far is already in
            // events.
            if (ok()) return
            Thread.sleep(10)
        }
        // The message lists every event seen, to show how far the exchange got.
        fail("timed out waiting for $what; events: $events")
    }
    /**
     * optInt gives 0 when an event has no leg.
     */
    private fun on(leg: Int, type: String) = events.filter { it.optString("type") == type && it.optInt("leg") == leg }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    @Test fun connectLogsInAndJoinsTalkgroupAndWrongPasswordIsRefused() = DmrMaster("s3cret").use { m ->
        val dmr = DmrDirect(wv)
        dmr.connect("127.0.0.1", m.port, 2620001, "s3cret", "n0call", 91)
        // The tests expect this bridge's events under leg 3.
        val bad = DmrDirect(wv, 3)
        bad.connect("127.0.0.1", m.port, 2620002, "wrong", "n0bad", 91)
        // Waits for both the page event and the master's record of TG 91.
        await("login") { on(0, "dmr_direct").isNotEmpty() && m.clients[2620001]?.tg == 91 }
        assertEquals(91, on(0, "dmr_direct")[0].getInt("tg"))
        assertEquals("""{"enabled":true,"connected":true,"err":""}""", dmr.status())
        await("refusal") { JSONObject(bad.status()).getString("err") == "auth rejected" }
        assertFalse(bad.isConnected())
        // The refused leg never reports a login to the page.
        assertTrue(on(3, "dmr_direct").isEmpty())
        dmr.disconnect(); bad.disconnect()
    }

    @Test fun transmissionReachesSecondClient() = DmrMaster("pw").use { m ->
        val a = DmrDirect(wv)
        val pool = DmrPool(wv)
        a.connect("127.0.0.1", m.port, 1001, "pw", "A1AAA", 91)
        pool.open(2, "127.0.0.1", m.port, 1002, "pw", "B1BBB", 91)
        await("both on TG 91") { a.isConnected() && m.clients[1002]?.tg == 91 && m.clients[1001]?.tg == 91 }
        // Seven frames: two full bursts, then one padded with silence by txEnd, then the terminator.
        val sent = List(7) { f -> ByteArray(9) { (f * 9 + it + 1).toByte() } }
        a.txStart(); sent.forEach { a.txAmbe(b64(it)) }; a.txEnd()
        await("rx_stop") { on(2, "rx_stop").isNotEmpty() }
        val start = on(2, "rx_start").single()
        assertEquals(listOf(1001, 91, "group"), listOf(start.getInt("src_id"), start.getInt("tg"), start.getString("call_type")))
        val got = on(2, "ambe").flatMap { Base64.decode(it.getString("frames"), Base64.NO_WRAP).toList() }
        val silence = ByteArray(9) { DmrTx.SILENCE_AMBE[it].toByte() }
        // Seven frames plus two silence frames make nine, three full bursts of three.
        assertEquals((sent + silence + silence).flatMap { it.toList() }, got)
        // A pre-built packet goes out only with this session's own repeater id.
        val raw = DmrTx.makeVoicePkt(1, IntArray(27), 1001, 91, 77, false)
        assertTrue(a.sendRaw(b64(raw)))
        // After this change the packet no longer carries this session's id, so sendRaw returns
        // false.
        raw[14] = 0x0A
        assertFalse(a.sendRaw(b64(raw)))
        a.disconnect(); pool.closeAll()
    }

    @Test fun poolHoldsTwoLegsAndClosesOne() = DmrMaster("pw").use { m ->
        val pool = DmrPool(wv)
        pool.open(1, "127.0.0.1", m.port, 1101, "pw", "C1CCC", 9)
        pool.open(2, "127.0.0.1", m.port, 1102, "pw", "D1DDD", 9)
        // Status is keyed by leg number.
        await("both legs") { pool.status() == """{"1":true,"2":true}""" }
        pool.close(1)
        assertEquals("""{"2":true}""", pool.status())
        pool.closeAll()
    }

    /** Decodes the header/terminator's BPTC(196,96) and the embedded LC of bursts B-E. */
    @Test fun dmrTxLinkControlDecodesBack() {
        // The 264 bits from byte 20 on, most significant bit first.
        fun bits(p: ByteArray) = IntArray(264) { (p[20 + it / 8].toInt() shr (7 - it % 8)) and 1 }
        // Folds each group of 8 bits, most significant first, into a byte value.
        fun bytes(b: List<Int>) = b.chunked(8).map { it.fold(0) { v, x -> v * 2 + x } }
        // Carry-less multiply, reducing by 0x11D whenever bit 8 is set.
        fun gmul(a: Int, b: Int): Int { var x = a; var y = b; var r = 0
            while (y > 0) { if (y and 1 != 0) r = r xor x; x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11D; y = y shr 1 }
            return r }
        // Private call (FLCO 3) to 3000 from 1000001.
        val lc = listOf(3, 0, 0, 0x00, 0x0B, 0xB8, 0x0F, 0x42, 0x41)
        // Each flags value is paired with the mask expected on its three parity bytes.
        for ((flags, mask) in listOf(0xA1 to 0x96, 0xA2 to 0x99)) {
            val p = DmrTx.makeCtrlPkt(flags, 1000001, 3000, 7, true, 0)
            // Byte 15 carries the flags with 0x40 set.
            assertEquals(flags or 0x40, p[15].toInt() and 0xFF)
            val b = bits(p)
            // The first 98 and last 98 bits make the 196 coded bits; the 68 in between hold the
            // slot type, checked below.
            val coded = b.copyOfRange(0, 98) + b.copyOfRange(166, 264)
            // Reads data bits row by row through the index formula: columns 3 to 10 of row 0 and 0
            // to 10 of rows 1 to 8, 8 + 88 = 96 bits, so 12 bytes.
            val info = (0..8).flatMap { r -> ((if (r == 0) 3 else 0)..10).map { coded[(1 + 15 * r + it) * 181 % 196] } }
            val got = bytes(info)
            assertEquals(lc, got.take(9))
            // With the mask taken off, the RS(12,9) codeword has the roots a, a^2, a^3.
            val cw = got.take(9) + got.drop(9).map { it xor mask }
            // Evaluates the codeword at each root by Horner's rule; every result must be zero.
            for (root in listOf(2, 4, 8)) assertEquals(0L, cw.fold(0) { s: Int, c -> gmul(s, root) xor c }.toLong())
            assertEquals(0x10 or (flags and 0xF), bytes(b.slice(98..105)).single())   // slot type: CC 1
        }
        // 32 bits from each voice packet of sequence 2 to 5, 128 bits in all.
        val frag = (2..5).flatMap { seq -> bits(DmrTx.makeVoicePkt(seq, IntArray(27), 1000001, 3000, 7, true)).slice(116..147) }
        // Read column by column: rows 0 and 1 take 11 columns, rows 2 to 6 take 10, 22 + 50 = 72
        // bits, nine bytes.
        val rows = (0..6).flatMap { r -> (0 until if (r < 2) 11 else 10).map { c -> frag[c * 8 + r] } }
        assertEquals(lc, bytes(rows))
    }
}
