/*
 * Lets the page run up to 99 independent M17 reflector links, each tagged with its leg number on
 * every event.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

/** Pool of independent M17Direct clients keyed by leg (1..99); bookkeeping lives in RoomPool. */
class M17Pool(wv: WebView) : RoomPool<M17Direct>(wv) {
    override fun stop(b: M17Direct) = b.disconnect()
    override fun up(b: M17Direct) = b.isConnected()

    @JavascriptInterface
    fun open(leg: Int, host: String, port: Int, module: String, callsign: String) {
        if (leg !in 1..99) return
        val d = M17Direct(webView, leg); put(leg, d); d.connect(host, port, module, callsign)
    }
}
