/*
 * Base for a WebView JavaScript bridge that keeps one entry per integer leg id. Subclasses supply
 * stop to release an entry and up to report whether it is active.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

// Shared leg management: several legs at once, indexed by
// an integer id.
// Thread-safe through synchronized on the legs map.
abstract class RoomPool<T>(protected val webView: WebView) {
  protected val legs = HashMap<Int, T>()

  // Opening a leg: a leg already holding this id is first
  // released with stop(), then the new entry is stored.
  protected fun put(leg: Int, b: T) {
    // The old entry is stopped and the new one stored under the same lock, so a concurrent get
    // never sees the id empty in between.
    synchronized(legs) { legs.remove(leg)?.let { stop(it) }; legs[leg] = b }
  }

  protected fun get(leg: Int): T? = synchronized(legs) { legs[leg] }

  @JavascriptInterface fun isAvailable() = true
  @JavascriptInterface fun apiLevel() = 30

  @JavascriptInterface fun close(leg: Int) {
    synchronized(legs) { legs.remove(leg)?.let { stop(it) } }
  }
  @JavascriptInterface fun closeAll() {
    synchronized(legs) { for (b in legs.values) stop(b); legs.clear() }
  }

  // Leg occupancy as JSON (id → active).
  @JavascriptInterface fun status(): String {
    val o = JSONObject()
    // Keys are the ids as strings, e.g. {"2":true}, and up is called under the lock for each
    // entry.
    synchronized(legs) { for ((k, v) in legs) o.put("$k", up(v)) }
    return o.toString()
  }

  protected abstract fun stop(b: T)
  protected abstract fun up(b: T): Boolean
}
