/*
 * Bridges a web page to the weak-signal slot modes: FT8, FT4, FT2, JT65, JT9, and the JTTY text
 * mode. Receive places each radio audio block by wall-clock time into the buffer of its UTC slot;
 * a timer closes every slot just after it ends and a decode worker turns its audio into one
 * "ftDecode" event per message. Transmit builds the tones at once and plays them at the start of
 * the next slot (or the next slot of the chosen parity), reporting each stage as an "ftTx" event.
 */
package com.dorsavo.app

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorsavo.app.dsp.Ft2
import com.dorsavo.app.dsp.Ft4
import com.dorsavo.app.dsp.Ft8
import com.dorsavo.app.dsp.Ft8Message
import com.dorsavo.app.dsp.Jt65
import com.dorsavo.app.dsp.Jt9
import com.dorsavo.app.dsp.Jtty
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Slot modes for the page. [Mode.periodMs] is the T/R period; a transmission starts
 * [Mode.delayMs] into its slot, the time origin each decoder reports dt against.
 */
class Ft8Engine(private val context: Context, private val webView: WebView) {

    private class Mode(val name: String, val periodMs: Long, val delayMs: Long)

    private val MODES = listOf(
        Mode("FT8", 15_000, 500), Mode("FT4", 7_500, 500), Mode("FT2", 3_750, 500),
        Mode("JT65", 60_000, 1_000), Mode("JT9", 60_000, 1_000), Mode("JTTY", 15_000, 0),
    )
    private fun mode(name: String) = MODES.firstOrNull { it.name.equals(name.trim(), true) }

    private fun notify(name: String, json: JSONObject) {
        val js = "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
            JSONObject.quote(name) + "," + JSONObject.quote(json.toString()) + ")}catch(e){}"
        webView.post { try { webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    @JavascriptInterface fun available(): Boolean = RadioAudio.current() != null

    @JavascriptInterface fun modes(): String = JSONArray(MODES.map {
        JSONObject().put("name", it.name).put("periodMs", it.periodMs)
    }).toString()

    // ---------------------------------------------------------------- clock
    /** Wall-clock UTC milliseconds; the slots are counted from the epoch. */
    private fun now() = System.currentTimeMillis()

    // -------------------------------------------------------------------- receive
    @Volatile private var rx: Mode? = null
    @Volatile private var fMin = 100.0
    @Volatile private var fMax = 3000.0
    private val book = Ft8Message.HashBook()
    private val jtty = Jtty.Assembler()
    /** Slot index -> the slot's audio; samples never heard stay silent. */
    private val slots = HashMap<Long, ShortArray>()
    private var tick: ScheduledFuture<*>? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ft-slots").apply { isDaemon = true } }
    private val decodeExec = Executors.newSingleThreadExecutor { r -> Thread(r, "ft-decode").apply { isDaemon = true } }

    /** Sample number (counted from the epoch) right after the last block placed. */
    private var next = -1L

    // Blocks follow each other sample for sample; only when a block's arrival time (taken as its
    // end) is more than 1.5 s away from that (a gap in the audio) is it placed by the clock instead.
    private val sink = Armor26AudioBridge.RxSink { pcm, n ->
        val m = rx ?: return@RxSink
        val per = m.periodMs * RadioAudio.SR / 1000
        val start = now() * RadioAudio.SR / 1000 - n
        synchronized(slots) {
            val first = if (next < 0 || Math.abs(start - next) > RadioAudio.SR * 3 / 2) start else next
            next = first + n
            var slot = -1L; var buf: ShortArray? = null
            for (i in 0 until n) {
                val at = first + i
                val s = at / per
                if (s != slot) { slot = s; buf = slots.getOrPut(s) { ShortArray(per.toInt()) } }
                buf!![(at - s * per).toInt()] = pcm[i]
            }
        }
    }

    /** Closes the slot that has just ended and decodes it; slots older than it are dropped. */
    private fun closeSlot(m: Mode) {
        val done = now() / m.periodMs - 1
        val audio = synchronized(slots) {
            val a = slots.remove(done)
            slots.keys.removeAll { it < done }
            a
        } ?: return
        decodeExec.execute {
            try { decode(m, done * m.periodMs, audio) } catch (e: Exception) {
                notify("ftError", JSONObject().put("error", e.message ?: "decode failed"))
            }
        }
    }

    private fun decoded(m: Mode, slotMs: Long, text: String, snr: Int, dt: Double, hz: Double) =
        notify("ftDecode", JSONObject().put("mode", m.name).put("slot", slotMs).put("text", text)
            .put("snr", snr).put("dt", Math.round(dt * 10) / 10.0).put("freq", Math.round(hz)))

    private fun decode(m: Mode, slotMs: Long, audio: ShortArray) {
        val fs = RadioAudio.SR
        when (m.name) {
            "FT8" -> Ft8.decode(audio, fs, book, fMin, fMax).forEach { decoded(m, slotMs, it.text, it.snrDb, it.dtSec, it.freqHz) }
            "FT4" -> Ft4.decode(audio, fs, book, fMin, fMax).forEach { decoded(m, slotMs, it.text, it.snrDb, it.dtSec, it.freqHz) }
            "FT2" -> Ft2.decode(audio, fs, book, fMin, fMax).forEach { decoded(m, slotMs, it.text, it.snrDb, it.dtSec, it.freqHz) }
            "JT65" -> Jt65.decode(audio, fs, fMin = fMin, fMax = fMax).forEach { decoded(m, slotMs, it.text, it.snrDb, it.dtSec, it.freqHz) }
            "JT9" -> Jt9.decode(audio, fs, fMin, fMax).forEach { decoded(m, slotMs, it.text, it.snrDb, it.dtSec, it.freqHz) }
            "JTTY" -> {
                // Frames carry on across slots, so their times are counted from the epoch.
                val t0 = slotMs / 1000.0
                val frames = Jtty.decode(audio, fs, fMin, fMax).map { Jtty.Frame(t0 + it.tSec, it.freqHz, it.snrDb, it.word, it.eom) }
                jtty.add(frames).forEach { decoded(m, (it.t0 * 1000).toLong(), it.text, it.snr, 0.0, it.freq) }
                jtty.expire(now() / 1000.0)
            }
        }
    }

    /** Starts receiving [mode] between [minHz] and [maxHz]; a new mode replaces the old one. */
    @JavascriptInterface
    fun startRx(mode: String, minHz: Double, maxHz: Double): Boolean {
        val m = mode(mode) ?: return false
        val a = RadioAudio.current() ?: return false
        a.removeRxSink(sink)
        tick?.cancel(false)
        synchronized(slots) { slots.clear() }
        fMin = minHz.coerceIn(100.0, 2900.0); fMax = maxHz.coerceIn(fMin + 100, 3000.0)
        rx = m
        synchronized(slots) { next = -1L }
        a.addRxSink(sink)
        // Each slot is closed 300 ms after it ends, leaving its last block time to arrive.
        val first = m.periodMs - now() % m.periodMs + 300
        tick = timer.scheduleAtFixedRate({ closeSlot(m) }, first, m.periodMs, TimeUnit.MILLISECONDS)
        return true
    }

    @JavascriptInterface
    fun stopRx() {
        RadioAudio.current()?.removeRxSink(sink)
        tick?.cancel(false); tick = null
        rx = null
        synchronized(slots) { slots.clear() }
    }

    @JavascriptInterface fun rxMode(): String = rx?.name ?: ""

    // ------------------------------------------------------------------ transmit
    @Volatile private var sending = false
    private val txExec = Executors.newSingleThreadExecutor { r -> Thread(r, "ft-tx").apply { isDaemon = true } }

    private fun audio(m: Mode, text: String, hz: Double): ShortArray? = when (m.name) {
        "FT8" -> Ft8.tones(text)?.let { Ft8.modulate(it, hz) }
        "FT4" -> Ft4.tones(text)?.let { Ft4.modulate(it, hz) }
        "FT2" -> Ft2.tones(text)?.let { Ft2.modulate(it, hz) }
        "JT65" -> Jt65.modulate(Jt65.tones(text), hz)
        "JT9" -> Jt9.modulate(Jt9.tones(text), hz)
        else -> Jtty.tones(text)?.let { Jtty.modulate(it, hz) }
    }

    /**
     * Sends [text] in [mode] at [hz] (the lowest tone) in the next slot; [parity] 0 or 1 picks
     * even or odd slots, anything else the very next one. Returns false when the text can't be
     * packed or nothing can transmit; the rest comes as "ftTx" events.
     */
    @JavascriptInterface
    fun send(mode: String, text: String, hz: Double, parity: Int): Boolean {
        if (sending) return false
        val m = mode(mode) ?: return false
        val pcm = try { audio(m, text.trim().uppercase(), hz.coerceIn(200.0, 2800.0)) } catch (_: Exception) { null } ?: return false
        val a = RadioAudio.current() ?: return false
        val lead = 200L
        // The slot whose start, less the key-up lead, is still ahead (and of the asked parity).
        var slot = (now() + lead) / m.periodMs + 1
        if (parity == 0 || parity == 1) while (slot % 2 != parity.toLong()) slot++
        val at = slot * m.periodMs + m.delayMs - lead
        sending = true
        notify("ftTx", JSONObject().put("state", "queued").put("mode", m.name).put("slot", slot * m.periodMs).put("text", text))
        txExec.execute {
            try {
                val wait = at - now()
                if (wait > 0) Thread.sleep(wait)
                notify("ftTx", JSONObject().put("state", "sending").put("mode", m.name).put("slot", slot * m.periodMs))
                val ok = a.transmitPcm(pcm, lead, 100L, 0L)
                notify("ftTx", if (ok) JSONObject().put("state", "done").put("mode", m.name)
                    else JSONObject().put("state", "error").put("mode", m.name).put("error", "The radio could not transmit (channel busy?)"))
            } catch (e: Exception) {
                notify("ftTx", JSONObject().put("state", "error").put("mode", m.name).put("error", e.message ?: "error"))
            } finally { sending = false }
        }
        return true
    }

    @JavascriptInterface fun sending(): Boolean = sending
}
