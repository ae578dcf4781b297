/*
 * Receives Firebase Cloud Messaging pushes and token rotations. Data payloads with an event key go
 * to RadioService's static call-state setters. All other data payloads become system notifications
 * on one of two channels, and ensureChannels runs before each post to create any that are missing.
 * New tokens are cached in private SharedPreferences and, when a stored auth JWT exists, posted to
 * the backend on a background thread. Notification ids come from hashes of the thread id, the
 * callsign or the title plus body, so a repeat for the same key replaces the earlier notification
 * instead of stacking.
 */
package com.dorsavo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * FirebaseMessagingService — handles push data messages from the DorsaVo
 * backend:
 *
 *   • Caller events (payload carries an `event` key) update the RadioService
 *       active-call / idle state.
 *
 *   • Direct messages (`type='message'`) are shown as a heads-up
 *       notification with sound, vibration and the body preview.  Tapping
 *       opens MainActivity with `notification_type` and `thread_id` extras.
 *
 *   • Friend-online alerts (`type='friend_online'`).
 *
 *   • Any other type is shown as a generic notification; `typing` is ignored.
 *
 * Channels:
 *   - messages  → HIGH importance, sound + vibration
 *   - social    → DEFAULT importance
 */
class DorsavoMessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_SOCIAL   = "social"
        /**
         * The token and the JWT share one private preference file; this class only reads
         * PREF_AUTH_JWT, and the upload is skipped until a value is present under that key.
         */
        private const val PREFS       = "dorsavo_fcm"
        private const val PREF_TOKEN  = "fcm_token"
        private const val PREF_AUTH_JWT = "auth_jwt"
        private const val SAVE_TOKEN_URL =
            "https://api.radioweb.example/roip/auth_api.php?action=save_fcm_token"
        private const val TAG = "DorsavoMessagingSvc"
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "onNewToken length=${token.length}")
        // The token is saved before the upload attempt, so it stays available locally even when no
        // JWT is stored or the request fails.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PREF_TOKEN, token).apply()
        tryDirectUpload(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without a data payload end here, so a notification-only push posts nothing from
        // this method.
        if (data.isEmpty()) return
        Log.d(TAG, "onMessageReceived data=$data")

        // The event key takes precedence: a payload carrying both event and type is handled as a
        // caller event and never produces a notification.
        if (data.containsKey("event")) {
            // Caller-COS event.
            handleCallerEvent(data)
            return
        }

        handleAlert(data)
    }

    private fun handleCallerEvent(data: Map<String, String>) {
        val callsign = data["callsign"] ?: ""
        val name     = data["name"]     ?: ""
        val tgName   = data["tg_name"]  ?: ""
        val network  = data["network"]  ?: ""
        // Only the exact string "1" counts as dismiss; any other value, such as "true", falls
        // through to the callsign check.
        val dismiss  = data["dismiss"] == "1"
        // Dismiss wins over a callsign; with no dismiss and an empty or missing callsign, the
        // state goes idle using only tg_name and network.
        if (dismiss) {
            RadioService.clearActiveCall(applicationContext)
        } else if (callsign.isNotEmpty()) {
            RadioService.setActiveCall(applicationContext, callsign, name, tgName, network)
        } else {
            RadioService.setIdle(applicationContext, tgName, network)
        }
    }

    private fun handleAlert(data: Map<String, String>) {
        // A missing type defaults to "alert", which no branch below matches, so it reaches the
        // generic notification; a missing title falls back to the app name.
        val type  = data["type"]  ?: "alert"
        val title = data["title"] ?: getString(R.string.app_name)
        val body  = data["body"]  ?: ""
        when (type) {
            // ── Direct message from another operator ──────────────
            "message" -> {
                val threadId = data["thread_id"]
                showMessageNotification(title, body, threadId)
            }
            // ── Friend coming online ───────────────────────────────
            "friend_online" -> showFriendOnlineNotification(title, body, data)
            // ── Quiet kinds ────────────────────────────────────────
            "typing" -> { /* no notification */ }
            else     -> showGenericNotification(title, body)
        }
    }

    /**
     * Render a direct-message heads-up notification.
     *
     * `IMPORTANCE_HIGH` channel ⇒ Android shows the on-screen popup
     * banner AND plays the system notification sound + vibrates.
     * Tapping the notification launches MainActivity with
     * `notification_type='message'` and `thread_id` extras.
     */
    private fun showMessageNotification(title: String, body: String, threadId: String?) {
        ensureChannels()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Deep-link extras for MainActivity.
        //   thread_id           : optional
        //   notification_type   : 'message'
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("thread_id", threadId)
            putExtra("notification_type", "message")
        }
        // Using the thread id as the request code keeps one PendingIntent per thread. With
        // FLAG_UPDATE_CURRENT, a newer message in the same thread overwrites the earlier intent's
        // extras. All messages without a thread share code 0.
        val pi = PendingIntent.getActivity(
            this,
            threadId?.hashCode() ?: 0,  // distinct requestCode per thread
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The same thread gives the same id, so a newer message replaces that thread's
        // notification. Without a thread, masking keeps the millisecond clock non-negative before
        // truncation to Int, e.g. 0x1_8000_0001 and 0x7FFFFFFF gives 1.
        val notifId = threadId?.hashCode()
            ?: (System.currentTimeMillis() and 0x7FFFFFFFL).toInt()

        val n = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        nm.notify(notifId, n)
        Log.i(TAG, "Posted message notification thread=$threadId")
    }

    private fun showFriendOnlineNotification(title: String, body: String, data: Map<String, String>) {
        ensureChannels()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A missing callsign becomes "", whose hash is 0, so all such alerts share request code
        // and notification id 0 and replace each other.
        val callsign = data["callsign"] ?: ""

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_type", "friend_online")
            putExtra("callsign", callsign)
        }
        val pi = PendingIntent.getActivity(
            this,
            callsign.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val n = NotificationCompat.Builder(this, CHANNEL_SOCIAL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // This uses the same callsign hash as the request code, so a second online alert for the
        // same callsign replaces the first.
        nm.notify(callsign.hashCode(), n)
    }

    private fun showGenericNotification(title: String, body: String) {
        ensureChannels()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val n = NotificationCompat.Builder(this, CHANNEL_SOCIAL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // An identical title and body reuse one id, so duplicate pushes collapse into a single
        // notification, while distinct texts stack.
        nm.notify((title + body).hashCode(), n)
    }

    /**
     * Channels are created only when absent. Android keeps a channel's importance, sound and
     * vibration fixed after creation, so editing the values here does not change channels that
     * already exist.
     */
    private fun ensureChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            val ch = NotificationChannel(
                CHANNEL_MESSAGES,
                "Direct messages",
                NotificationManager.IMPORTANCE_HIGH,
            )
            ch.description = "Notifications when another user sends you a message."
            ch.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                null,
            )
            ch.enableLights(true)
            ch.enableVibration(true)
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CHANNEL_SOCIAL) == null) {
            val ch = NotificationChannel(
                CHANNEL_SOCIAL,
                "Friend activity",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            ch.description = "Notifications about friends and other social events."
            nm.createNotificationChannel(ch)
        }
    }

    private fun tryDirectUpload(fcmToken: String) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Without a stored JWT the method returns before any network work; the token saved in
        // onNewToken remains in preferences.
        val jwt = prefs.getString(PREF_AUTH_JWT, null) ?: return
        // A separate thread keeps the blocking HTTP call off the caller's thread. There is no
        // retry, so a failure is only logged.
        Thread {
            try {
                val conn = URL(SAVE_TOKEN_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $jwt")
                conn.doOutput = true
                // Connect and read are each capped at 5 s, so a stalled server ends the thread
                // through the catch below.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // The JSON body pairs the new token with this app's package name.
                val body = JSONObject()
                    .put("fcm_token", fcmToken)
                    .put("package", packageName)
                    .toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode completes the request and waits for the status line; only
                // the status is logged and the response body is never read.
                Log.i(TAG, "save_fcm_token rotation HTTP=${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Token upload failed", e)
            }
        }.start()
    }
}
