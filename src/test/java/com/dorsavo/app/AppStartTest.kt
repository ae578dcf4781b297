package com.dorsavo.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as DorsaVoApp

    private fun pressesOf(vararg actions: String, gapMs: Long = 400): List<Boolean> {
        val seen = mutableListOf<Boolean>()
        val l = PttController.Listener { pressed, _ -> seen += pressed }
        PttController.addListener(l)
        // The emulated clock starts again near zero in each test, while the controller keeps the
        // time of its last release: move past it, out of its bounce window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastClock + 1000 - SystemClock.elapsedRealtime()))
        for (a in actions) {
            app.sendBroadcast(Intent(a))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMs))
        }
        PttController.removeListener(l)
        lastClock = SystemClock.elapsedRealtime()
        return seen
    }

    companion object { var lastClock = 0L }

    // PttController is one object for the whole run, and each test has a new app: its receiver is
    // registered with this one, and each test leaves it without custom pairs.
    @Before fun restart() { PttController.stop(app); PttController.start(app) }
    @After fun clearPairs() = PttController.clearCustomPairs(app)

    @Test fun appStartsWithChannelsAndSavedPairs() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        for (id in listOf("radio_keepalive", "messages", "social")) assertNotNull(id, nm.getNotificationChannel(id))
        // A pair saved in an earlier run is loaded and listened for when the app starts again.
        app.getSharedPreferences("dorsavo_ptt", Context.MODE_PRIVATE).edit()
            .putString("custom_pairs_v1", "x.ptt.press,x.ptt.release").commit()
        PttController.stop(app)
        app.onCreate()
        assertEquals(listOf("x.ptt.press" to "x.ptt.release"), PttController.currentCustomPairs())
        assertEquals(listOf(true, false), pressesOf("x.ptt.press", "x.ptt.release"))
    }

    @Test fun builtInBroadcastPairPressesAndReleases() {
        assertEquals(listOf(true, false), pressesOf("com.android.ptt.key.down", "com.android.ptt.key.up"))
        // Pressed again within the debounce: the deferred release is cancelled and the key stays held.
        assertEquals(listOf(true), pressesOf("com.android.ptt.key.down", "com.android.ptt.key.up", "com.android.ptt.key.down", gapMs = 20))
        assertEquals(listOf(false), pressesOf("com.android.ptt.key.up"))
    }

    @Test fun setupScreenAddsListsAndClearsCustomPairs() {
        val a = Robolectric.buildActivity(PttSetupActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.ptt_setup_title), a.supportActionBar!!.title)
        fun v(id: Int) = a.findViewById<TextView>(id)!!
        val list = v(R.id.customList)
        val field = v(R.id.manualAction)
        // An empty entry is refused and nothing is saved.
        v(R.id.btnAddAction).performClick()
        assertEquals("Type the signal name exactly, e.g. com.vendor.ptt.down", ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.ptt_custom_empty), list.text.toString())
        // A typed down action is saved with its up action, listed, and heard as PTT.
        field.text = "com.vendor.ptt.down"
        v(R.id.btnAddAction).performClick()
        assertTrue(list.text.contains("com.vendor.ptt.down\n    com.vendor.ptt.up"))
        assertEquals(listOf(true, false), pressesOf("com.vendor.ptt.down", "com.vendor.ptt.up"))
        v(R.id.btnClearCustom).performClick()
        assertEquals(a.getString(R.string.ptt_custom_empty), list.text.toString())
        assertTrue(PttController.currentCustomPairs().isEmpty())
    }
}
