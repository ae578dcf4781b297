package com.dorsavo.app

import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric: `mvn -B -ntp test -Dtest=StartApp`. Robolectric starts
 * DorsaVoApp from the manifest, then MainActivity with its layout, page and bridges. The example
 * does only the host's part, Firebase's start (FirebaseInitProvider's job on a phone), and prints
 * the page's address and the window names the page sees.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val wv = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)
        val names = shadowOf(wv).javaClass.getDeclaredField("javascriptInterfaces").apply { isAccessible = true }
            .get(shadowOf(wv)) as Map<*, *>
        println("page: ${shadowOf(wv).lastLoadedUrl}")
        println("window: ${names.keys.sortedBy { it.toString() }.joinToString(" ")}")
    }
}
