/*
 * Exposes numbered D-STAR connections to the web page on top of RoomPool. It supplies how a
 * DStarDirect is stopped and how its connected state is read. Opening a leg registers the new
 * connection with put before connecting it.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * D-STAR multi-reflector: independent legs (1..99), each leg its own
 * [DStarDirect] connection.
 */
internal class DstarPool(wv: WebView) : RoomPool<DStarDirect>(wv) {
  override fun stop(b: DStarDirect) = b.disconnect()
  override fun up(b: DStarDirect) = b.isConnected()

  @JavascriptInterface
  fun open(leg: Int, proto: String, host: String, port: Int, module: String, callsign: String) {
    // Leg numbers outside 1..99 are ignored without notice.
    if (leg !in 1..99) return
    val d = DStarDirect(webView, leg); put(leg, d); d.connect(proto, host, port, module, callsign)
  }

  /** Hands the module spec on to an existing leg. */
  @JavascriptInterface
  fun setModuleLegs(leg: Int, spec: String) { get(leg)?.setModuleLegs(spec) }
}
