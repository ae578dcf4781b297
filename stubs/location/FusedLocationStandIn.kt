/*
 * Stand-in for Google Play services' fused location provider, which can't run under Robolectric:
 * its client binds the Play services app and checks that app's Google signature, so every call
 * fails there. ShadowLocationServices (a Robolectric shadow, used with @Config(shadows = ...))
 * makes LocationServices hand out this client instead. It answers from the platform's
 * LocationManager (GPS for high accuracy, the network provider otherwise), so a test feeds
 * positions with ShadowLocationManager.simulateLocation. Without a location permission its calls
 * throw SecurityException, as Play services' do.
 */
package com.dorsavo.stubs

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class FusedLocationStandIn(private val context: Context) : FusedLocationProviderClient {
    private val lm = context.getSystemService(LocationManager::class.java)!!
    private val watches = HashMap<LocationCallback, LocationListener>()

    private fun provider(priority: Int) =
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    private fun checkPermission() {
        if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
            throw SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission")
    }

    @Suppress("UNCHECKED_CAST")
    override fun getLastLocation(): Task<Location> {
        checkPermission()
        // The result is the newer of the platform's GPS and network last-known fixes by elapsed
        // realtime, not a fused estimate.
        val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos }
        return Tasks.forResult<Location?>(best) as Task<Location>
    }

    override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> {
        checkPermission()
        // A cancelled token cancels the task and the platform request.
        val tcs = if (token == null) TaskCompletionSource<Location>() else TaskCompletionSource<Location>(token)
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        lm.getCurrentLocation(provider(priority), signal, context.mainExecutor) { tcs.trySetResult(it) }
        return tcs.task
    }

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        checkPermission()
        val l = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        watches.put(callback, l)?.let { lm.removeUpdates(it) }
        // The request's minimum update distance is ignored here (0 is always passed) and a null
        // looper falls back to the main looper, whereas Play services honours that distance and
        // uses the calling thread's looper.
        lm.requestLocationUpdates(provider(request.priority), request.intervalMillis, 0f, l, looper ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        watches.remove(callback)?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    // Not called by the app.
    private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
    /**
     * These overloads throw UnsupportedOperationException in this stub, whereas Play services
     * implements each of them.
     */
    override fun getApiKey() = unused()
    override fun flushLocations() = unused()
    override fun getCurrentLocation(r: CurrentLocationRequest, t: CancellationToken?) = unused()
    override fun getLastLocation(r: LastLocationRequest) = unused()
    override fun getLocationAvailability() = unused()
    override fun removeLocationUpdates(p: PendingIntent) = unused()
    override fun removeLocationUpdates(l: com.google.android.gms.location.LocationListener) = unused()
    override fun requestLocationUpdates(r: LocationRequest, p: PendingIntent) = unused()
    override fun requestLocationUpdates(r: LocationRequest, l: com.google.android.gms.location.LocationListener, lp: Looper?) = unused()
    override fun requestLocationUpdates(r: LocationRequest, e: java.util.concurrent.Executor, c: LocationCallback) = unused()
    override fun requestLocationUpdates(r: LocationRequest, e: java.util.concurrent.Executor, l: com.google.android.gms.location.LocationListener) = unused()
    override fun setMockLocation(l: Location) = unused()
    override fun setMockMode(on: Boolean) = unused()
}

/** Makes LocationServices hand out [FusedLocationStandIn]. */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(a: Activity): FusedLocationProviderClient = FusedLocationStandIn(a)
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(c: Context): FusedLocationProviderClient = FusedLocationStandIn(c)
    }
}
