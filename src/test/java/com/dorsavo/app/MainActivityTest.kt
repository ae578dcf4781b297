/*
 * Starts MainActivity under Robolectric the way the launcher would and checks it from the page's
 * side: the bridges it registers, the scripts it posts back to the WebView, and the activities,
 * dialogs, toasts and permission requests it triggers. start() prepares what the host process
 * would have done, marks an update check as just made so no feed is contacted, clears
 * FileProvider's cached roots, then builds the activity through setup and keeps the permission
 * request it starts. Tests call bridge methods or WebView client callbacks directly and read the
 * result from the last evaluated script after running the main looper. finish() tears the activity
 * down and clears the cached roots again.
 */
package com.dorsavo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.dorsavo.stubs.UpdateFeed
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var c: ActivityController<MainActivity>
    /**
     * The first activity started at launch, the app's permission request, kept so a test can
     * answer it later.
     */
    private var askedAtStart: Intent? = null
    /**
     * Getters, so they always read the current activity and its WebView.
     */
    private val a get() = c.get()
    private val wv get() = a.findViewById<WebView>(R.id.webView)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Only the last script counts, so each check must follow the call that produced it.
     */
    private fun js() = shadowOf(wv).lastEvaluatedJavascript
    /**
     * The cast is unchecked; a wrong type fails only where the returned bridge is used.
     */
    private fun <T> bridge(name: String) = @Suppress("UNCHECKED_CAST") (shadowOf(wv).getJavascriptInterface(name) as T)

    /** The app as Android starts it from its launcher (intent: a notification's extras). */
    private fun start(intent: Intent? = null) {
        // The host's part: on a phone FirebaseInitProvider does this when the process starts.
        FirebaseApp.initializeApp(app)
        // An update check was just made, so start and resume don't reach for the feed.
        app.getSharedPreferences("dq_updater", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        // Cleared before each start because cached roots would still point at another test's
        // folders.
        forgetFileProviderRoots()
        // setup() runs create, start and resume, so the page load and bridges are in place when it
        // returns.
        c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Taking the started activity here also removes it from the queue, so later checks see
        // only what the test triggers.
        askedAtStart = shadowOf(a).nextStartedActivity // the permission request
    }

    /** FileProvider keeps the first folders it resolved for good; each test has its own. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Only tears down an activity that was started, then clears the cached roots for the next
     * test.
     */
    @After fun finish() { if (::c.isInitialized) c.pause().stop().destroy(); forgetFileProviderRoots() }

    @Test fun startRegistersEveryBridgeAndLoadsThePage() {
        start()
        assertEquals("https://app.radioweb.example/", shadowOf(wv).lastLoadedUrl)
        // A link that no installed app opens is dropped.
        shadowOf(app).checkActivities(true)
        // true means the WebView doesn't load the link and no activity is started for it.
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("nosuchapp:x")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        for (n in ("_Location _Vocoder - _Hardware _RF _Anysecu _ComJot _Cj1 _Cj1Audio _Kv4p _Kv4pAudio _RFAudio " +
                "_Armor26 _Armor26Audio _Aprs _Winlink _Packet _Nbems _Pocsag _Sstv _Ft8 _FwBackup _Dmr _DmrPool " +
                "_DstarPool _YsfPool _M17Pool _P25Pool _NxdnPool _Dstar _Ysf _Asl _M17 _P25 _Nxdn").split(" "))
            // The "-" entry trims to nothing, so the bare prefix is checked too; every other name
            // is the prefix plus its suffix.
            assertNotNull(n, shadowOf(wv).getJavascriptInterface("DorsaVoNative" + n.trim('-')))
    }

    @Test fun onScreenPttKeysThePageAndShowsTx() {
        start()
        // Out of the controller's debounce window of any earlier edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val b = a.findViewById<Button>(R.id.pttButton)!!
        fun touch(action: Int) {
            // Touch at the current uptime at (5, 5), then the looper is run so posted work
            // completes.
            b.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 5f, 0))
            idle()
        }
        touch(MotionEvent.ACTION_DOWN)
        // A press sets the page's PTT true and shows TX on the button.
        assertEquals("if (window.DorsaVo_setPtt) window.DorsaVo_setPtt(true);" to "TX", js() to b.text.toString())
        // One second between edges keeps the release outside the debounce window too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(MotionEvent.ACTION_UP)
        // Releasing sets PTT false and restores the button label.
        assertEquals("if (window.DorsaVo_setPtt) window.DorsaVo_setPtt(false);" to "PTT", js() to b.text.toString())
    }

    @Test fun profileButtonAndPageOpenPttSetup() {
        start()
        a.findViewById<Button>(R.id.btnProfile)!!.performClick()
        // The profile button starts the PTT setup screen.
        assertEquals(PttSetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        bridge<MainActivity.WebBridge>("DorsaVoNative").openPttSetup()
        // The page's call is checked only after the looper runs what it posted.
        idle()
        assertEquals(PttSetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun pageSetsGainAndNetRxAndAsksVersionHapticAndUpdate() {
        start()
        val p = bridge<MainActivity.WebBridge>("DorsaVoNative")
        // 6 dB gives 10^(6/20) = 10^0.3, about 2.0, as the output gain.
        p.setRxOutputGainDb(6.0)
        assertEquals(10.0.pow(0.3), RxLeveler.outGain, 1e-9)
        p.setRxOutputGainDb(-30.0)   // clamped to -24 dB
        // -30 dB is held at -24 dB, giving 10^(-24/20) = 10^-1.2, about 0.063.
        assertEquals(10.0.pow(-1.2), RxLeveler.outGain, 1e-9)
        p.setNetRx(true)
        val st = JSONObject(p.rxAutoStatus())
        // Both the flag and the status JSON show net receive on.
        assertTrue(OutputMatcher.netRx && st.getBoolean("on"))
        p.setNetRx(false)
        // Stopped here because the matcher's state is held across tests.
        OutputMatcher.stop()
        assertEquals("0.4.65 (465)", p.appVersion())
        p.haptic()
        idle()
        // A haptic call vibrates for 40 ms.
        assertEquals(40L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // The feed offers the same version code the app has, so the check finds nothing newer.
        UpdateFeed(BuildConfig.VERSION_CODE, "0.4.65", ByteArray(1)).start().use {
            p.checkForUpdate()
            val end = System.currentTimeMillis() + 10_000
            // The check finishes off the test thread, so the toast is polled for up to 10 s with
            // the looper run between tries.
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
            assertEquals("DorsaVo is up to date (0.4.65).", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun hardwareBridgeReportsDeviceForwardsVolumeAndLogsInput() {
        ShadowBuild.setManufacturer("Anysecu")
        ShadowBuild.setModel("W8 Pro")
        start()
        val hw = bridge<MainActivity.DeviceHardwareBridge>("DorsaVoNative_Hardware")
        // The vendor is reported in lower case, the model as the build gives it.
        assertEquals("anysecu" to "W8 Pro", hw.getVendor() to hw.getModel())
        hw.setVolumeKeysToApp(true)
        try {
            // With volume keys given to the app the key is consumed, and the page is told a volume
            // step of -1.
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
            idle()
            assertEquals("if (window.DorsaVo_setVolumeDelta) window.DorsaVo_setVolumeDelta(-1);", js())
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        } finally { hw.setVolumeKeysToApp(false) }
        // A knob broadcast carrying channel 3.
        app.sendBroadcast(Intent("com.android.knobkey.channel").putExtra("channel", 3))
        idle()
        val log = hw.inputLog()
        // The log records the key (code 25 is volume down) going down and up, and the broadcast
        // with its extra.
        assertTrue(log, "key 25 down scan=0 rep=0" in log && "key 25 up" in log && "bc com.android.knobkey.channel channel=3" in log)
        val probe = JSONObject(hw.probeRadio())
        // The probe reports model, maker and vendor, the vendor lower-cased.
        assertEquals(listOf("W8 Pro", "Anysecu", "anysecu"), listOf("model", "maker", "vendor").map { probe.getString(it) })
        // The probe must also carry dev, sys, props and packages entries.
        for (k in listOf("dev", "sys", "props", "packages")) assertTrue(k, probe.has(k))
    }

    @Test fun locationAnswersThePageAndWatchesUntilCleared() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        val loc = bridge<LocationBridge>("DorsaVoNative_Location")
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 21.0; accuracy = 5f; time = 1000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // A one-shot request with id g1; the answer must carry that id.
        loc.getCurrentPosition("g1", 30000, 0, true)
        lm.simulateLocation(fix(52.25))
        idle()
        // The answer carries id, latitude, longitude, accuracy and the fix time.
        assertEquals("if(window.__dqLocOk)window.__dqLocOk(\"g1\",52.25,21.0,5.0,null,null,null,1000);", js())
        loc.watchPosition(1, true)
        // Watching twice under the same id must still give one watch answering as w1.
        loc.watchPosition(1, true) // the page reloaded and watches again under the same id
        lm.simulateLocation(fix(52.5))
        idle()
        // The watch answers under its id with a w prefix.
        assertEquals("if(window.__dqLocOk)window.__dqLocOk(\"w1\",52.5,21.0,5.0,null,null,null,1000);", js())
        loc.clearWatch(1)
        // Six seconds pass so anything pending after clearing has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        lm.simulateLocation(fix(53.0))
        idle()
        // The last script still holds 52.5, so the fix at 53.0 reached no watch.
        assertTrue(js().contains("52.5"))
    }

    @Test fun locationWithoutPermissionAnswersWithError() {
        start()
        val loc = bridge<LocationBridge>("DorsaVoNative_Location")
        loc.getCurrentPosition("g2", 30000, 0, false)
        idle()
        // Without permission the request is answered with error code 1 and a message.
        assertEquals("if(window.__dqLocErr)window.__dqLocErr(\"g2\",1,\"Location permission denied\");", js())
        loc.watchPosition(2, false)
        idle()
        // A watch is refused the same way, under its w-prefixed id.
        assertEquals("if(window.__dqLocErr)window.__dqLocErr(\"w2\",1,\"Location permission denied\");", js())
    }

    @Test fun notificationDeepLinkReachesThePageOnceLoaded() {
        start(Intent(app, MainActivity::class.java).putExtra("notification_type", "message").putExtra("thread_id", "42"))
        idle()
        // Before the page has loaded, no script opens the thread.
        assertTrue(js()?.contains("DorsaVo_openThread") != true)
        // The page has loaded: the deep link is the first call posted to it, before the device info.
        shadowOf(wv).webViewClient.onPageFinished(wv, "https://app.radioweb.example/")
        // runOneTask runs only the first posted task, so the deep link must be first.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The thread id is passed to the page as a number.
        assertEquals("if (window.DorsaVo_openThread) window.DorsaVo_openThread(42);", js())
    }

    @Test fun fileChooserOffersCameraAndPromptsFollowPermissions() {
        start()
        val chrome = shadowOf(wv).webChromeClient
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        // true means the app takes over the file choice and answers through the callback.
        assertTrue(chrome.onShowFileChooser(wv, { picked = it }, params))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val cam = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        @Suppress("DEPRECATION")
        val out = cam.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes to a content URI under the app's file provider authority.
        assertTrue(out.toString(), out.toString().startsWith("content://com.dorsavo.app.fileprovider/"))
        // The camera answers with no data: the picture is its prepared file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        // With no data in the result, the picked file is the camera's prepared output.
        assertArrayEquals(arrayOf(out), picked)

        // The page's microphone request waits for RECORD_AUDIO.
        val asked = mutableListOf<String>()
        // Records grant or deny for a microphone request from the given origin, the app's own by
        // default.
        fun mic(origin: String = "https://app.radioweb.example/") = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(r: Array<String>) { asked += "grant" }
            override fun deny() { asked += "deny" }
        }
        chrome.onPermissionRequest(mic())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chrome.onPermissionRequest(mic())
        chrome.onPermissionRequest(mic("https://video.example/"))
        // Denied before RECORD_AUDIO is granted, then granted, and denied for another origin even
        // with the permission.
        assertEquals(listOf("deny", "grant", "deny"), asked)

        // Geolocation: another origin is refused; ours, asked before and refused for good,
        // is refused with the way to the app's settings.
        val geo = GeolocationPermissions.Callback { o, allow, _ -> asked += "$o $allow" }
        // Another origin is answered false at once.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", geo)
        chrome.onGeolocationPermissionsShowPrompt("https://app.radioweb.example", geo)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Refused once only: the OS asks again (after the start's request is answered) and its
        // answer settles the prompt.
        fun answer(req: Intent, granted: Int) {
            // A permission result repeats the names asked and gives every one the same result.
            val names = req.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { granted }))
        }
        // The start's request is answered denied, clearing the way for a new request.
        answer(askedAtStart!!, PackageManager.PERMISSION_DENIED)
        // The OS would ask again, so the prompt requests permission instead of showing the
        // settings dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        chrome.onGeolocationPermissionsShowPrompt("https://app.radioweb.example", geo)
        // Granting settles the pending prompt with true.
        answer(shadowOf(a).nextStartedActivity, PackageManager.PERMISSION_GRANTED)
        // Once allowed, it is granted at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With permission held, our origin is granted without asking.
        chrome.onGeolocationPermissionsShowPrompt("https://app.radioweb.example", geo)
        // An origin that merely begins with ours is refused, so the match is on the whole origin.
        chrome.onGeolocationPermissionsShowPrompt("https://app.radioweb.example.org", geo)
        assertEquals(listOf("https://other.example false", "https://app.radioweb.example false",
            "https://app.radioweb.example true",
            "https://app.radioweb.example true", "https://app.radioweb.example.org false"), asked.drop(3))
    }
}
