package com.dorsavo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.dorsavo.stubs.UpdateFeed
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs the service as Android would for the intent that the call started it with. */
    private fun radioNotification(): Notification {
        val i = shadowOf(app).nextStartedService
        return shadowOf(Robolectric.buildService(RadioService::class.java, i).create().startCommand(0, 1).get())
            .lastForegroundNotification
    }

    @Test fun radioEventsSetTheKeepAliveNotification() {
        RadioService.setActiveCall(app, "N0CALL", "Ann", "TG 91", "BM")
        var n = radioNotification()
        assertEquals("radio_keepalive", n.channelId)
        assertEquals("N0CALL · Ann", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("TG 91 · BM", n.extras.getString(Notification.EXTRA_TEXT))
        RadioService.setIdle(app, "TG 91", "BM")
        n = radioNotification()
        assertEquals("Radio session active", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("TG 91 · BM", n.extras.getString(Notification.EXTRA_SUB_TEXT))
        RadioService.clearActiveCall(app)
        assertEquals("DorsaVo", radioNotification().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun updateIsOfferedDownloadedCheckedAndInstalled() {
        val apk = ByteArray(100_000) { (it * 7).toByte() }
        UpdateFeed(BuildConfig.VERSION_CODE + 1, "0.4.66", apk).start().use { feed ->
            val a = Robolectric.buildActivity(Activity::class.java).setup().get()
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            fun offered(): AlertDialog {
                val before = ShadowAlertDialog.getLatestAlertDialog()
                Updater.check(a, force = true)
                waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
                return ShadowAlertDialog.getLatestAlertDialog()
            }
            // A download that does not match the published SHA-256 is deleted and not installed.
            feed.sha256 = "0".repeat(64)
            var d = offered()
            assertTrue(shadowOf(d).message.startsWith("Version 0.4.66 is ready (you have 0.4.65)."))
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed") == true }
            assertEquals("Download failed: the download didn't match the published checksum", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(a).nextStartedActivity)
            assertFalse(File(a.cacheDir, "update/DorsaVo-0.4.66.apk").exists())
            // With the true checksum the apk goes to the installer through the FileProvider.
            feed.sha256 = ""
            offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { shadowOf(a).peekNextStartedActivity() != null }
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals("application/vnd.android.package-archive", i.type)
            assertEquals("content://com.dorsavo.app.fileprovider/update/DorsaVo-0.4.66.apk", i.data.toString())
            assertArrayEquals(apk, File(a.cacheDir, "update/DorsaVo-0.4.66.apk").readBytes())
        }
    }

    private fun pcm(b64: String) = ByteBuffer.wrap(Base64.decode(b64, 0)).order(ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().let { s -> ShortArray(s.remaining()).also { s.get(it) } }

    @Test fun vocoderEncodesAndDecodesFramesOfTheCodecsSizes() {
        val v = VocoderBridge()
        assertTrue(v.isAvailable())
        val tone = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN)
        repeat(320) { tone.putShort((8000 * sin(it * 2 * Math.PI * 500 / 8000)).toInt().toShort()) }
        val sine = Base64.encodeToString(tone.array(), 0)
        for ((codec, size) in listOf("2450" to 7, "2450x1150" to 9, "2400x1200" to 9)) {
            val frames = v.encode(codec, sine)
            assertEquals(codec, 2 * size, Base64.decode(frames, 0).size)
            val out = pcm(v.decode(codec, frames))
            assertEquals(320, out.size)
            val rms = sqrt(out.sumOf { it.toDouble() * it } / out.size)
            assertTrue("$codec rms $rms", rms in 5000.0..6500.0)
            assertEquals(160, pcm(v.conceal(codec)).size)
        }
        // A frame of another codec's size, or PCM that is not whole frames, gives nothing.
        assertEquals("", v.decode("2450", Base64.encodeToString(ByteArray(9), 0)))
        assertEquals("", v.encode("2450", Base64.encodeToString(ByteArray(100), 0)))
    }
}
