package com.dorsavo.app

import android.annotation.SuppressLint
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * LocationBridge — provides a navigator.geolocation-compatible interface for
 * the embedded WebView, backed by the Google Play Services FusedLocationProvider.
 *
 * Results are delivered by calling `window.__dqLocOk` / `window.__dqLocErr`
 * in the WebView.  A missing location permission is reported with error
 * code 1.
 *
 * Coverage:
 *   • One-shot position requests via [getCurrentPosition].
 *   • watchPosition calls; multiple simultaneous watches are supported
 *     via the integer watchId the JS side assigns.
 *   • Honours enableHighAccuracy — High accuracy when true, Balanced when false.
 *   • Honours timeoutMs and maximumAgeMs for one-shot reads.
 *
 * Thread safety:
 *   The @JavascriptInterface methods are called off the main thread.
 *   JS callbacks are posted to the WebView, timeouts run on the main Looper
 *   via [mainHandler].
 */
class LocationBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {
    companion object {
        private const val TAG = "LocationBridge"
        // PositionError codes matching the JS spec.
        private const val ERR_PERMISSION_DENIED    = 1
        private const val ERR_POSITION_UNAVAILABLE = 2
        private const val ERR_TIMEOUT              = 3
    }

    private val fused: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)

    /** JS watchId → native LocationCallback */
    private val activeWatches = mutableMapOf<Int, LocationCallback>()
    private val mainHandler   = Handler(Looper.getMainLooper())

    // ── Public API (called from JS via @JavascriptInterface) ──────────────────

    /**
     * One-shot position request.
     *
     * @param reqId         opaque string identifying this request in the JS __dqLocOk / __dqLocErr callbacks
     * @param timeoutMs     timeout (clamped to 2–60 s); after it, the last known position or error code 3 is returned
     * @param maxAgeMs      cached-position tolerance in ms; 0 = always fresh
     * @param highAcc       true → HighAccuracy mode; false → Balanced
     */
    @JavascriptInterface
    fun getCurrentPosition(reqId: String, timeoutMs: Int, maxAgeMs: Int, highAcc: Boolean) {
        Log.i(TAG, "getCurrentPosition req=$reqId timeout=$timeoutMs maxAge=$maxAgeMs hi=$highAcc")

        // Try last-known cached location first if maxAgeMs allows it
        if (maxAgeMs > 0) {
            try {
                fused.getLastLocation()
                    .addOnSuccessListener { loc ->
                        if (loc != null && System.currentTimeMillis() - loc.time <= maxAgeMs) {
                            sendOk(reqId, loc)
                        } else {
                            requestFreshFix(reqId, timeoutMs, highAcc)
                        }
                    }
                    .addOnFailureListener {
                        requestFreshFix(reqId, timeoutMs, highAcc)
                    }
            } catch (se: SecurityException) {
                sendErr(reqId, ERR_PERMISSION_DENIED, "Location permission denied")
            }
        } else {
            requestFreshFix(reqId, timeoutMs, highAcc)
        }
    }

    /**
     * Start watching location updates.  The same watchId must be passed to
     * [clearWatch] to stop receiving updates.
     */
    @JavascriptInterface
    fun watchPosition(watchId: Int, highAcc: Boolean) {
        Log.i(TAG, "watchPosition id=$watchId hi=$highAcc")
        val priority = if (highAcc) Priority.PRIORITY_HIGH_ACCURACY
                       else         Priority.PRIORITY_BALANCED_POWER_ACCURACY
        // Updates arrive about every 5 s, and never faster than every 2 s.
        val request  = LocationRequest.Builder(priority, 5_000L)
            .setMinUpdateIntervalMillis(2_000L)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Watch results use the reqId "w<watchId>", which lets JS tell them apart from
                // one-shot requests.
                result.lastLocation?.let { loc -> sendOk("w$watchId", loc) }
            }
        }
        // The entry is stored before registering. It is removed again if registration throws.
        // A watch already under this id is removed first.
        activeWatches.put(watchId, callback)?.let { fused.removeLocationUpdates(it) }

        try {
            @Suppress("MissingPermission")
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (se: SecurityException) {
            activeWatches.remove(watchId)
            sendErr("w$watchId", ERR_PERMISSION_DENIED, "Location permission denied")
        }
    }

    /** Stop a watch started by [watchPosition]. */
    @JavascriptInterface
    fun clearWatch(watchId: Int) {
        Log.i(TAG, "clearWatch id=$watchId")
        // An unknown watchId does nothing.
        activeWatches.remove(watchId)?.let { fused.removeLocationUpdates(it) }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    @SuppressLint("MissingPermission") // SecurityException is caught below
    private fun requestFreshFix(reqId: String, timeoutMs: Int, highAcc: Boolean) {
        val priority  = if (highAcc) Priority.PRIORITY_HIGH_ACCURACY
                         else        Priority.PRIORITY_BALANCED_POWER_ACCURACY
        val cts       = CancellationTokenSource()
        // Hard timeout — post a cancel so the task does not hang past timeoutMs
        val timeoutRunnable = Runnable {
            cts.cancel()
            // If still waiting after timeout, fall back to last-known location
            try {
                fused.getLastLocation()
                    .addOnSuccessListener { loc ->
                        if (loc != null) sendOk(reqId, loc)
                        else             sendErr(reqId, ERR_TIMEOUT, "Location request timed out")
                    }
                    .addOnFailureListener {
                        sendErr(reqId, ERR_TIMEOUT, "Location request timed out")
                    }
            } catch (_: SecurityException) {
                sendErr(reqId, ERR_PERMISSION_DENIED, "Location permission denied")
            }
        }
        // Example: 500 → 2000 ms, 120000 → 60000 ms, and a negative value → 2000 ms.
        mainHandler.postDelayed(timeoutRunnable, timeoutMs.toLong().coerceIn(2_000, 60_000))

        try {
            fused.getCurrentLocation(priority, cts.token)
                .addOnSuccessListener { loc ->
                    mainHandler.removeCallbacks(timeoutRunnable)
                    if (loc != null) sendOk(reqId, loc)
                    else             sendErr(reqId, ERR_POSITION_UNAVAILABLE, "Position unavailable")
                }
                .addOnFailureListener { e ->
                    mainHandler.removeCallbacks(timeoutRunnable)
                    sendErr(reqId, ERR_POSITION_UNAVAILABLE, e.message ?: "Failed to get location")
                }
        } catch (se: SecurityException) {
            mainHandler.removeCallbacks(timeoutRunnable)
            sendErr(reqId, ERR_PERMISSION_DENIED, "Location permission denied")
        }
    }

    /**
     * Call back into the WebView's JS bridge with a success result,
     * if `window.__dqLocOk` is defined.
     */
    private fun sendOk(reqId: String, loc: Location) {
        // Fields the fix lacks are passed to JS as null.
        val altStr = if (loc.hasAltitude()) loc.altitude.toString() else "null"
        val hdgStr = if (loc.hasBearing())  loc.bearing.toString()  else "null"
        val spdStr = if (loc.hasSpeed())    loc.speed.toString()    else "null"
        // Numbers are inserted as Kotlin toString() output. Only the strings go through jsString.
        val js = "if(window.__dqLocOk)window.__dqLocOk(${jsString(reqId)},${loc.latitude},${loc.longitude},${loc.accuracy},$altStr,$hdgStr,$spdStr,${loc.time});"
        // evaluateJavascript must run on the WebView's thread, which is why the call is posted.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    private fun sendErr(reqId: String, code: Int, msg: String) {
        val js = "if(window.__dqLocErr)window.__dqLocErr(${jsString(reqId)},$code,${jsString(msg)});"
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    /** Encode a Kotlin String as a JS string literal (quotes + escaping). */
    private fun jsString(s: String): String {
        // Backslashes are escaped first so the ones added afterwards aren't doubled. Example: a"b
        // → "a\"b". Carriage returns are dropped.
        val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")
        return "\"$escaped\""
    }
}
