/*
 * The app's start under Robolectric, as a phone starts it from its manifest: the application
 * (DorsaVoApp), then the launcher activity with its layout, page and bridges. It prints the page's
 * address and the window.* names the page gets. Run: mvn -B -ntp -o test -Dtest=AppStart
 */
package com.dorsavo.app

import android.app.Activity
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // The host's part: on a phone FirebaseInitProvider does this when the process starts.
        FirebaseApp.initializeApp(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val wv = Robolectric.buildActivity(main, launch).setup().get().findViewById<WebView>(R.id.webView)!!
        @Suppress("UNCHECKED_CAST")
        val names = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
            .apply { isAccessible = true }.get(shadowOf(wv)) as Map<String, Any>
        println("activity: ${main.name}")
        println("page: ${shadowOf(wv).lastLoadedUrl}")
        println("window names (${names.size}): ${names.keys.sorted().joinToString(" ")}")
    }
}
