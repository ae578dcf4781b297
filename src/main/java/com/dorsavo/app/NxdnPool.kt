/*
 * Keeps one NxdnDirect per leg in a RoomPool, reporting a room as up while its client is connected
 * and stopping it by disconnecting.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Parallel NXDN reflector rooms: one NxdnDirect per leg (1-99).
 */
class NxdnPool(wv: WebView) : RoomPool<NxdnDirect>(wv) {
    override fun up(b: NxdnDirect): Boolean = b.isConnected()
    override fun stop(b: NxdnDirect) = b.disconnect()

    @JavascriptInterface
    fun open(leg: Int, host: String, port: Int, tg: Int, callsign: String) {
        // Legs outside 1-99 are ignored.
        if (leg !in 1..99) return
        val b = NxdnDirect(webView, leg); put(leg, b); b.connect(host, port, tg, callsign)
    }
}
