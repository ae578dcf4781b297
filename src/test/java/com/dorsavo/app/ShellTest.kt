/*
 * Runs the app shell end to end under Robolectric: push messages through DorsavoMessagingService,
 * the Android Auto radio screen, the update flow and the vocoder. start() launches MainActivity as
 * the launcher would and returns its controller along with the page's WebView, whose
 * lastEvaluatedJavascript shows what the native side last told the page. waitFor polls for up to
 * ten seconds and idles the main looper each round, because downloads and radio work finish on
 * other threads and post results back. radioNotification replays the last intent sent to
 * RadioService into a new service and returns the foreground notification it shows.
 */
package com.dorsavo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.car.app.CarContext
import androidx.core.content.FileProvider
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.PaneTemplate
import com.dorsavo.app.car.RadioCarAppService
import com.dorsavo.app.car.RadioScreen
import com.dorsavo.app.car.RadioStatus
import com.dorsavo.stubs.UpdateFeed
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.syvezo.rfhelperbridge.RadioHelperStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(what: () -> Boolean) {
        // Each round sleeps, then idles the main looper, so work posted from background threads
        // runs before the condition is checked again.
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs the service as Android would for the intent that the call started it with. */
    private fun radioNotification(): Notification {
        // Drains every queued service start and keeps the last; last() throws if nothing was
        // started.
        val i = generateSequence { shadowOf(app).nextStartedService }.last()
        // startCommand(0, 1) delivers that intent with flags 0 and start id 1 to a newly created
        // service.
        return shadowOf(Robolectric.buildService(RadioService::class.java, i).create().startCommand(0, 1).get())
            .lastForegroundNotification
    }

    /** The app as Android starts it from its launcher, with the page's WebView. */
    private fun start(): Pair<ActivityController<MainActivity>, WebView> {
        // The host's part: on a phone FirebaseInitProvider does this when the process starts.
        FirebaseApp.initializeApp(app)
        // FileProvider keeps each authority's folders for the process; each test's app has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup() takes the activity through create, start and resume, so the page load and the
        // update check begin here.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        return c to c.get().findViewById<WebView>(R.id.webView)!!
    }

    @Test fun pushMessagesNotifyDeepLinkAndSetTheRadioService() {
        val (c, wv) = start()
        val fcm = Robolectric.buildService(DorsavoMessagingService::class.java).create().get()
        // Calls onMessageReceived directly, as FCM would, with only a data map.
        fun push(vararg kv: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage.Builder("dorsavo@fcm").setData(mapOf(*kv)).build())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Delivers the notification's saved content intent to the running activity as a new
        // intent, then returns the script it evaluated.
        fun tap(n: Notification): String {
            c.newIntent(shadowOf(n.contentIntent).savedIntent)
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(wv).lastEvaluatedJavascript
        }
        push("type" to "message", "title" to "Ann", "body" to "Hello", "thread_id" to "42")
        // Message notifications use the hash of thread_id as their id, so a later message in the
        // same thread replaces this one.
        val m = nm.getNotification("42".hashCode())
        assertEquals("messages" to "Hello", m.channelId to m.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("if (window.DorsaVo_openThread) window.DorsaVo_openThread(42);", tap(m))
        push("type" to "friend_online", "title" to "N0BOB is online", "callsign" to "N0BOB")
        // Friend notifications use the hash of the callsign as their id.
        val f = nm.getNotification("N0BOB".hashCode())
        assertEquals("social" to "N0BOB is online", f.channelId to f.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("if (window.DorsaVo_handleNotification) window.DorsaVo_handleNotification(\"friend_online\");", tap(f))
        // A caller event sets the radio session's call, a dismiss clears it.
        push("event" to "cos", "callsign" to "N0CALL", "name" to "Ann", "tg_name" to "TG 91", "network" to "BM")
        // The title joins callsign and name with a middle dot.
        assertEquals("N0CALL · Ann", radioNotification().extras.getString(Notification.EXTRA_TITLE))
        push("event" to "cos", "tg_name" to "TG 91", "network" to "BM")
        val n = radioNotification()
        // With no callsign, the text reads Radio session active, and talkgroup and network share
        // the sub text.
        assertEquals("Radio session active" to "TG 91 · BM", n.extras.getString(Notification.EXTRA_TEXT) to n.extras.getString(Notification.EXTRA_SUB_TEXT))
        push("event" to "cos", "dismiss" to "1", "callsign" to "N0CALL")
        // A dismiss returns the title to the app name.
        assertEquals("DorsaVo", radioNotification().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun carScreenShowsTheRadioAndTalkKeysIt() {
        // The built-in radio, open through the stand-in Radio Helper (the one RfHelper binds for the
        // whole run), as the page opens it.
        val node = File(System.getProperty("dorsavo.devRoot"), "sys/devices/platform/dmr009").apply { mkdirs() }
        RadioHelperStandIn.install(app, Armor26Test.helper)
        val ui = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wv = WebView(ui).also { ui.setContentView(it) }
        val radio = Armor26ChannelBridge(ui, wv)
        try {
            val opened = radio.open(); assertTrue(radio.getLastError(), opened)
            // Android Auto binds the car app service; its session's screen is the radio panel.
            val session = Robolectric.buildService(RadioCarAppService::class.java).create().get().onCreateSession()
            // The host's part: the session's car context runs on the app.
            CarContext::class.java.getDeclaredMethod("attachBaseContext", Context::class.java, Configuration::class.java)
                .apply { isAccessible = true }.invoke(session.carContext, app, app.resources.configuration)
            // Any intent works here; the session's screen is expected to be the RadioScreen.
            val screen = session.onCreateScreen(Intent()) as RadioScreen
            // RadioStatus is shared state that the screen reads on every onGetTemplate; -87.6 dBm
            // is shown as -88.
            RadioStatus.apply { channel = "Local"; mode = "DMR"; receiving = true; caller = "2620099"; talkgroup = "262"; dbm = -87.6 }
            var pane = (screen.onGetTemplate() as PaneTemplate).pane
            // The second row joins caller and talkgroup with two spaces on each side of a dot.
            assertEquals(listOf("Local", "2620099  ·  TG 262"), pane.rows.map { it.title.toString() })
            assertEquals(listOf("DMR", "Signal -88 dBm"), pane.rows.map { it.texts[0].toString() })
            RadioStatus.receiving = false
            // Clicks the first pane action and returns its title from before the click; the next
            // onGetTemplate builds new actions from the changed state.
            fun talk(): String {
                val a = (screen.onGetTemplate() as PaneTemplate).pane.actions[0]
                a.onClickDelegate!!.sendClick(object : OnDoneCallback {})
                shadowOf(Looper.getMainLooper()).idle()
                return a.title.toString()
            }
            assertEquals("Talk", talk())
            // TX start reaches the page from another thread as an armor26Tx script, so it is
            // awaited rather than read at once.
            waitFor { shadowOf(wv).lastEvaluatedJavascript?.let { "armor26Tx" in it && "start" in it } == true }
            assertEquals("Transmitting", (screen.onGetTemplate() as PaneTemplate).pane.rows[1].title.toString())
            assertEquals("Stop", talk())
            waitFor { shadowOf(wv).lastEvaluatedJavascript.let { "armor26Tx" in it && "stop" in it } }
            assertFalse(RadioStatus.transmitting)
            // Ch + on the strip goes to the page as the radio's command.
            (screen.onGetTemplate() as PaneTemplate).actionStrip!!.actions[1].onClickDelegate!!.sendClick(object : OnDoneCallback {})
            shadowOf(Looper.getMainLooper()).idle()
            // The strip's second action is Ch +, sent to the page as an armor26Command with chUp.
            assertTrue(shadowOf(wv).lastEvaluatedJavascript.let { "armor26Command" in it && "chUp" in it })
            // Once the radio is closed, Ch + sends nothing to the page.
            radio.close(); shadowOf(Looper.getMainLooper()).idle()
            // The script from before the click is kept to show that the click evaluates nothing
            // new.
            val last = shadowOf(wv).lastEvaluatedJavascript
            (screen.onGetTemplate() as PaneTemplate).actionStrip!!.actions[1].onClickDelegate!!.sendClick(object : OnDoneCallback {})
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(last, shadowOf(wv).lastEvaluatedJavascript)
        } finally { radio.close(); node.delete() }
    }

    @Test fun updateIsOfferedDownloadedCheckedAndInstalled() {
        // The apk is 100,000 bytes of i*7 truncated to bytes; the feed offers a version code one
        // above the build's.
        val apk = ByteArray(100_000) { (it * 7).toByte() }
        UpdateFeed(BuildConfig.VERSION_CODE + 1, "0.4.66", apk).start().use { feed ->
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // A download that does not match the published SHA-256 is deleted and not installed.
            feed.sha256 = "0".repeat(64)
            // The app checks the feed as it starts.
            val (c, wv) = start()
            val a = c.get()
            // The page's DorsaVoNative object is the activity's WebBridge, so checkForUpdate can
            // be called as the page would call it.
            val page = shadowOf(wv).getJavascriptInterface("DorsaVoNative") as MainActivity.WebBridge
            // Each check opens a new dialog; the identity comparison with the earlier dialog keeps
            // a stale one from being taken.
            fun offered(): AlertDialog {
                val before = ShadowAlertDialog.getLatestAlertDialog()
                page.checkForUpdate()
                waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
                return ShadowAlertDialog.getLatestAlertDialog()
            }
            // This first dialog comes from the check that start() began, not from checkForUpdate.
            waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(shadowOf(d).message.startsWith("Version 0.4.66 is ready (you have 0.4.65)."))
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed") == true }
            assertEquals("Download failed: the download didn't match the published checksum", ShadowToast.getTextOfLatestToast())
            // Drains every activity started so far; none may be an ACTION_VIEW install.
            assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
            // The file whose checksum did not match is gone from the cache.
            assertFalse(File(a.cacheDir, "update/DorsaVo-0.4.66.apk").exists())
            // With the true checksum the apk goes to the installer through the FileProvider.
            feed.sha256 = ""
            offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { shadowOf(a).peekNextStartedActivity() != null }
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals("application/vnd.android.package-archive", i.type)
            // The content URI maps the cache's update folder through the app's fileprovider
            // authority.
            assertEquals("content://com.dorsavo.app.fileprovider/update/DorsaVo-0.4.66.apk", i.data.toString())
            // The file left in the cache is byte for byte the apk that was served.
            assertArrayEquals(apk, File(a.cacheDir, "update/DorsaVo-0.4.66.apk").readBytes())
        }
    }

    /**
     * Decodes base64 (flag 0, DEFAULT) into little-endian 16-bit PCM samples.
     */
    private fun pcm(b64: String) = ByteBuffer.wrap(Base64.decode(b64, 0)).order(ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().let { s -> ShortArray(s.remaining()).also { s.get(it) } }

    @Test fun vocoderEncodesAndDecodesFramesOfTheCodecsSizes() {
        val v = VocoderBridge()
        assertTrue(v.isAvailable())
        // 640 bytes hold 320 samples of a 500 Hz sine at amplitude 8000 and 8 kHz.
        val tone = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN)
        repeat(320) { tone.putShort((8000 * sin(it * 2 * Math.PI * 500 / 8000)).toInt().toShort()) }
        val sine = Base64.encodeToString(tone.array(), 0)
        // Each codec name pairs with its frame size in bytes; 320 samples make two frames, so 2450
        // gives 14 bytes and the others 18.
        for ((codec, size) in listOf("2450" to 7, "2450x1150" to 9, "2400x1200" to 9)) {
            val frames = v.encode(codec, sine)
            assertEquals(codec, 2 * size, Base64.decode(frames, 0).size)
            val out = pcm(v.decode(codec, frames))
            assertEquals(320, out.size)
            // A sine of amplitude 8000 has an RMS near 5657, inside the accepted 5000 to 6500
            // range.
            val rms = sqrt(out.sumOf { it.toDouble() * it } / out.size)
            assertTrue("$codec rms $rms", rms in 5000.0..6500.0)
            // conceal yields one frame's worth, 160 samples.
            assertEquals(160, pcm(v.conceal(codec)).size)
        }
        // A frame of another codec's size, or PCM that is not whole frames, gives nothing.
        assertEquals("", v.decode("2450", Base64.encodeToString(ByteArray(9), 0)))
        assertEquals("", v.encode("2450", Base64.encodeToString(ByteArray(100), 0)))
    }
}
