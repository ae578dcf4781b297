/*
 * Holds numbered DMR connections, each a DmrDirect, for the web page. Every access to the map is
 * synchronized on it. Opening a leg first disconnects whatever held that number, and status
 * reports each leg's connected flag as JSON.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONObject

/**
 * DMR multi-server: independent connections (legs 1..99), each on its own
 * [DmrDirect].
 *
 * Web-side API: `open(leg,host,port,id,pass,call,tg)`, `close(leg)`,
 * `closeAll()`, `status()` → `{"1":bool,…}`.
 */
internal class DmrPool(private val webView: WebView) {
  private val legs = HashMap<Int, DmrDirect>()

  /** Always true: the DMR multi-server surface is available. */
  @JavascriptInterface
  fun isAvailable(): Boolean = true

  @JavascriptInterface
  fun apiLevel(): Int = 29

  @JavascriptInterface
  fun open(leg: Int, host: String, port: Int, dmrId: Int, password: String,
           callsign: String, tg: Int) {
    // Legs outside 1..99 are ignored without notice.
    if (leg !in 1..99) return
    synchronized(legs) {
      // The old connection is disconnected before the new one connects, all while the lock is
      // held.
      legs.remove(leg)?.disconnect()
      val d = DmrDirect(webView, leg)
      legs[leg] = d
      d.connect(host, port, dmrId, password, callsign, tg)
    }
  }

  @JavascriptInterface
  fun close(leg: Int) {
    synchronized(legs) { legs.remove(leg)?.disconnect() }
  }

  @JavascriptInterface
  fun closeAll() {
    synchronized(legs) {
      for (d in legs.values) d.disconnect()
      legs.clear()
    }
  }

  /** Leg state for the web page: `{"1":true,"2":false,…}`. */
  @JavascriptInterface
  fun status(): String {
    val o = JSONObject()
    // Keys are the leg numbers as strings; an empty pool yields an empty JSON object.
    synchronized(legs) { for ((k, v) in legs) o.put(k.toString(), v.isConnected()) }
    return o.toString()
  }
}
