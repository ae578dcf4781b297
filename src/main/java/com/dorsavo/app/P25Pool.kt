/*
 * Lets the page run up to 99 independent P25 links, each tagged with its leg number on every
 * event.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Pool of independent P25Direct clients keyed by leg (1..99); shared
 * bookkeeping lives in RoomPool.
 */
class P25Pool(wv: WebView) : RoomPool<P25Direct>(wv) {
    /**
     * These two hooks are how the shared pool stops a client and checks whether it is up.
     */
    override fun stop(b: P25Direct) = b.disconnect()
    override fun up(b: P25Direct) = b.isConnected()

    @JavascriptInterface
    fun open(leg: Int, host: String, port: Int, tg: Int, callsign: String, radioId: Int) {
        // Legs outside 1 to 99 are ignored, and no client is created for them.
        if (leg !in 1..99) return
        // The client is registered in the pool before `connect` starts its thread.
        val d = P25Direct(webView, leg); put(leg, d); d.connect(host, port, tg, callsign, radioId)
    }
}
