/*
 * Stand-in for the app's update server (the real feed host can't be had): an https server on
 * 127.0.0.1 with a certificate of its own, made by the JDK's keytool for the address 127.0.0.1 on
 * each start. start() makes this JVM trust that certificate and points the app's feed at the
 * server through the dorsavo.updateFeed property (Updater reads it; a phone has no such property
 * and keeps its feed). It serves /version.json (versionCode, versionName, url, sha256, notes,
 * required) and the published apk at /DorsaVo.apk.
 */
package com.dorsavo.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class UpdateFeed(var versionCode: Int, var versionName: String, var apk: ByteArray) : AutoCloseable {
    /** The published checksum: the apk's real SHA-256 unless set otherwise. */
    var sha256: String = ""
    val requests = mutableListOf<String>()
    private lateinit var server: HttpsServer

    fun start(): UpdateFeed {
        val pass = "stand-in".toCharArray()
        val file = File.createTempFile("feed", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-alias", "feed",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(pass))
            .redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
        file.delete()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("feed", keys.getCertificate("feed")) }
        val serverCtx = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, pass) }.keyManagers, null, null)
        }
        val clientCtx = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCtx.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverCtx)
        val base = "https://127.0.0.1:${server.address.port}"
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(requests) { requests += path }
            val body = when (path) {
                "/version.json" -> JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("url", "$base/DorsaVo.apk").put("notes", "Stand-in build $versionName")
                    .put("required", false)
                    .put("sha256", sha256.ifEmpty { MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) } })
                    .toString().toByteArray()
                "/DorsaVo.apk" -> apk
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.use { o -> o.write(it) } }
            ex.close()
        }
        server.start()
        System.setProperty("dorsavo.updateFeed", "$base/version.json")
        return this
    }

    override fun close() { server.stop(0); System.clearProperty("dorsavo.updateFeed") }
}
