/*
 * Checks a JSON version feed on a background thread, rate-limited through shared preferences, and
 * when the feed advertises a higher versionCode with an https url it shows a dialog on the UI
 * thread. Accepting the dialog starts a download thread that streams the apk into the cache's
 * update directory while hashing it, compares the hex SHA-256 with the feed's value, and only then
 * hands the file to the installer. installAsset follows the same hash-then-install path
 * synchronously for an apk read from assets. The preference keys lastCheck, laterCode and laterAt
 * carry throttle and snooze state between calls.
 */
package com.dorsavo.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

/**
 * In-app updater. Reads a small version feed, and when it advertises a newer
 * build downloads the apk from its https url, verifies the SHA-256 the feed
 * published, and hands it to the package installer via the FileProvider.
 * A manual check with nothing newer published just toasts "up to date".
 */
object Updater {
    private const val TAG = "Updater"
    // A test run points the feed at its stand-in with the dorsavo.updateFeed property; a phone has none.
    private val FEEDS get() = System.getProperty("dorsavo.updateFeed")?.let { listOf(it) } ?: listOf(
        "https://updates.example/get/version.json",
    )
    private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L   // 6h auto-check
    private const val LATER_MS = 24 * 60 * 60 * 1000L        // snooze "Later"
    /**
     * Set before the check thread starts and cleared in its finally block, so a second call during
     * a running check returns at once.
     */
    @Volatile private var busy = false

    private fun prefs(c: Context) = c.getSharedPreferences("dq_updater", Context.MODE_PRIVATE)

    /** Checks the feed at most every 6h, unless forced. */
    fun check(a: Activity, force: Boolean = false) {
        val p = prefs(a)
        val now = System.currentTimeMillis()
        if (busy) return
        // lastCheck defaults to 0, so a fresh install or a reset from install always passes; a
        // check at 10:00 blocks unforced calls until 16:00.
        if (!force && now - p.getLong("lastCheck", 0) < CHECK_EVERY_MS) return
        busy = true
        // Written before any network work, so a failed fetch still counts and is not retried for
        // six hours unless forced.
        p.edit().putLong("lastCheck", now).apply()
        Thread {
            try {
                // Try each feed host in order; first one that answers wins.
                var m: JSONObject? = null
                var lastErr: Exception? = null
                for (u in FEEDS) {
                    // A feed that fails to load or parse keeps its exception and the loop tries
                    // the next one.
                    try { m = JSONObject(get(u)); break } catch (e: Exception) { lastErr = e }
                }
                val j = m ?: throw (lastErr ?: IllegalStateException("no update feed"))
                // Defaults route a missing versionCode or url into the up-to-date branch, since 0
                // is never newer and an empty url fails the https test.
                val code = j.optInt("versionCode", 0)
                val name = j.optString("versionName", "")
                val url = j.optString("url", "")
                // Lowercased because download compares it with lowercase hex from "%02x".
                val sha = j.optString("sha256", "").lowercase()
                val notes = j.optString("notes", "")
                val required = j.optBoolean("required", false)
                // only a newer build, and only from an https url
                if (code <= BuildConfig.VERSION_CODE || !url.startsWith("https://")) {
                    if (force) a.runOnUiThread {
                        Toast.makeText(a, "DorsaVo is up to date (${BuildConfig.VERSION_NAME}).", Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                // honor a recent "Later" for this exact version (unless forced/required)
                val snoozed = p.getInt("laterCode", 0) == code &&
                    now - p.getLong("laterAt", 0) < LATER_MS
                // The snooze only matches the exact versionCode: pressing Later on 42 at 09:00
                // hides 42 until 09:00 the next day, but 43 is offered at once.
                if (snoozed && !force && !required) return@Thread
                a.runOnUiThread { offer(a, code, name, url, sha, notes, required) }
            } catch (e: Exception) {
                Log.w(TAG, "check: ${e.message}")
                if (force) a.runOnUiThread {
                    Toast.makeText(a, "Couldn't check for updates. Check your connection.", Toast.LENGTH_SHORT).show()
                }
            } finally { busy = false }
        }.start()
    }

    private fun offer(a: Activity, code: Int, name: String, url: String, sha: String,
                      notes: String, required: Boolean) {
        // The check may finish after the user leaves, so no dialog is shown on a closing activity.
        if (a.isFinishing) return
        val msg = "Version $name is ready (you have ${BuildConfig.VERSION_NAME})." +
            (if (notes.isNotBlank()) "\n\n$notes" else "")
        val b = AlertDialog.Builder(a)
            .setTitle("DorsaVo update")
            .setMessage(msg)
            .setPositiveButton("Update") { _, _ -> download(a, name, url, sha) }
        // A required update has no Later button and cannot be dismissed with back, leaving Update
        // as the only choice.
        if (!required) b.setNegativeButton("Later") { _, _ ->
            prefs(a).edit().putInt("laterCode", code).putLong("laterAt", System.currentTimeMillis()).apply()
        }
        b.setCancelable(!required).show()
    }

    /** Downloads and installs another published apk from an https url,
     *  verifying its SHA-256. */
    fun installOther(a: Activity, label: String, fileName: String, url: String, sha: String) {
        if (!url.startsWith("https://")) return
        download(a, label, url, sha, fileName)
    }

    private fun download(a: Activity, name: String, url: String, sha: String,
                         fileName: String = "DorsaVo-$name.apk") {
        Toast.makeText(a, "Downloading ${if (fileName.startsWith("DorsaVo-$name")) "DorsaVo $name" else name}…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val dir = File(a.cacheDir, "update").apply { mkdirs() }
                // Clears earlier downloads so the directory holds only the file being fetched.
                dir.listFiles()?.forEach { it.delete() }
                val out = File(dir, fileName)
                val md = MessageDigest.getInstance("SHA-256")
                val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000 }
                c.inputStream.use { inp ->
                    FileOutputStream(out).use { fos ->
                        val buf = ByteArray(65536); var n: Int
                        // Hashing and writing the same chunk keeps the digest tied to exactly the
                        // saved bytes; read returns -1 at end of stream.
                        while (inp.read(buf).also { n = it } >= 0) { md.update(buf, 0, n); fos.write(buf, 0, n) }
                    }
                }
                val got = md.digest().joinToString("") { "%02x".format(it) }
                // An empty published checksum deletes the file and fails the download, and the
                // message reaches the user in the failure toast.
                if (sha.isEmpty()) { out.delete(); throw IllegalStateException("no checksum was published for the download") }
                if (got != sha) { out.delete(); throw IllegalStateException("the download didn't match the published checksum") }
                a.runOnUiThread { install(a, out) }
            } catch (e: Exception) {
                Log.e(TAG, "download", e)
                a.runOnUiThread { Toast.makeText(a, "Download failed: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /** Install an apk shipped inside the app (assets/). Verifies its
     *  SHA-256 first, then hands it to the installer. Returns false on a
     *  checksum mismatch or error. */
    fun installAsset(a: Activity, asset: String, fileName: String, sha: String): Boolean {
        // Runs on the caller's thread, unlike download, and turns any IO failure into false.
        return try {
            val dir = File(a.cacheDir, "update").apply { mkdirs() }
            val out = File(dir, fileName)
            val md = MessageDigest.getInstance("SHA-256")
            a.assets.open(asset).use { inp ->
                FileOutputStream(out).use { fos ->
                    val buf = ByteArray(65536); var n: Int
                    while (inp.read(buf).also { n = it } >= 0) { md.update(buf, 0, n); fos.write(buf, 0, n) }
                }
            }
            val got = md.digest().joinToString("") { "%02x".format(it) }
            // A non-empty sha that differs from the digest deletes the copy and returns false
            // before anything is installed.
            if (sha.isNotEmpty() && got != sha) { out.delete(); return false }
            install(a, out)
            true
        } catch (e: Exception) { Log.w(TAG, "installAsset: ${e.message}"); false }
    }

    private fun install(a: Activity, f: File) {
        if (!a.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(a, "Allow DorsaVo to install apps, then tap the button again.", Toast.LENGTH_LONG).show()
            // Resetting lastCheck and laterCode makes the next check run immediately and ignore
            // any snooze after the user returns from settings.
            prefs(a).edit().putLong("lastCheck", 0).putInt("laterCode", 0).apply()
            a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
            return
        }
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", f)
        // A content uri plus FLAG_GRANT_READ_URI_PERMISSION lets the installer read a file in
        // private cache.
        a.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /**
     * c.inputStream throws on an HTTP error status, which check treats as a failed feed.
     */
    fun get(u: String): String {
        val c = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 10000; useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        return c.inputStream.bufferedReader().use { it.readText() }
    }
}
