/*
 * Holds one radio's frequency correction in parts per billion, loading it from its own prefs file
 * at construction and writing it back on every set(). corr() applies the current value to a
 * frequency, and setFromError() derives a new value from a measured offset. measure() runs a sweep
 * on a single worker thread through the caller's tune, read and restore hooks, then hands the
 * points to FreqCal.analyse. Every change, sweep step and sweep result is posted to the page's
 * DorsaVoNative_onRfEvent handler as an event name plus JSON text.
 */
package com.dorsavo.app

import android.content.Context
import android.webkit.WebView
import com.dorsavo.app.radio.FreqCal
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Per-radio PPB frequency correction, persisted to the `${name}_cal` prefs file on change so it
 * survives a restart. Also runs a level sweep around a known signal to measure the correction,
 * reporting each step and the result to the web UI.
 */
class RadioFreqCal(
    context: Context,
    private val webView: WebView,
    private val name: String,   // preference file name and radio label in json()
    private val prefix: String, // event name prefix
) {
    /**
     * The file name includes name, so each radio keeps its own stored correction.
     */
    private val prefs = context.getSharedPreferences("${name}_cal", Context.MODE_PRIVATE)
    /**
     * Clamped to ±10000 ppb (±10 ppm) on load as well as in set(). It is volatile because the
     * sweep's worker thread reads it.
     */
    @Volatile var ppb = prefs.getInt("ppb", 0).coerceIn(-FreqCal.MAX_PPB, FreqCal.MAX_PPB)
        private set
    /**
     * These flags are shared between the caller's thread and the sweep worker. stop() sets abort,
     * and the loop checks it before each point.
     */
    @Volatile var measuring = false
        private set
    @Volatile private var abort = false
    private val worker = Executors.newSingleThreadExecutor()

    fun corr(hz: Int): Long = FreqCal.corr(hz, ppb).toLong()

    /**
     * hzAt146 and hzAt446 give the correction in Hz at those frequencies, using Long math that
     * truncates toward zero. For example, ppb 1000 gives 146 and 446, and ppb -1500 gives -219 and
     * -669.
     */
    fun json(): String = JSONObject()
        .put("ppb", ppb)
        .put("ppm", ppb / 1000.0)
        .put("radio", name)
        .put("hzAt146", ppb * 146_520_000L / 1_000_000_000L)
        .put("hzAt446", ppb * 446_000_000L / 1_000_000_000L)
        .toString()

    fun set(value: Int, retune: (() -> Unit)?) {
        // Out-of-range input is clamped, so 12000 is stored as 10000.
        ppb = value.coerceIn(-FreqCal.MAX_PPB, FreqCal.MAX_PPB)
        // apply() writes asynchronously, but ppb already holds the new value for corr().
        prefs.edit().putInt("ppb", ppb).apply()
        // Retune so an open radio picks up the new value right away.
        try { retune?.invoke() } catch (e: Exception) {}
        notify("${prefix}Cal", JSONObject(json()))
    }

    /** Sets the correction from the measured frequency of a signal at nominalHz, relative to the
     *  correction currently active. Returns false if either frequency is missing. */
    fun setFromError(nominalHz: Int, measuredHz: Int, retune: (() -> Unit)?): Boolean {
        // Zero or negative frequencies count as missing.
        if (nominalHz <= 0 || measuredHz <= 0) return false
        set(FreqCal.fromError(nominalHz, measuredHz, ppb), retune)
        return true
    }

    /** Sweep ±spanHz around nominalHz in stepHz steps, tuning to each point and reading the level.
     *  [tune] returning false stops the sweep. [restore] always runs afterwards. No-op (returns false)
     *  if already measuring or nominalHz is absent. */
    fun measure(nominalHz: Int, spanHz: Int, stepHz: Int, settleMs: Int, raw: Boolean,
                tune: (Int) -> Boolean, read: () -> Double?, restore: () -> Unit): Boolean {
        if (measuring || nominalHz <= 0) return false
        // Example: nominal 146520000 with span 5000 and step 500 tunes 146515000 through 146525000
        // inclusive, which is 21 points.
        val span = spanHz.coerceIn(3000, 25000)
        val step = stepHz.coerceIn(100, 5000)
        // abort is cleared first so that a leftover stop() from an earlier sweep doesn't end this
        // one.
        abort = false; measuring = true
        worker.execute {
            val hz = mutableListOf<Int>(); val lv = mutableListOf<Double>()
            var f = nominalHz - span
            try {
                while (f <= nominalHz + span && !abort) {
                    // A false from tune is treated like stop(), so the result reports "stopped".
                    if (!tune(f)) { abort = true; break }   // tune first so the level reads this spot
                    Thread.sleep(settleMs.coerceIn(200, 3000).toLong())
                    // Two reads are averaged with nulls skipped. If both are null, the empty
                    // average is NaN, so l becomes null. The point is then left out of the
                    // analysis but still reported with dbm null.
                    val l = listOfNotNull(read(), read()).average().takeIf { !it.isNaN() }
                    if (l != null) { hz += f; lv += l }
                    notify("${prefix}CalStep", JSONObject().put("hz", f).put("dbm", l ?: JSONObject.NULL))
                    f += step
                }
            } catch (e: Exception) {
                // A tune or read that throws ends the sweep like stop(), so CalDone still goes out.
                abort = true
            } finally {
                // restore runs even if tune or read threw. Its own exceptions are swallowed so
                // that measuring is still cleared.
                try { restore() } catch (e: Exception) {}
                measuring = false
            }
            val out = JSONObject().put("nominalHz", nominalHz)
            when {
                abort -> notify("${prefix}CalDone", out.put("ok", false).put("reason", "stopped"))
                else -> {
                    // analyse receives only the points that produced a level, together with the
                    // active ppb and the raw flag.
                    val r = FreqCal.analyse(nominalHz, hz, lv, ppb, raw)
                    out.put("ok", r.ok).put("centerHz", r.centerHz).put("widthHz", r.widthHz)
                    if (r.ok) out.put("errorHz", r.errorHz).put("ppb", r.ppb)
                    else out.put("reason", r.reason)
                    notify("${prefix}CalDone", out)
                }
            }
        }
        return true
    }

    /** Stop an in-progress measure() at its next step boundary. */
    fun stop() { abort = true }

    private fun notify(event: String, payload: Any) {
        // evaluateJavascript has to run on the WebView's thread, hence post. Both arguments pass
        // through JSONObject.quote so they arrive as JS string literals, with the payload as JSON
        // text. A missing handler or a JS error is ignored.
        webView.post { try {
            webView.evaluateJavascript(
                "try{window.DorsaVoNative_onRfEvent&&window.DorsaVoNative_onRfEvent(" +
                JSONObject.quote(event) + "," + JSONObject.quote(payload.toString()) + ")}catch(e){}",
                null)
        } catch (e: Exception) {} }
    }
}
