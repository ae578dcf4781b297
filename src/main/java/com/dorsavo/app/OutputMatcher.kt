/*
 * Matches the radio's playback level to the network audio's by listening to the whole output mix
 * through a Visualizer. A daemon thread samples the RMS level every 50 ms and sorts the samples
 * into windows by source, using `lastRfNs` and `netRx`. Those two fields are written from outside
 * this object. When a window closes, `finish` reduces it to one level and smooths it into `netDb`
 * or `rfDb`. Their clamped difference becomes the gain that is passed to RxLeveler. `start` must
 * come before any measuring, and `stop` ends the loop by clearing `run`.
 */
package com.dorsavo.app

import android.media.audiofx.Visualizer
import android.util.Log
import org.json.JSONObject
import kotlin.math.pow

/**
 * Automatic output matching, no user-facing level controls.
 * The output-mix Visualizer measures the level while only network audio plays
 * and while only radio audio plays; windows where both are active are ignored.
 * The smoothed difference between the two levels (clamped to ±12 dB) becomes
 * the radio gain correction handed to RxLeveler.
 */
object OutputMatcher {

    @Volatile var netDb = Double.NaN; private set     // playback level (RMS dB)
    /**
     * Holds the uncorrected radio level. `finish` subtracts the correction that was already
     * applied, so the correction does not feed back into itself.
     */
    @Volatile var rfDb = Double.NaN; private set      // radio level before correction
    @Volatile var autoDb = 0.0; private set           // internal correction (radio rel. to net)

    /**
     * This is a System.nanoTime stamp. Radio audio counts as active for 300 ms after it.
     */
    @Volatile var lastRfNs = 0L
    @Volatile var netRx = false

    @Volatile private var run = false
    private var vis: Visualizer? = null
    private var thread: Thread? = null

    @Synchronized
    fun start(): Boolean {
        if (run) return true
        val v = try {
            // Session 0 = output mix. If it can't be created, matching stays off.
            Visualizer(0).apply { enabled = false; measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS; enabled = true }
        } catch (t: Throwable) {
            Log.w(TAG, "output level not available: " + t.message)
            return false
        }
        vis = v; run = true
        // The thread gets its own Visualizer reference, so nulling `vis` in `stop` does not affect
        // a loop that is already running.
        thread = Thread({ loop(v) }, "rx-auto").apply { isDaemon = true; start() }
        return true
    }

    @Synchronized
    fun stop() {
        run = false
        try { vis?.enabled = false; vis?.release() } catch (t: Throwable) {}
        vis = null
    }

    private enum class Src { NONE, RF, NET }

    private fun loop(v: Visualizer) {
        val m = Visualizer.MeasurementPeakRms()
        var cur = Src.NONE
        var frames = ArrayList<Double>()
        var quietMs = 0
        while (run) {
            try { Thread.sleep(50) } catch (e: InterruptedException) { return }
            val now = System.nanoTime()
            // For example, a stamp 250 ms old still counts as radio, and one 350 ms old does not.
            val rf = (now - lastRfNs) < 300_000_000L
            val src = when {
                rf && netRx -> null              // overlap: both ends talking -> measure neither
                rf -> Src.RF
                netRx -> Src.NET
                else -> Src.NONE
            }
            if (src == null) { frames.clear(); continue }   // reset at overlap, estimate unaffected
            if (src != cur) {                    // source changed: evaluate previous window
                finish(cur, frames); frames = ArrayList(); cur = src; quietMs = 0
            }
            if (src == Src.NONE) continue
            val ok = try { v.getMeasurementPeakRms(m) == Visualizer.SUCCESS } catch (t: Throwable) { false }
            if (!ok) continue
            // For example, an mRms of -2500 becomes -25.0 dB.
            val db = m.mRms / 100.0             // millibel -> dB, full scale = 0
            if (db > -60) { frames.add(db); quietMs = 0 }
            else {
                quietMs += 50
                // This fires after more than 30 quiet ticks in a row. The window is scored, but
                // `cur` stays the same, so the next burst from the same source starts a new
                // window.
                if (quietMs > 1500) {            // 1.5s quiet -> end of burst/window
                    finish(cur, frames); frames = ArrayList()
                }
            }
        }
    }

    /** Mean of the loudest half of a window = robust against gaps/tails. Each new
     *  measurement moves its level estimate 30% of the way; once both levels are
     *  known, their difference becomes the correction. */
    private fun finish(src: Src, f: List<Double>) {
        // 30 frames at 50 ms each is 1.5 s of audio above -60 dB.
        if (src == Src.NONE || f.size < 30) return   // <1.5s = cut-off tail -> discard
        val s = f.sorted()
        // With 40 sorted frames, this averages indices 20 to 39, the 20 loudest.
        val lvl = s.subList(s.size / 2, s.size).average()
        // For example, with netDb at -20 and a new level of -14, the result is -20 + 6 × 0.3 =
        // -18.2. The first measurement is taken as it is.
        if (src == Src.NET) netDb = if (netDb.isNaN()) lvl else netDb + (lvl - netDb) * 0.3
        else rfDb = (lvl - autoDb).let { r -> if (rfDb.isNaN()) r else rfDb + (r - rfDb) * 0.3 }
        if (!netDb.isNaN() && !rfDb.isNaN()) {
            // For example, with net at -18 and radio at -24, the correction is +6 dB, which gives
            // a linear gain of 10^(6/20) ≈ 2.0. A 20 dB gap is clamped to 12.
            autoDb = (netDb - rfDb).coerceIn(-12.0, 12.0)
            RxLeveler.autoGain = 10.0.pow(autoDb / 20.0)
            Log.i(TAG, "net %.1f dB, radio %.1f dB -> radio %+.1f dB".format(netDb, rfDb, autoDb))
        }
    }

    fun status(): String = JSONObject()
        .put("on", run)
        .put("net_db", if (netDb.isNaN()) JSONObject.NULL else round1(netDb))
        .put("radio_db", if (rfDb.isNaN()) JSONObject.NULL else round1(rfDb))
        .put("correction_db", round1(autoDb))
        .toString()

    private fun round1(x: Double) = Math.round(x * 10) / 10.0
    private const val TAG = "OutputMatcher"
}
