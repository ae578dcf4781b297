/*
 * Opens numbered C4FM reflector legs on request from the WebView's script, placing each new
 * YsfDirect client in the RoomPool base, which the two overrides tell how to stop a client and
 * whether it is still connected.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Pool of concurrent C4FM (YSF) legs, one native {@link YsfDirect} client per
 * leg id.  Leg ids run from 1 to 99.
 */
class YsfPool(wv: WebView) : RoomPool<YsfDirect>(wv) {
    override fun stop(b: YsfDirect) = b.disconnect()
    override fun up(b: YsfDirect) = b.isConnected()

    /** Open (or replace) C4FM leg {@code leg} to a reflector. */
    @JavascriptInterface fun open(leg: Int, host: String, port: Int,
                                  callsign: String, mode: String,
                                  fcsRoom: String, dmrId: Int) {
        // Out-of-range leg ids are ignored silently; nothing is created or replaced.
        if (leg !in 1..99) return
        val c = YsfDirect(webView, leg)
        // The client is stored under its leg id before connect is called.
        put(leg, c)
        c.connect(host, port, callsign, mode, fcsRoom, dmrId)
    }
}
