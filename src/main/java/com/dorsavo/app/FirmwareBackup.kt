/*
 * Backs up module firmware files from the system partitions into app storage through root shell
 * commands and exposes the workflow to JavaScript in a WebView. scan lists candidate files, backup
 * reads the chosen paths with su into a new timestamped set with a manifest of sizes and SHA-256
 * hashes, list returns every saved manifest, verify re-hashes a set against its manifest, and
 * exportToDownloads copies a set to shared storage. All sets live under one root directory, which
 * is created on first access.
 */
package com.dorsavo.app

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Firmware backup.  Copies module-related firmware files (DMR, MCU, AGUI,
 * extmodule, walkie/intercom blobs in /vendor, /odm, /product, /system)
 * into the app's files directory using su.
 *
 * Layout (per backup):   <filesDir>/fw_backup/set_<timestamp>/...   + manifest.json
 *
 * The manifest records: device model, build display id, module version,
 * all copied paths, their sizes, and SHA-256, so a set can be verified later.
 *
 * A backup set can be exported to /sdcard/Download.
 */
class FirmwareBackup(private val context: Context, private val webView: WebView) {

    /**
     * mkdirs runs on every access, so callers never have to create the root themselves.
     */
    private val root get() = File(context.filesDir, "fw_backup").apply { mkdirs() }

    /**
     * Runs the command as root and reads all of stdout before waiting for exit. Any exception
     * yields exit code -1 with empty output, which callers treat as failure.
     */
    private fun su(cmd: String): Pair<Int, ByteArray> = try {
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        val out = p.inputStream.readBytes()
        p.waitFor() to out
    } catch (e: Exception) {
        -1 to ByteArray(0)
    }

    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Discover module firmware files on the device. */
    @JavascriptInterface
    fun scan(): String {
        val out = JSONArray()
        // Matches files by case-insensitive name fragment, stays on each starting filesystem with
        // -xdev, and skips files of 16 MiB or more.
        val r = su("""find /vendor /odm /product /system/etc /system/vendor -xdev -type f \( -iname '*dmr*' -o -iname '*mcu*' -o -iname '*agui*' -o -iname '*extmodule*' -o -iname '*walkie*' -o -iname '*intercom*' -o -iname '*interphone*' \) -size -16M -exec ls -l {} \; 2>/dev/null""")
        String(r.second).lines().forEach { ln ->
            val parts = ln.trim().split(Regex("\\s+"))
            if (parts.size >= 8) {
                // In ls -l output the fifth field is the size. A line whose size is not numeric is
                // skipped.
                val sz = parts[4].toLongOrNull() ?: return@forEach
                val path = parts.last()
                // Libraries, init scripts and XML or JSON config files are left out even when
                // their names match.
                if (!path.endsWith(".so") && !path.endsWith(".rc") && !path.endsWith(".xml") && !path.endsWith(".json"))
                    out.put(JSONObject().put("path", path).put("size", sz))
            }
        }
        return out.toString()
    }

    @JavascriptInterface
    fun backup(pathsJson: String): String {
        val paths = JSONArray(pathsJson)
        val ts = System.currentTimeMillis()
        val dir = File(root, "set_$ts").apply { mkdirs() }
        val files = JSONArray()
        for (i in 0 until paths.length()) {
            val p = paths.getString(i)
            // only copy from the firmware partitions
            if (!p.startsWith("/vendor/") && !p.startsWith("/odm/") &&
                !p.startsWith("/product/") && !p.startsWith("/system/")) continue
            // Rejects any path with a parent-directory segment, so a listed prefix cannot be
            // escaped.
            if (p.split('/').any { it == ".." }) continue
            // Single quotes are stripped so the path cannot close the shell quoting around it.
            val (rc, data) = su("cat '${p.replace("'", "")}'")
            if (rc == 0 && data.isNotEmpty()) {
                // For example, /vendor/firmware/mcu.bin is stored as vendor_firmware_mcu.bin.
                val name = p.trimStart('/').replace('/', '_')
                File(dir, name).writeBytes(data)
                files.put(JSONObject().put("path", p).put("file", name).put("size", data.size)
                    .put("sha256", sha256(data)))
            } else {
                // Unreadable or empty files are recorded without a file name, so verify skips
                // them.
                files.put(JSONObject().put("path", p).put("error", "unreadable"))
            }
        }
        val radio = Armor26ChannelBridge.instance
        val manifest = JSONObject()
            .put("created", System.currentTimeMillis())
            .put("device", Build.MANUFACTURER + " " + Build.MODEL)
            .put("build", Build.DISPLAY)
            .put("moduleVersion", if (radio != null && radio.isOpen()) radio.version else JSONObject.NULL)
            .put("files", files)
        File(dir, "manifest.json").writeText(manifest.toString(2))
        // The set name is added only to the returned copy, not to the saved manifest.
        return manifest.put("set", dir.name).toString()
    }

    @JavascriptInterface
    fun list(): String {
        // Only directories that contain a manifest count as sets. They are returned in name order.
        val dirs = root.listFiles()?.filter { File(it, "manifest.json").exists() } ?: emptyList()
        return JSONArray(dirs.sortedBy { it.name }.map {
            JSONObject(File(it, "manifest.json").readText()).put("set", it.name)
        }).toString()
    }

    @JavascriptInterface
    fun verify(set: String): String {
        // Slashes are removed before dots, so "../x" becomes "..x" and then "x".
        val dir = File(root, set.replace("/", "").replace("..", ""))
        val m = JSONObject(File(dir, "manifest.json").readText())
        val files = m.getJSONArray("files")
        var ok = 0; var bad = 0
        val report = JSONArray()
        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i); if (!f.has("file")) continue
            val p = File(dir, f.getString("file"))
            // A missing file hashes to "missing", which never equals a hex digest, so it counts as
            // bad.
            val hash = if (p.exists()) sha256(p.readBytes()) else "missing"
            val match = hash == f.getString("sha256")
            if (match) ok++ else bad++
            report.put(JSONObject().put("file", f.getString("file")).put("ok", match))
        }
        return JSONObject().put("set", set).put("ok", ok).put("bad", bad).put("files", report).toString()
    }

    @JavascriptInterface
    fun exportToDownloads(set: String): String {
        val dir = File(root, set.replace("/", "").replace("..", ""))
        if (!dir.isDirectory) return ""
        val dest = "/sdcard/Download/DorsaVo_fw_backup/${dir.name}"
        // The copy uses su. The glob copies the manifest along with the firmware files.
        val cmd = "mkdir -p '$dest' && cp '${dir.absolutePath}'/* '$dest'/"
        val (rc, _) = su(cmd)
        return if (rc == 0) dest else ""
    }
}
