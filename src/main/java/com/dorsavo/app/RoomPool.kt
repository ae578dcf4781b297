/*
 * Base for a WebView JavaScript bridge that keeps one entry per integer leg id. Subclasses supply
 * stop to release an entry and up to report whether it is active.
 */
package com.dorsavo.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

// Gemeinsame Leg-Verwaltung: mehrere Beine gleichzeitig, indexiert nach
// einer ganzzahligen ID.
// Thread-sicher via synchronized auf der legs-Map.
abstract class RoomPool<T>(protected val webView: WebView) {
  protected val legs = HashMap<Int, T>()

  // Öffnen eines Beins: ein bereits belegtes Bein dieser ID wird vorher
  // per stop() freigegeben, dann wird der neue Eintrag abgelegt.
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

  // Leg-Belegung als JSON (ID → aktiv).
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
