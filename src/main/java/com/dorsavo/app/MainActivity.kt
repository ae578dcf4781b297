/*
 * Runs the web app in a full-screen WebView and connects it to the handset. Hardware keys, knob
 * broadcasts, the on-screen button and PttController callbacks all become JavaScript calls posted
 * to the page, and many objects are registered as window.DorsaVoNative_* interfaces that the page
 * calls back into. onCreate wires things in a fixed order: broadcast receiver, layout,
 * permissions, WebView setup, on-screen PTT, services, then the push-token fetch. Geolocation runs
 * through an injected shim and a permission flow that records the first request in shared
 * preferences. With the screen off, PTT keys the built-in radio natively on one worker thread
 * under a wake lock.
 */
package com.dorsavo.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.dorsavo.app.databinding.ActivityMainBinding
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import kotlin.math.pow

/**
 * Hosts the DorsaVo web app in a full-screen WebView and exposes the native
 * radio, PTT and device bridges to it.
 */
class MainActivity : AppCompatActivity(), PttController.Listener {

    /**
     * The page origin is also written out as string literals in setupWebView and its clients, so
     * those literals have to change together with WEB_URL.
     */
    companion object {
        private const val TAG = "MainActivity"
        // Server endpoint that stores this device's FCM token.
        private const val SAVE_TOKEN_URL = "https://api.radioweb.example/roip/auth_api.php?action=save_fcm_token"
        private const val WEB_URL = "https://app.radioweb.example/"
        private const val PREFS_NAME = "dorsavo_perms"
        /**
         * Key of a boolean that stays false until location has been requested once. The rationale
         * check returns false both before the first request and after a permanent denial, so this
         * flag is how the geolocation prompt tells the two apart. Both ensurePermissions and
         * onGeolocationPermissionsShowPrompt set it.
         */
        private const val PREF_LOCATION_ASKED = "location_asked"

        // Replaces navigator.geolocation with calls into DorsaVoNative_Location.
        // Guarded by __dqGeoOverridden, so running it more than once is harmless.
        private const val GEO_SHIM_JS = """
(function(){
  if (!window.DorsaVoNative_Location) return;
  if (window.__dqGeoOverridden) return;
  window.__dqGeoOverridden = true;
  var bridge = window.DorsaVoNative_Location;
  var pending = {};
  var nextWatchId = 1;

  window.__dqLocOk = function(reqId, lat, lng, acc, alt, hdg, spd, ts){
    var cb = pending[reqId];
    if (!cb) return;
    try {
      cb.success({
        coords: {
          latitude: lat,
          longitude: lng,
          accuracy: acc,
          altitude: alt,
          altitudeAccuracy: null,
          heading: hdg,
          speed: spd
        },
        timestamp: ts
      });
    } catch(e){ console.warn('dqLocOk callback threw', e); }
    if (!cb.isWatch) delete pending[reqId];
  };

  window.__dqLocErr = function(reqId, code, msg){
    var cb = pending[reqId];
    if (!cb) return;
    try { if (cb.error) cb.error({ code: code, message: msg, PERMISSION_DENIED:1, POSITION_UNAVAILABLE:2, TIMEOUT:3 }); }
    catch(e){ console.warn('dqLocErr callback threw', e); }
    if (!cb.isWatch) delete pending[reqId];
  };

  navigator.geolocation.getCurrentPosition = function(success, error, options){
    var reqId = 'g' + Date.now() + '_' + Math.random().toString(36).slice(2,8);
    pending[reqId] = { success: success, error: error, isWatch: false };
    var opts = options || {};
    var timeout = (typeof opts.timeout === 'number' && opts.timeout > 0) ? opts.timeout : 30000;
    var maxAge  = (typeof opts.maximumAge === 'number') ? opts.maximumAge : 0;
    var highAcc = !!opts.enableHighAccuracy;
    try { bridge.getCurrentPosition(reqId, timeout, maxAge, highAcc); }
    catch(e){
      if (error) error({ code: 2, message: 'Native bridge failed: ' + e });
      delete pending[reqId];
    }
  };

  navigator.geolocation.watchPosition = function(success, error, options){
    var watchId = nextWatchId++;
    var reqId = 'w' + watchId;
    pending[reqId] = { success: success, error: error, isWatch: true, watchId: watchId };
    var highAcc = !!(options && options.enableHighAccuracy);
    try { bridge.watchPosition(watchId, highAcc); }
    catch(e){
      if (error) error({ code: 2, message: 'Native bridge failed: ' + e });
      delete pending[reqId];
    }
    return watchId;
  };

  navigator.geolocation.clearWatch = function(watchId){
    var reqId = 'w' + watchId;
    delete pending[reqId];
    try { bridge.clearWatch(watchId); } catch(e){}
  };

  console.log('DorsaVo geolocation native bridge installed');
})();
"""
    }

    /**
     * Inflated in onCreate. Every JS call posted to the page goes through binding.webView, so
     * nothing that uses it may run before onCreate assigns it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * The WebView's callback for the file chooser that is open now. At most one is held, and each
     * must get exactly one onReceiveValue: either from fileChooserLauncher or from a newer chooser
     * request that cancels it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    // Output URI of the camera capture offered by the file chooser.
    private var pendingCameraUri: Uri? = null

    /**
     * Creates an empty .jpg in the app's external Pictures folder, named with a per-second
     * timestamp plus the random suffix that createTempFile adds. Returns a content URI for it
     * through the packageName.fileprovider authority, which must be declared as a FileProvider for
     * getUriForFile to succeed. Throws if the folder or file can't be created; the caller catches
     * that and drops the camera option.
     */
    private fun createTempImageFile(): Uri {
        val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
            .format(java.util.Date())
        val dir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
        val f = java.io.File.createTempFile("DorsaVo_${ts}_", ".jpg", dir)
        return androidx.core.content.FileProvider.getUriForFile(
            this, "$packageName.fileprovider", f)
    }

    // Pending geolocation allow/deny from JS; resolved in the location
    // permission result callback below.
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null
    /**
     * Turns the chooser result into the URI array the page expects. Sources are tried in order:
     * multi-select clipData, then a single data URI, then the prepared camera file, because a
     * capture intent writes to EXTRA_OUTPUT and may return no data. A cancel or an empty result
     * passes null, which tells the WebView nothing was picked. Both fields are cleared afterwards
     * so the next chooser starts fresh.
     */
    private val fileChooserLauncher =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts
                .StartActivityForResult()) { result ->
            val cb = fileChooserCallback ?: return@registerForActivityResult
            val uris = mutableListOf<Uri>()
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                val data = result.data
                val clip = data?.clipData
                val single = data?.data
                // The camera URI is only the fallback. If the user picked a document instead, clip
                // or data wins and the temp file goes unused.
                val cam = pendingCameraUri
                if (clip != null) {
                    for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
                } else if (single != null) {
                    uris.add(single)
                } else if (cam != null) {
                    uris.add(cam)
                }
            }
            cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
            fileChooserCallback = null
            pendingCameraUri = null
        }

    // Result of the OS location permission request started from
    // onGeolocationPermissionsShowPrompt.
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val fine = results[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarse = results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            val granted = fine || coarse
            Log.i(TAG, "Location permission result granted=$granted")
            // The pending pair is read and cleared before use, so a late or repeated result can't
            // settle the same callback twice.
            val cb = pendingGeoCallback
            val origin = pendingGeoOrigin
            pendingGeoCallback = null
            pendingGeoOrigin = null
            if (cb != null && origin != null) {
                // With retain=false the WebView doesn't remember the answer. The next geolocation
                // request prompts again and goes through the permission checks once more.
                cb.invoke(origin, granted, /* retain = */ false)
                if (!granted) {
                    // No rationale after a denial means the OS will not ask
                    // again, so route the user to app Settings.
                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (!showRationale) {
                        showLocationSettingsDialog()
                    }
                }
            }
        }
    /**
     * Launcher used by ensurePermissions. Its results are only logged, so features check their
     * permission again when used, as onPermissionRequest does for RECORD_AUDIO.
     */
    private val requestPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            grants.forEach { (perm, ok) -> Log.i(TAG, "Permission $perm = $ok") }
        }

    // Last channel-knob position reported by the RFinder broadcast; -1 until the first one.
    private var knobPos = -1
    // The knob and volume receiver registered in onCreate, unregistered in onDestroy.
    private var volReceiver: android.content.BroadcastReceiver? = null

    private fun showLocationSettingsDialog() {
        // Location was denied with "don't ask again" so the OS will never
        // show the system prompt again. Route the user to app Settings so
        // they can flip the toggle themselves.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Location access needed")
                .setMessage("DorsaVo uses your location to find nearby " +
                    "repeaters and send APRS beacons. Location was " +
                    "previously denied — please enable it for DorsaVo in " +
                    "app Settings.")
                .setPositiveButton("Open Settings") { _, _ ->
                    val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package URI opens the settings detail page of this app rather than
                        // the general settings list.
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(i)
                }
                .setNegativeButton("Not now", null)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Knob and volume broadcasts sent by some radio firmwares. Every one is
        // logged to the input ring; on RFinder models the channel knob steps the
        // media volume.
        try {
            // The whole receiver setup is best effort: any throw is swallowed and onCreate carries
            // on. Broadcasts for every action in this filter go into the input log, whether or not
            // anything else reacts to them.
            val volFilter = android.content.IntentFilter().apply {
                addAction("android.media.VOLUME_CHANGED_ACTION")
                addAction("dmr.knob.TIMER")
                addAction("com.android.knobkey.channel")
                addAction("com.android.knobkey.volume")
                addAction("android.intent.action.VOLUME_KEY")
                addAction("com.anysecu.volume")
                addAction("com.rfinder.volume")
                addAction("android.intent.action.KNOB")
                addAction("com.android.knob")
            }
            val rfReceiver = object : android.content.BroadcastReceiver() {
                @Suppress("DEPRECATION")
                override fun onReceive(c: android.content.Context?, i: Intent?) {
                    // Flattens all extras into key=value pairs joined by commas. An intent with no
                    // extras gives an empty string.
                    val extras = i?.let { intent ->
                        intent.extras?.let { b -> b.keySet().joinToString(",") { "$it=${b.get(it)}" } }
                    } ?: ""
                    // Each line is cut to 200 characters, so a broadcast with large extras can't
                    // bloat the 120-entry ring.
                    DeviceHardwareBridge.logInput("bc ${i?.action} $extras".take(200))
                    // Only the channel action changes volume, and only on models whose name
                    // contains the checked string, compared ignoring case.
                    if (i != null && i.action == "com.android.knobkey.channel" &&
                        Build.MODEL.contains("RFinder", true)) {
                        try {
                            // knobPos is overwritten on every channel broadcast, including with -1
                            // when the extra is missing. That resets the baseline, so the next
                            // valid position only re-seeds it without changing volume.
                            val ch = i.getIntExtra("channel", -1)
                            val prev = knobPos
                            knobPos = ch
                            if (ch >= 1 && prev >= 1 && ch != prev) {
                                // circular step: the knob position wraps at 16
                                var d = ch - prev
                                // Folds the raw difference into -8..8 as if positions wrap at 16.
                                // For example, prev 15 to ch 2 gives d=-13, which becomes +3; prev
                                // 2 to 15 gives 13, which becomes -3.
                                if (d > 8) d -= 16 else if (d < -8) d += 16
                                val am = getSystemService(Context.AUDIO_SERVICE)
                                    as android.media.AudioManager
                                // At most four volume steps per broadcast, so d=3 gives three
                                // steps and d=-7 gives four. A negative d raises STREAM_MUSIC and
                                // a positive d lowers it, each step showing the system volume
                                // panel.
                                repeat(kotlin.math.abs(d).coerceAtMost(4)) {
                                    am.adjustStreamVolume(
                                        android.media.AudioManager.STREAM_MUSIC,
                                        if (d < 0) android.media.AudioManager.ADJUST_RAISE
                                        else android.media.AudioManager.ADJUST_LOWER,
                                        android.media.AudioManager.FLAG_SHOW_UI)
                                }
                            }
                        } catch (_: Throwable) {}
                    }
                }
            }
            // From API 33 a receiver registered at runtime must declare whether it is exported.
            // These broadcasts come from outside the app, so the exported flag is used there;
            // older versions use the plain call.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                registerReceiver(
                    rfReceiver, volFilter,
                    android.content.Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(rfReceiver, volFilter)
            }
            volReceiver = rfReceiver
        } catch (_: Throwable) { }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keep screen awake while the app is foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must come after setContentView, because it reads window.decorView and installs an insets
        // listener on it.
        hideNavBarOnRadio()
        // Volume keys that dispatchKeyEvent passes on adjust STREAM_MUSIC while this activity is
        // in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // Requests the runtime permissions up front. The WebView's own prompts check them again
        // when the page asks.
        ensurePermissions()
        // Registers every page interface and then loads the page. offerRadioHelper below runs only
        // after it.
        setupWebView()
        setupOnScreenPtt()
        binding.btnProfile.setOnClickListener {
            startActivity(Intent(this, PttSetupActivity::class.java))
        }
        RadioService.start(this)
        Updater.check(this)
        offerRadioHelper()

        // Best-effort FCM token registration — fails silently if JWT not yet available.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Only the first 20 characters and the length of the token reach the log.
                val tok = task.result
                Log.i(TAG, "FCM getToken result: ${tok?.take(20)}... (len=${tok?.length ?: 0})")
                if (!tok.isNullOrEmpty()) {
                    // Cache the token so the onPageFinished trigger can
                    // re-POST it to the server once the user is signed in.
                    getSharedPreferences("dorsavo_fcm", MODE_PRIVATE)
                        .edit().putString("fcm_token", tok).apply()
                    // Called both here and from onPageFinished, because either the token or the
                    // page's stored sign-in may come first. Whichever arrives second does the
                    // upload.
                    uploadFcmTokenIfReady()
                }
            } else {
                Log.w(TAG, "FCM getToken FAILED", task.exception)
            }
        }

        // Notification extras on the launch intent are only stored here. They are applied from
        // onPageFinished, once the page is loaded.
        captureDeeplink(intent)
    }

    /**
     * The activity is already running here, so the notification is stored and applied at once. If
     * the page has no handler function yet, the guarded JS call does nothing, and the cleared
     * deeplink is not tried again.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        captureDeeplink(intent)
        applyPendingDeeplink()
    }

    /**
     * Set by captureDeeplink and consumed by applyPendingDeeplink. A newer intent overwrites one
     * not yet applied.
     */
    private var pendingDeeplinkType: String? = null
    private var pendingDeeplinkThreadId: String? = null
    private fun captureDeeplink(intent: android.content.Intent?) {
        // Intents without notification_type leave an earlier pending deeplink as it was.
        val t = intent?.getStringExtra("notification_type") ?: return
        pendingDeeplinkType = t
        pendingDeeplinkThreadId = intent.getStringExtra("thread_id")
        Log.i(TAG, "Captured deeplink type=$t thread_id=$pendingDeeplinkThreadId")
    }

    private fun applyPendingDeeplink() {
        val t = pendingDeeplinkType ?: return
        val tid = pendingDeeplinkThreadId
        pendingDeeplinkType = null
        pendingDeeplinkThreadId = null
        // Builds a JS literal for the thread id. A numeric id goes in bare ("42" gives 42), any
        // other text is JSON-quoted ("abc" gives "abc"), and a missing id gives null.
        val tidArg = when {
            tid == null -> "null"
            else -> tid.toLongOrNull()?.toString() ?: JSONObject.quote(tid)
        }
        // Type "message" opens a thread. Any other type goes, quoted, to the general notification
        // handler. Both calls check that the function exists first.
        val js = if (t == "message") {
            "if (window.DorsaVo_openThread) window.DorsaVo_openThread($tidArg);"
        } else {
            "if (window.DorsaVo_handleNotification) window.DorsaVo_handleNotification(${JSONObject.quote(t)});"
        }
        // evaluateJavascript has to run on the WebView's UI thread, so the call is posted to it.
        binding.webView.post { binding.webView.evaluateJavascript(js, null) }
    }

    /**
     * The listener is added on start and removed only in onDestroy. PTT edges therefore keep
     * arriving while the activity is stopped, such as with the screen off, which nativePttHandled
     * relies on.
     */
    override fun onStart() { super.onStart(); PttController.addListener(this) }
    override fun onStop() { super.onStop() }
    /**
     * isChangingConfigurations is true when the activity is being recreated, for example on
     * rotation. The built-in radio's bridges are released only on a real finish.
     */
    override fun onDestroy() {
        // On a real finish, release the built-in radio's audio and channel bridges.
        if (!isChangingConfigurations) {
            try {
                Armor26AudioBridge.instance?.shutdownForReplace()
            } catch (_: Exception) {}
            try {
                val channel = Armor26ChannelBridge.instance
                if (channel != null && channel.isOpen()) {
                    channel.close()
                }
            } catch (_: Exception) {}
        }
        // The listener is removed before the WebView is destroyed, so no new PTT edge is posted
        // into a destroyed view.
        PttController.removeListener(this)
        volReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        super.onDestroy()
        binding.webView.destroy()
    }

    /**
     * Offers to install the DorsaVo Radio Helper on DMR-009 devices that
     * don't have it yet; asked once per app version.
     */
    private fun offerRadioHelper() {
        try {
            // Each check returns early: not that device, helper already installed, or already
            // asked for this build.
            if (!Armor26ChannelBridge.isDmr009()) return
            if (RfHelper.installed(this)) return
            val prefs = getSharedPreferences("helper", MODE_PRIVATE)
            val ver = BuildConfig.VERSION_CODE
            if (prefs.getInt("askedVer", 0) == ver) return
            // Recorded before the dialog appears, so pressing Later or dismissing counts as asked.
            // The value matches the build number in WebBridge.appVersion; asking again needs it
            // raised.
            prefs.edit().putInt("askedVer", ver).apply()
            android.app.AlertDialog.Builder(this)
                .setTitle("Install the DorsaVo Radio Helper")
                .setMessage("The built-in radio on this phone works through the " +
                        "DorsaVo Radio Helper. It comes with DorsaVo: tap Install, " +
                        "then confirm.")
                .setPositiveButton("Install") { _, _ ->
                    Armor26ChannelBridge.instance?.helperInstallAsync()
                }
                .setNegativeButton("Later", null)
                .show()
        } catch (_: Throwable) {}
    }

    /**
     * True while this class keyed the radio itself. It is written from the UI thread and from
     * pttExec, so it is volatile. A release is handled natively only while it is set.
     */
    @Volatile private var nativePtt = false
    /**
     * Partial wake lock held during a native transmission. It is released on unkey or when keying
     * fails.
     */
    private var txWake: PowerManager.WakeLock? = null
    // Single thread, so an unkey never runs ahead of the key before it.
    private val pttExec = java.util.concurrent.Executors.newSingleThreadExecutor()

    /**
     * With the screen off, keys and unkeys the built-in radio natively instead of
     * through the page. Returns true when the PTT edge was handled here.
     */
    private fun nativePttHandled(pressed: Boolean): Boolean {
        // Without the built-in radio bridge, every edge goes to the page.
        val radio = Armor26ChannelBridge.instance ?: return false
        if (pressed) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // With the screen on, the page handles PTT as usual.
            if (pm.isInteractive) return false
            // A press while already keyed natively falls through to the page rather than keying
            // twice.
            if (nativePtt) return false
            // The channel must be open and facePttOk set; otherwise the page handles the press.
            if (!radio.isOpen() || !radio.facePttOk) return false
            // Never transmit over a station that is currently being received.
            if (radio.receiving) {
                // nativePtt stays false, so the matching release is not consumed here either and
                // goes to the page.
                nativePtt = false
                return true
            }
            nativePtt = true
            // The timeout caps the lock at 10 minutes even if no release ever comes.
            try { // keep the CPU awake while keyed, at most 10 minutes
                val wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "DorsaVo:radioTx")
                wl.acquire(10 * 60 * 1000L)
                txWake = wl
            } catch (_: Throwable) {}
            // keyTx runs on pttExec, off the UI thread. If it fails or throws, the flag and wake
            // lock are rolled back, so the next release goes to the page.
            pttExec.execute {
                val keyed = try { radio.keyTx() } catch (_: Throwable) { false }
                if (!keyed) {
                    nativePtt = false
                    try { txWake?.release() } catch (_: Throwable) {}
                    txWake = null
                }
                // The page learns the outcome, true or false, through dqRfFace.nativePtt if that
                // function exists.
                binding.webView.post {
                    binding.webView.evaluateJavascript(
                        "try{window.dqRfFace&&window.dqRfFace.nativePtt&&window.dqRfFace.nativePtt($keyed)}catch(e){}", null)
                }
            }
            return true
        } else {
            if (!nativePtt) return false   // nothing keyed natively
            // Cleared on the calling thread before the unkey is queued. A quick re-press then
            // queues its key behind this unkey on the single thread.
            nativePtt = false
            pttExec.execute {
                try { radio.unkeyTx() } catch (_: Throwable) {}
                try { txWake?.release() } catch (_: Throwable) {}
                txWake = null
                binding.webView.post {
                    binding.webView.evaluateJavascript(
                        "try{window.dqRfFace&&window.dqRfFace.nativePtt&&window.dqRfFace.nativePtt(false)}catch(e){}", null)
                }
            }
            return true
        }
    }

    /** PTT press or release from any source. */
    override fun onPttStateChanged(pressed: Boolean, source: PttController.PttSource) {
        // The on-screen button mirrors every edge, including those keyed natively.
        runOnUiThread {
            // Reflect press state on the on-screen button for feedback.
            binding.pttButton.isPressed = pressed
            binding.pttButton.text = if (pressed) "TX" else "PTT"
        }
        // An edge handled natively ends here; otherwise it is posted to the page.
        if (nativePttHandled(pressed)) return
        // Hand the PTT edge to the web app's JS.
        val js = "if (window.DorsaVo_setPtt) window.DorsaVo_setPtt($pressed);"
        binding.webView.post { binding.webView.evaluateJavascript(js, null) }
    }

    /**
     * Intercepts PTT keys at the top of the key chain and forwards them into
     * the page via DorsaVo_pttKeyEvent. Other keys go through the stock chain,
     * except volume keys on a known PoC device while volumeKeysToApp is on,
     * which drive the PWA instead.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event, down and up, is logged before any handling, including those consumed
        // below.
        DeviceHardwareBridge.logInput(
            "key ${event.keyCode} ${if (event.action == KeyEvent.ACTION_DOWN) "down" else "up"} " +
            "scan=${event.scanCode} rep=${event.repeatCount}")
        // CJ1 side keys 140/142 step the media volume; the event is consumed.
        if (Cj1ChannelBridge.isCj1() && (event.keyCode == 140 || event.keyCode == 142)) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Key 140 raises and 142 lowers. Only the down event acts; the up event is
                // swallowed as well.
                val up = event.keyCode == 140
                try {
                    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI)
                } catch (_: Throwable) {}
            }
            return true
        }
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Key-repeat on a held PTT: swallow without acting.
                if (event.repeatCount > 0 && PttController.isPttKey(event.keyCode)) {
                    return true
                }
                // When PttController.handleKeyEvent returns true, the raw key is also forwarded to
                // the page and not passed on to the system.
                if (PttController.handleKeyEvent(event.keyCode, true)) {
                    forwardKeyEventToPwa(event.keyCode, true)
                    return true
                }
                // Volume keys are redirected only when the vendor is not generic and the page has
                // turned volumeKeysToApp on. Each down event sends one step, so auto-repeats of a
                // held volume key send several.
                if (DeviceHardwareBridge.isKnownPocDevice() && DeviceHardwareBridge.volumeKeysToApp) {
                    // Forward to PWA, swallow the key.
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_VOLUME_UP -> {
                            forwardVolumeToPwa(+1)
                            return true
                        }
                        KeyEvent.KEYCODE_VOLUME_DOWN -> {
                            forwardVolumeToPwa(-1)
                            return true
                        }
                    }
                }
            }
            KeyEvent.ACTION_UP -> {
                if (PttController.handleKeyEvent(event.keyCode, false)) {
                    forwardKeyEventToPwa(event.keyCode, false)
                    return true
                }
                // The matching up events are swallowed too, so the system sees neither half of the
                // press.
                if (DeviceHardwareBridge.isKnownPocDevice()
                    && DeviceHardwareBridge.volumeKeysToApp) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> return true
                    }
                }
            }
        }
        // All other keys take the normal path, including volume keys on generic devices.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Forward a raw PTT key event into the page through
     * window.DorsaVo_pttKeyEvent(keyCode, isDown).
     */
    private fun forwardKeyEventToPwa(keyCode: Int, isDown: Boolean) {
        val js = "if (window.DorsaVo_pttKeyEvent) window.DorsaVo_pttKeyEvent($keyCode, $isDown);"
        binding.webView.post { binding.webView.evaluateJavascript(js, null) }
    }

    /** Forward a volume-button step (+1 / -1) to the PWA JS. */
    private fun forwardVolumeToPwa(delta: Int) {
        val js = "if (window.DorsaVo_setVolumeDelta) window.DorsaVo_setVolumeDelta($delta);"
        binding.webView.post { binding.webView.evaluateJavascript(js, null) }
    }

    /**
     * Pushes the detected vendor and the device model to the PWA.
     * Called from onPageFinished.
     */
    private fun pushDeviceInfoToPwa(view: WebView) {
        // detectVendor returns only fixed lowercase words, so the vendor is inserted as is. In the
        // model name, only single quotes are escaped.
        val vendor = DeviceHardwareBridge.detectVendor()
        // Escape single quotes for the JS string literal.
        val model = android.os.Build.MODEL.replace("'", "\\'")
        val js = "if (window.DorsaVo_setDeviceInfo) " +
                 "window.DorsaVo_setDeviceInfo('$vendor', '$model');"
        view.post { view.evaluateJavascript(js, null) }
    }

    /**
     * Configures the WebView (no file/content access, no mixed content),
     * installs the geolocation shim and registers the native JS bridges.
     */
    @Suppress("SetJavaScriptEnabled")
    private fun setupWebView() {
        val wv = binding.webView
        with(wv.settings) {
            // JavaScript, page storage and autoplay are enabled. File and content URLs are
            // blocked, and so are plain-HTTP subresources on the HTTPS page.
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // UA tag so the PWA can detect the native app.
            userAgentString = "$userAgentString DorsaVo/Android/${BuildConfig.VERSION_NAME}"
        }

        // Interfaces added here are visible to the page that loadUrl loads at the end, which is
        // why every registration comes before it. The shim returns at once when
        // window.DorsaVoNative_Location is absent.
        wv.addJavascriptInterface(LocationBridge(this, wv), "DorsaVoNative_Location")
        try {
            // The try lets setup continue if building or registering this bridge throws.
            wv.addJavascriptInterface(VocoderBridge(), "DorsaVoNative_Vocoder")
            Log.i(TAG, "VocoderBridge registered as window.DorsaVoNative_Vocoder")
        } catch (t: Throwable) {
            Log.w(TAG, "VocoderBridge registration failed \u2014 PWA stays on server-side vocoder: ${t.message}")
        }
        // Install the geolocation shim before any page script runs, where supported;
        // otherwise it is injected from onPageStarted.
        val shimAllowedOrigins = setOf("https://app.radioweb.example")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // The shim routes getCurrentPosition through a request id made of 'g', the time
                // and a random suffix, with a default timeout of 30000 ms and maximumAge 0.
                // watchPosition uses 'w' plus a counter. Native code answers through
                // window.__dqLocOk or __dqLocErr. One-shot entries are removed after their first
                // answer; watch entries stay until clearWatch.
                WebViewCompat.addDocumentStartJavaScript(wv, GEO_SHIM_JS, shimAllowedOrigins)
                Log.i(TAG, "Geolocation shim installed via document_start")
            } catch (e: Exception) {
                Log.w(TAG, "addDocumentStartJavaScript failed", e)
            }
        } else {
            Log.i(TAG, "DOCUMENT_START_SCRIPT not supported, will inject in onPageStarted")
        }

        // Each object becomes window.<name> in the page. Page code looks these names up, so
        // renaming one breaks the page feature that uses it.
        wv.addJavascriptInterface(WebBridge(), "DorsaVoNative")
        wv.addJavascriptInterface(DeviceHardwareBridge(), "DorsaVoNative_Hardware")
        // Radio channel and audio bridges.
        val rfChannel = RfChannelBridge(this, binding.webView)
        val anysecuChannel = AnysecuChannelBridge(this, binding.webView)
        val comJotChannel = ComJotChannelBridge(this, binding.webView)
        val cj1Channel = Cj1ChannelBridge(this, binding.webView)
        wv.addJavascriptInterface(rfChannel, "DorsaVoNative_RF")
        wv.addJavascriptInterface(anysecuChannel, "DorsaVoNative_Anysecu")
        wv.addJavascriptInterface(comJotChannel, "DorsaVoNative_ComJot")
        wv.addJavascriptInterface(cj1Channel, "DorsaVoNative_Cj1")
        wv.addJavascriptInterface(Cj1AudioBridge(this, wv), "DorsaVoNative_Cj1Audio")
        wv.addJavascriptInterface(Kv4pChannelBridge(this, wv), "DorsaVoNative_Kv4p")
        wv.addJavascriptInterface(Kv4pAudioBridge(this, wv), "DorsaVoNative_Kv4pAudio")
        wv.addJavascriptInterface(RfAudioBridge(this, wv), "DorsaVoNative_RFAudio")
        wv.addJavascriptInterface(Armor26ChannelBridge(this, wv), "DorsaVoNative_Armor26")
        wv.addJavascriptInterface(Armor26AudioBridge(this, wv), "DorsaVoNative_Armor26Audio")
        // Mode engines.
        wv.addJavascriptInterface(AprsEngine(this, wv), "DorsaVoNative_Aprs")
        wv.addJavascriptInterface(WinlinkEngine(this, wv), "DorsaVoNative_Winlink")
        wv.addJavascriptInterface(PacketEngine(wv), "DorsaVoNative_Packet")
        wv.addJavascriptInterface(NbemsEngine(wv), "DorsaVoNative_Nbems")
        wv.addJavascriptInterface(PocsagEngine(this, wv), "DorsaVoNative_Pocsag")
        wv.addJavascriptInterface(SstvEngine(this, wv), "DorsaVoNative_Sstv")
        wv.addJavascriptInterface(Ft8Engine(this, wv), "DorsaVoNative_Ft8")
        wv.addJavascriptInterface(FirmwareBackup(this, wv), "DorsaVoNative_FwBackup")
        // Digital-mode bridges (DMR, D-STAR, YSF, M17, P25, NXDN, ASL).
        wv.addJavascriptInterface(DmrDirect(binding.webView), "DorsaVoNative_Dmr")
        wv.addJavascriptInterface(DmrPool(binding.webView), "DorsaVoNative_DmrPool")
        wv.addJavascriptInterface(DstarPool(binding.webView), "DorsaVoNative_DstarPool")
        wv.addJavascriptInterface(YsfPool(binding.webView), "DorsaVoNative_YsfPool")
        wv.addJavascriptInterface(M17Pool(binding.webView), "DorsaVoNative_M17Pool")
        wv.addJavascriptInterface(P25Pool(binding.webView), "DorsaVoNative_P25Pool")
        wv.addJavascriptInterface(NxdnPool(binding.webView), "DorsaVoNative_NxdnPool")
        wv.addJavascriptInterface(DStarDirect(binding.webView), "DorsaVoNative_Dstar")
        wv.addJavascriptInterface(YsfDirect(binding.webView), "DorsaVoNative_Ysf")
        wv.addJavascriptInterface(AslDirect(binding.webView), "DorsaVoNative_Asl")
        wv.addJavascriptInterface(M17Direct(binding.webView), "DorsaVoNative_M17")
        wv.addJavascriptInterface(P25Direct(binding.webView), "DorsaVoNative_P25")
        wv.addJavascriptInterface(NxdnDirect(binding.webView), "DorsaVoNative_Nxdn")

        wv.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(req: PermissionRequest) {
                runOnUiThread {
                    // Frames of other origins are denied. Deny mic capture until the app holds
                    // RECORD_AUDIO; otherwise grant what the page asked for.
                    if (req.origin.toString().trimEnd('/') != "https://app.radioweb.example") {
                        req.deny()
                        return@runOnUiThread
                    }
                    val needsAudio = req.resources.any {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }
                    if (needsAudio) {
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity, Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED) {
                            // The denied request is not retried. The page has to ask again once
                            // the user allows the microphone.
                            ensurePermissions()
                            req.deny()
                            return@runOnUiThread
                        }
                    }
                    // All requested resources are granted together.
                    req.grant(req.resources)
                }
            }

            // Page console output goes to logcat under the tag WebView. Returning true marks the
            // message as handled.
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                Log.d("WebView", "${msg.messageLevel()}: ${msg.message()} " +
                        "@${msg.sourceId()}:${msg.lineNumber()}")
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Only grant to the origin we actually trust.
                val ourOrigin = origin.trimEnd('/') == "https://app.radioweb.example"
                if (!ourOrigin) {
                    // Other origins are denied without touching OS permissions or the asked flag.
                    callback.invoke(origin, false, false)
                    return
                }
                val fineGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val coarseGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                // Either permission is enough, the same rule the launcher result applies.
                if (fineGranted || coarseGranted) {
                    callback.invoke(origin, true, false)
                    return
                }

                // Three states for "no permission yet":
                //   (a) never asked before     -> first launch
                //   (b) asked, denied once     -> user hasn't said no-more
                //   (c) asked, denied forever  -> user picked "don't ask again"
                // Android's shouldShowRequestPermissionRationale returns:
                //   (a) false (first ask, nothing to show yet)
                //   (b) true  (user denied but not forever)
                //   (c) false (user chose "don't ask again")
                // To tell (a) from (c) we track whether location was ever
                // requested in a SharedPreference.
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val askedBefore = prefs.getBoolean(PREF_LOCATION_ASKED, false)
                val rationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)

                // Trace: on a fresh install askedBefore is false, so the OS prompt shows. After
                // one denial rationale is true, so it shows again. After a permanent denial both
                // are false, so the settings dialog shows instead.
                val firstAsk = !askedBefore
                val canAskAgain = firstAsk || rationale
                if (canAskAgain) {
                    Log.i(TAG, "Geolocation: requesting OS permission " +
                        "(firstAsk=$firstAsk, rationale=$rationale)")
                    // The flag is usually already set by ensurePermissions in onCreate; this
                    // covers the case where that request was skipped.
                    prefs.edit().putBoolean(PREF_LOCATION_ASKED, true).apply()
                    // Stash the JS callback so the result launcher can
                    // resolve it after the user taps allow/deny.
                    pendingGeoCallback = callback
                    // A second prompt before the result arrives overwrites this pair, so only the
                    // latest callback is answered.
                    pendingGeoOrigin = origin
                    locationPermissionLauncher.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                } else {
                    // Previously asked AND "don't ask again" is set.
                    // Resolve the JS callback with denied AND bring up a
                    // dialog that takes the user to app Settings.
                    Log.i(TAG, "Geolocation: permanently denied, routing to Settings")
                    callback.invoke(origin, false, false)
                    showLocationSettingsDialog()
                }
            }

            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                // Settles an earlier chooser that is still open as cancelled before the new
                // callback replaces it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                // acceptTypes come as e.g. ["image/*"]; "any" when none are given.
                val acc = fileChooserParams.acceptTypes.filter { it.isNotBlank() }
                    .joinToString(",").ifEmpty { "any" }
                val mime = when {
                    acc.contains("video") -> "video/*"
                    acc.contains("audio") -> "audio/*"
                    acc.contains("image") -> "image/*"
                    else -> "*/*"
                }
                // Offer the camera whenever images are acceptable.
                val offerCamera = acc.contains("image") || acc == "any"
                val cameraIntent = if (offerCamera) {
                    try {
                        // The temp file is created whenever the camera is offered, even if the
                        // user then picks a document.
                        pendingCameraUri = createTempImageFile()
                        android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(android.provider.MediaStore.EXTRA_OUTPUT, pendingCameraUri)
                            addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Camera intent setup failed", e)
                        pendingCameraUri = null
                        null
                    }
                } else null
                // Capture-enabled inputs go straight to the camera; everything
                // else gets the document picker with the camera offered on top.
                val launchIntent = if (fileChooserParams.isCaptureEnabled && cameraIntent != null) {
                    cameraIntent
                } else {
                    val pick = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                        addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        type = mime
                        if (fileChooserParams.mode ==
                            WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                            // Multi-select results come back as clipData, which
                            // fileChooserLauncher reads first.
                            putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                    }
                    val chooser = android.content.Intent.createChooser(pick, "Select")
                    if (cameraIntent != null) {
                        // Adds the camera as an extra entry in the chooser list.
                        chooser.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS,
                            arrayOf(cameraIntent))
                    }
                    chooser
                }
                // On a launch failure the pending state is cleared and false is returned, telling
                // the WebView no chooser is showing.
                return try {
                    fileChooserLauncher.launch(launchIntent)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "fileChooser launch failed", e)
                    fileChooserCallback = null
                    pendingCameraUri = null
                    false
                }
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Navigation within the app origin stays in the WebView. Any other URL is handed
                // to an outside app through ACTION_VIEW.
                if (url.startsWith("https://app.radioweb.example/")) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: android.content.ActivityNotFoundException) { }
                return true
            }
            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                // Without document-start script support, inject the shim as
                // early as possible so it runs before the page's own JS.
                super.onPageStarted(view, url, favicon)
                // Pages outside the app origin never get the shim.
                if (!url.startsWith("https://app.radioweb.example/")) return
                if (!androidx.webkit.WebViewFeature.isFeatureSupported(
                        androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    view.evaluateJavascript(GEO_SHIM_JS, null)
                }
            }
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Re-run after any page JS that might have replaced
                // navigator.geolocation. Cheap no-op if the shim is
                // already installed (guarded by __dqGeoOverridden).
                if (url.startsWith("https://app.radioweb.example/")) {
                    // Order on each app page load: the shim again, then the token upload (which
                    // reads localStorage), then any stored deeplink, then device info.
                    view.evaluateJavascript(GEO_SHIM_JS, null)
                    uploadFcmTokenIfReady()
                    applyPendingDeeplink()
                    pushDeviceInfoToPwa(view)
                }
            }
        }

        // Loading starts only after every interface and both clients are in place.
        wv.loadUrl(WEB_URL)
    }

    /**
     * Posts the cached FCM token to the server once the page holds a
     * signed-in JWT (localStorage 'dq_jwt'); skipped otherwise.
     */
    private fun uploadFcmTokenIfReady() {
        // Returns an empty string when there is no JWT or when reading storage throws.
        val js = "(function(){ try { return localStorage.getItem('dq_jwt') || ''; } catch(e) { return ''; } })();"
        binding.webView.evaluateJavascript(js) { rawJwt ->
            // The result arrives JSON-encoded, i.e. wrapped in quotes.
            val cleaned = rawJwt.trim().trim('"')
            if (cleaned.isBlank() || cleaned == "null") return@evaluateJavascript
            val prefs = getSharedPreferences("dorsavo_fcm", MODE_PRIVATE)
            // With no cached token there is nothing to send. The token callback in onCreate calls
            // this method again later.
            val fcmToken = prefs.getString("fcm_token", null) ?: return@evaluateJavascript
            // The JWT is cached in the same preferences file as the token.
            prefs.edit().putString("auth_jwt", cleaned).apply()
            // The request runs on a new plain thread, because this callback arrives on the UI
            // thread. Each app page load with a signed-in page posts again.
            Thread {
                try {
                    val conn = URL(SAVE_TOKEN_URL).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Authorization", "Bearer $cleaned")
                    conn.doOutput = true
                    // Five-second connect and read limits bound how long the thread can wait.
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    val body = JSONObject().put("fcm_token", fcmToken)
                        .put("package", packageName).toString()
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode sends the request and waits for the status. Only the
                    // status is logged.
                    Log.i(TAG, "save_fcm_token HTTP=${conn.responseCode}")
                } catch (e: Exception) {
                    Log.w(TAG, "FCM token upload failed", e)
                }
            }.start()
        }
    }

    /**
     * Hides the navigation bar on CJ1 radios and keeps it hidden whenever it
     * reappears. No-op on other devices.
     */
    private var navGuard = false
    private fun hideNavBarOnRadio() {
        if (!Cj1ChannelBridge.isCj1()) return
        try {
            val ic = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
            ic.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat
                .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ic.hide(androidx.core.view.WindowInsetsCompat.Type.navigationBars())
            // The insets listener is installed only once. navGuard stops the repeated calls from
            // onResume and focus changes from installing it again.
            if (!navGuard) {
                navGuard = true
                // When the bar comes back, hide it again on the next frame.
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, ins ->
                    if (ins.isVisible(androidx.core.view.WindowInsetsCompat.Type.navigationBars())) {
                        // Posted rather than called inline, so the bar is hidden after the current
                        // insets dispatch finishes.
                        v.post { hideNavBarOnRadio() }
                    }
                    // Default inset handling still runs, so views keep their normal insets.
                    androidx.core.view.ViewCompat.onApplyWindowInsets(v, ins)
                }
            }
        } catch (_: Throwable) {}
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Called again whenever focus returns, since the bar may reappear while another window has
        // focus.
        if (hasFocus) hideNavBarOnRadio()
    }
    override fun onResume() {
        super.onResume()
        hideNavBarOnRadio()
        // The update check runs on every resume as well as once from onCreate.
        Updater.check(this)
    }

    /**
     * Drive PTT from the on-screen button through PttController.onScreenPtt.
     */
    private fun setupOnScreenPtt() {
        binding.pttButton.apply {
            // Returning false keeps the button's own touch handling, which the pressed state
            // relies on. ACTION_CANCEL counts as a release, so a cancelled gesture also unkeys.
            setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> PttController.onScreenPtt(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        PttController.onScreenPtt(false)
                }
                false
            }
        }
    }

    private fun ensurePermissions() {
        val needed = mutableListOf<String>()
        // Collects only permissions that are not yet held.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.RECORD_AUDIO)
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.CAMERA)
        // Location, used by the WebView's geolocation.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Notifications on 13+
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        if (Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.BLUETOOTH_CONNECT)
        if (needed.isNotEmpty()) {
            // Mark location as "asked" so onGeolocationPermissionsShowPrompt
            // can later distinguish first-ask from permanent-deny.
            if (needed.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                    .putBoolean(PREF_LOCATION_ASKED, true).apply()
            }
            // One combined system request. Nothing is launched when every permission is already
            // held.
            requestPermissions.launch(needed.toTypedArray())
        }
    }

    /**
     * WebView ⇄ JS bridge. Page code can call window.DorsaVoNative.xxx().
     */
    inner class WebBridge {

        /**
         * Interface methods are called on a WebView background thread, hence runOnUiThread. Passes
         * true, unlike the calls from onCreate and onResume.
         */
        @android.webkit.JavascriptInterface
        fun checkForUpdate() {
            runOnUiThread { Updater.check(this@MainActivity, true) }
        }

        /** Receive output gain in dB, clamped to -24..+12 and applied as a linear factor. */
        @android.webkit.JavascriptInterface
        fun setRxOutputGainDb(db: Double) {
            // The clamp keeps the input to -24..12 dB before converting. Examples: 6 dB gives
            // 10^(6/20) ≈ 2.0, 0 dB gives 1.0, and -30 is clamped to -24, giving ≈ 0.063.
            val g = 10.0.pow(db.coerceIn(-24.0, 12.0) / 20.0)
            RxLeveler.outGain = g
            // OutputMatcher is started after every gain change.
            OutputMatcher.start()
        }

        @android.webkit.JavascriptInterface
        fun setNetRx(on: Boolean) {
            // Turning net RX off only passes the flag; OutputMatcher is not stopped here.
            OutputMatcher.netRx = on
            if (on) {
                OutputMatcher.start()
            }
        }

        @android.webkit.JavascriptInterface
        fun rxAutoStatus(): String = OutputMatcher.status()

        /**
         * The same version string appears in the user-agent suffix, and the build number in
         * offerRadioHelper's ver.
         */
        @android.webkit.JavascriptInterface
        fun appVersion(): String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        @android.webkit.JavascriptInterface
        fun onConnected() {
            // PWA signals it's in a connected state. Nothing to do on the
            // native side.
        }

        @android.webkit.JavascriptInterface
        fun onDisconnected() {
            // PWA signals disconnect. Nothing to do on the native side.
        }

        @android.webkit.JavascriptInterface
        fun openPttSetup() {
            runOnUiThread {
                startActivity(Intent(this@MainActivity, PttSetupActivity::class.java))
            }
        }

        /** Single-burst haptic. */
        @android.webkit.JavascriptInterface
        fun haptic() {
            runOnUiThread {
                // One 40 ms pulse at amplitude 80 on the 1..255 scale.
                val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                v.vibrate(VibrationEffect.createOneShot(40L, 80))
            }
        }

    }

    /**
     * Low-level device hardware introspection — vendor detection +
     * raw input-event log for "what does my PTT button actually send."
     */
    class DeviceHardwareBridge {
        companion object {
            private const val TAG = "DeviceHardwareBridge"
            /**
             * Vendor marker paths. detectVendor checks only whether each one exists.
             */
            private const val ANYSECU_SYSFS = "/sys/bus/platform/drivers/dmr_gpio/auctusctl"
            private const val ARMOR26_SYSFS = "/sys/bus/platform/drivers/mcu/mcu_power"
            private const val ARMOR26_DMR = "/sys/devices/platform/dmr009"
            // Presence of this node marks a Runbo device.
            private const val RUNBO_DEV = "/dev/intercom_device"

            // Volatile: set from the JS bridge thread, read on the main thread.
            @Volatile
            var volumeKeysToApp: Boolean = false

            // Synchronized: written from key and broadcast handlers while the
            // JS bridge reads the log from another thread.
            private val inputRing = java.util.ArrayDeque<String>()
            /**
             * Each entry is prefixed with wall-clock milliseconds modulo 1,000,000, a counter that
             * wraps every 1000 seconds, about 16.7 minutes. The ring keeps the newest 120 entries
             * and drops the oldest.
             */
            fun logInput(s: String) {
                synchronized(inputRing) {
                    inputRing.addLast("${System.currentTimeMillis() % 1_000_000} $s")
                    while (inputRing.size > 120) inputRing.removeFirst()
                }
            }
            /**
             * Copied under the lock, so the JSON is one consistent snapshot.
             */
            fun inputLogJson(): String = synchronized(inputRing) {
                org.json.JSONArray(inputRing.toList()).toString()
            }

            // Returns "anysecu" / "armor26" / "runbo" / "generic" from vendor
            // sysfs/dev nodes first, then build manufacturer/model.
            fun detectVendor(): String {
                // Node checks come first and in this order. A device with both armor26 and anysecu
                // nodes reports armor26.
                return when {
                    File(ARMOR26_SYSFS).exists() ||
                    File(ARMOR26_DMR).exists() -> "armor26"
                    File(ANYSECU_SYSFS).exists() -> "anysecu"
                    File(RUNBO_DEV).exists() -> "runbo"
                    else -> {
                        // No vendor node: fall back to manufacturer/model.
                        val m = android.os.Build.MANUFACTURER.lowercase()
                        val d = android.os.Build.MODEL.lowercase()
                        // Spaces are removed only for the armor26 check, so a model with a space
                        // inside that word still matches. The other checks compare the lowercase
                        // strings as they are.
                        if (d.replace(" ", "").contains("armor26")) {
                            "armor26"
                        } else if (m.contains("anysecu") || d.contains("anysecu") ||
                            m.contains("syvezo") || d.contains("4g-w")) {
                            "anysecu"
                        } else if (m.contains("runbo") || d.contains("runbo")) {
                            "runbo"
                        } else {
                            "generic"
                        }
                    }
                }
            }

            /**
             * Each call runs detectVendor again, touching the file system, and dispatchKeyEvent
             * calls it on volume key events.
             */
            fun isKnownPocDevice(): Boolean = detectVendor() != "generic"
        }

        @android.webkit.JavascriptInterface fun getVendor(): String = detectVendor()
        @android.webkit.JavascriptInterface fun getModel(): String = android.os.Build.MODEL

        /** Forward hardware Volume+/- keys to the PWA instead of the system. */
        @android.webkit.JavascriptInterface fun setVolumeKeysToApp(on: Boolean) {
            // Takes effect on the next key event, where dispatchKeyEvent reads it together with
            // isKnownPocDevice.
            volumeKeysToApp = on
        }

        /** Diagnostic: the last ~120 input events (keys and broadcasts) as a
         *  JSON array the page can render. */
        @android.webkit.JavascriptInterface fun inputLog(): String = inputLogJson()

        @android.webkit.JavascriptInterface fun isAnysecu(): Boolean = detectVendor() == "anysecu"
        @android.webkit.JavascriptInterface fun isRunbo(): Boolean = detectVendor() == "runbo"
        @android.webkit.JavascriptInterface fun isArmor26(): Boolean = detectVendor() == "armor26"

        /** Read-only forensic probe: scans /dev and /sys for radio/PTT-looking nodes
         *  (with permissions), dumps radio-related system properties, and lists
         *  radio-related packages. */
        @android.webkit.JavascriptInterface
        fun probeRadio(): String {
            val o = org.json.JSONObject()
            try {
                o.put("model", android.os.Build.MODEL)
                    .put("maker", android.os.Build.MANUFACTURER)
                    .put("brand", android.os.Build.BRAND)
                    .put("device", android.os.Build.DEVICE)
                    .put("board", android.os.Build.BOARD)
                    .put("hardware", android.os.Build.HARDWARE)
                    .put("sdk", android.os.Build.VERSION.SDK_INT)
                    .put("vendor", detectVendor())

                // Case-insensitive word list for /sys and property names. Short entries such as rf
                // or ext also match inside longer names.
                val radioWord = Regex("(?i)(dmr|ptt|pwd|pwr|power|mcu|radio|intercom|uhf|vhf|walkie|module|agold|ext|rf|uart|talk)")
                // /dev nodes that look like serial ports or radio/PTT devices
                val dev = org.json.JSONArray()
                // Only /dev names matching the listed patterns are reported, each with its r/w
                // flags. If /dev can't be listed, the list stays empty.
                File("/dev").listFiles()?.sortedBy { it.name }?.forEach { f ->
                    if (f.name.matches(Regex("^(tty(S|MT|HS|ACM|USB|GS)\\d*|stmcu|dmr.*|ptt.*|radio.*|intercom.*|uart.*)$")))
                        dev.put("${f.name} ${permissionsOf(f)}")
                }
                o.put("dev", dev)
                // /sys entries whose name matches radioWord, with their attribute files
                val sys = org.json.JSONObject()
                // Keeps up to 40 matching entries per root, each with up to 30 regular files keyed
                // by name.
                listOf("/sys/devices/platform", "/sys/class/misc", "/sys/class/gpio", "/sys/kernel").forEach { root ->
                    File(root).listFiles()?.filter { radioWord.containsMatchIn(it.name) }
                        ?.sortedBy { it.name }?.take(40)?.forEach { d ->
                            val e = org.json.JSONObject()
                            d.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.take(30)?.forEach { f ->
                                var v = permissionsOf(f)
                                // append the value of small readable text nodes
                                if (f.canRead() && f.length() < 4096) try {
                                    val t = f.readText().trim().take(60); v += " $t" } catch (_: Exception) {}
                                e.put(f.name, v)
                            }
                            sys.put(d.path, e)
                        }
                }
                o.put("sys", sys)
                // system properties whose key matches radioWord (at most 60)
                val props = org.json.JSONObject()
                try {
                    val proc = Runtime.getRuntime().exec(arrayOf("getprop"))
                    proc.inputStream.bufferedReader().readLines().forEach { ln ->
                        val key = ln.substringBefore("]:")
                        if (radioWord.containsMatchIn(key) && props.length() < 60) {
                            val name = ln.substringAfter("[").substringBefore("]")
                            val value = ln.substringAfter("]: [").substringBefore("]").take(80)
                            props.put(name, value)
                        }
                    }
                } catch (_: Exception) {}
                o.put("props", props)
                // packages that look like an intercom/PoC app
                val pk = org.json.JSONArray()
                try {
                    // Lines come as package:name. The prefix is removed and up to 30 matching
                    // names are kept.
                    val proc = Runtime.getRuntime().exec(arrayOf("pm", "list", "packages"))
                    proc.inputStream.bufferedReader().readLines()
                        .map { it.removePrefix("package:") }
                        .filter { it.contains(Regex("(?i)(radio|unified|intercom|ptt|dmr|comjot|walkie|poc)")) }
                        .take(30).forEach { pk.put(it) }
                } catch (_: Exception) {}
                o.put("packages", pk)
            } catch (e: Exception) { o.put("error", e.toString()) }
            // Partial results survive: an exception only adds an error key to what was already
            // gathered.
            return o.toString()
        }

        /**
         * Two characters: r or -, then w or -, as seen by this app's own process.
         */
        private fun permissionsOf(f: File): String {
            val r = if (f.canRead()) "r" else "-"
            val w = if (f.canWrite()) "w" else "-"
            return "$r$w"
        }
    }

}
