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

// RF recording: samples run continuously into a ring buffer, sections
// are saved by start/stop as WAV files (8 kHz, 16 bit, mono).
class RfRecorder(private val dir: File) {
  companion object {
    const val SR = 8000
    private const val MAX = SR * 60           // at most 60 s per section
    private const val PRE = SR                // 1 s pre-roll
    const val KEEP = 20                       // keep only the newest N sections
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
  private var ringPos = 0L                    // absolute ring position
  private var cur: ShortArray? = null         // active section
  private var curN = 0
  private var curId = ""

  // Records live samples.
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

  // Begins a section: an existing file is continued,
  // followed by the audio of the last ~1.1 s from the ring buffer.
  @Synchronized fun start(id: String): Boolean {
    if (safe(id).isEmpty()) return false
    if (cur != null && curId == id) return true
    if (cur != null) saveCur()                // finish the previous one first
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

  // Discards a section and deletes its file.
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

  // Keeps only the newest KEEP sections and deletes older files.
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

  // A recording's WAV as Base64.
  fun get(id: String): String {
    return try {
      val f = file(id); if (f.exists()) Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) else ""
    } catch (e: Exception) { "" }
  }

  // Existing section ids as a JSON array, newest first.
  fun list(): String {
    val files = dir.listFiles { f -> f.name.endsWith(".wav") } ?: emptyArray()
    return JSONArray(files.sortedByDescending { it.lastModified() }
      .map { it.name.removeSuffix(".wav") }).toString()
  }
}
