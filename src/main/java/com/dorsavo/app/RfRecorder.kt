/*
 * Keeps a rolling one-second ring of timestamped samples and, while a section is open, also copies
 * fed samples into that section. start preloads the id's existing WAV and the recent ring audio.
 * stop, or starting another id, writes the section out and prunes old files. get and list read the
 * saved files back.
 */
package com.dorsavo.app

import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray

// RF-Aufnahme: Samples laufen ständig in einen Ringpuffer, Abschnitte
// werden per start/stop als WAV-Dateien (8 kHz, 16 bit, mono) gespeichert.
class RfRecorder(private val dir: File) {
  companion object {
    const val SR = 8000
    private const val MAX = SR * 60           // max 60 s pro Abschnitt
    private const val PRE = SR                // 1 s Vor-Puffer
    const val KEEP = 20                       // nur die neuesten N Abschnitte behalten
  }
  init { try { dir.mkdirs() } catch (e: Exception) {} }
  /**
   * Keeps only ASCII letters, digits, underscore and hyphen and cuts the result to 40 characters,
   * so ids that differ only in removed characters share one file. An id with nothing left gives an
   * empty name, which start rejects.
   */
  private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "").take(40)
  private fun file(id: String) = File(dir, safe(id) + ".wav")

  private val ring = ShortArray(PRE); private val ringT = LongArray(PRE)
  private var ringPos = 0L                    // absolute Ringposition
  private var cur: ShortArray? = null         // aktiver Abschnitt
  private var curN = 0
  private var curId = ""

  // Live-Samples mitschreiben.
  @Synchronized fun feed(pcm: ShortArray, n: Int) {
    val now = System.currentTimeMillis()
    for (i in 0 until n) {
      ring[(ringPos % PRE).toInt()] = pcm[i]
      ringT[(ringPos % PRE).toInt()] = now
      ringPos++
    }
    cur?.let { c ->
      val k = minOf(n, c.size - curN)
      if (k > 0) { System.arraycopy(pcm, 0, c, curN, k); curN += k }
    }
  }

  // Abschnitt beginnen: eine vorhandene Datei wird weitergeschrieben,
  // danach folgt das Audio der letzten ~1,1 s aus dem Ringpuffer.
  @Synchronized fun start(id: String): Boolean {
    if (safe(id).isEmpty()) return false
    if (cur != null && curId == id) return true
    if (cur != null) saveCur()                // vorher fertigstellen
    val c = ShortArray(MAX + PRE); var n = 0
    readPcm(file(id))?.let { old ->
      n = minOf(old.size, MAX)
      System.arraycopy(old, 0, c, 0, n)
    }
    val have = minOf(ringPos, PRE.toLong()).toInt()
    val st = ringPos - have
    // The cut-off is now minus 1000 ms (PRE samples at SR) minus 100 ms, i.e. 1.1 s back. Ring
    // samples fed before a longer pause in feeding are therefore left out.
    val since = System.currentTimeMillis() - (PRE * 1000) / SR - 100
    for (j in 0 until have) {
      val k = ((st + j) % PRE).toInt()
      if (ringT[k] < since) continue
      if (n < c.size) { c[n++] = ring[k] } else break
    }
    cur = c; curN = n; curId = id
    return true
  }

  @Synchronized fun stop(id: String): Int {
    if (cur != null && curId == id) return saveCur()
    return 0
  }

  // Abschnitt verwerfen und seine Datei löschen.
  @Synchronized fun drop(id: String) {
    if (cur != null && curId == id) { cur = null; curN = 0; curId = "" }
    try { file(id).delete() } catch (e: Exception) {}
  }

  private fun saveCur(): Int {
    val c = cur ?: return 0; val n = curN; val id = curId
    // State is cleared before writing, so a failed write still closes the section and its samples
    // are discarded.
    cur = null; curN = 0; curId = ""
    if (n <= 0) return 0
    try {
      // This is the 44-byte PCM WAV header: RIFF size n*2+36, format 1, one channel, byte rate
      // SR*2, block align 2 and 16 bits.
      val bb = ByteBuffer.allocate(n * 2 + 44).order(ByteOrder.LITTLE_ENDIAN)
      bb.put("RIFF".toByteArray()).putInt(n * 2 + 36).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SR)
        .putInt(SR * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
      for (k in 0 until n) bb.putShort(c[k])
      file(id).writeBytes(bb.array())
      prune()
      // Returns the length in milliseconds, e.g. 12000 samples give 1500, and returns 0 for empty
      // or failed writes.
      return n * 1000 / SR
    } catch (e: Exception) { return 0 }
  }

  // Nur die neuesten KEEP Abschnitte behalten, ältere Dateien löschen.
  private fun prune() {
    val files = dir.listFiles { f -> f.name.endsWith(".wav") } ?: return
    files.sortedByDescending { it.lastModified() }.drop(KEEP).forEach {
      try { it.delete() } catch (e: Exception) {}
    }
  }

  /**
   * Assumes the 44-byte header written by saveCur and reads the rest as little-endian samples. An
   * odd trailing byte is dropped.
   */
  private fun readPcm(f: File): ShortArray? {
    try {
      if (!f.exists() || f.length() <= 44) return null
      val b = f.readBytes()
      val n = (b.size - 44) / 2
      val bb = ByteBuffer.wrap(b, 44, n * 2).order(ByteOrder.LITTLE_ENDIAN)
      return ShortArray(n) { bb.short }
    } catch (e: Exception) { return null }
  }

  // WAV einer Aufnahme als Base64.
  fun get(id: String): String {
    return try {
      val f = file(id); if (f.exists()) Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) else ""
    } catch (e: Exception) { "" }
  }

  // Vorhandene Abschnitt-IDs als JSON-Array, neueste zuerst.
  fun list(): String {
    val files = dir.listFiles { f -> f.name.endsWith(".wav") } ?: emptyArray()
    return JSONArray(files.sortedByDescending { it.lastModified() }
      .map { it.name.removeSuffix(".wav") }).toString()
  }
}
