/*
 * Foreground service that keeps the radio session alive in the background. Its one notification,
 * on the radio_keepalive channel that DorsaVoApp creates, shows the call on the air: the caller
 * and talkgroup while someone is keying, the last talkgroup when idle, and the plain session text
 * otherwise. The companion's calls start the service with an action and the call's fields; each
 * start re-posts the notification.
 */
package com.dorsavo.app

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class RadioService : Service() {

    companion object {
        private const val CHANNEL = "radio_keepalive"
        private const val NOTIF_ID = 1001
        private const val ACTION_CALL = "com.dorsavo.app.radio.CALL"
        private const val ACTION_IDLE = "com.dorsavo.app.radio.IDLE"
        private const val ACTION_CLEAR = "com.dorsavo.app.radio.CLEAR"

        fun start(ctx: Context) = send(ctx, Intent(ctx, RadioService::class.java))

        fun setActiveCall(ctx: Context, callsign: String, name: String, tgName: String, network: String) =
            send(ctx, Intent(ctx, RadioService::class.java).setAction(ACTION_CALL)
                .putExtra("callsign", callsign).putExtra("name", name)
                .putExtra("tg_name", tgName).putExtra("network", network))

        fun setIdle(ctx: Context, tgName: String, network: String) =
            send(ctx, Intent(ctx, RadioService::class.java).setAction(ACTION_IDLE)
                .putExtra("tg_name", tgName).putExtra("network", network))

        fun clearActiveCall(ctx: Context) =
            send(ctx, Intent(ctx, RadioService::class.java).setAction(ACTION_CLEAR))

        private fun send(ctx: Context, i: Intent) = ContextCompat.startForegroundService(ctx, i)
    }

    private var title: String? = null
    private var text: String? = null
    private var sub: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val i = intent ?: Intent()
        val tg = i.getStringExtra("tg_name") ?: ""
        val net = i.getStringExtra("network") ?: ""
        when (i.action) {
            ACTION_CALL -> {
                val call = i.getStringExtra("callsign") ?: ""
                val name = i.getStringExtra("name") ?: ""
                title = if (name.isNotEmpty()) "$call · $name" else call
                text = listOf(tg, net).filter { it.isNotEmpty() }.joinToString(" · ")
                sub = null
            }
            // Idle keeps the session text with the talkgroup the session listens to below it.
            ACTION_IDLE -> { title = null; text = null; sub = listOf(tg, net).filter { it.isNotEmpty() }.joinToString(" · ") }
            ACTION_CLEAR -> { title = null; text = null; sub = null }
        }
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTIF_ID, build())
        return START_STICKY
    }

    private fun build(): Notification {
        // Tapping brings the app's launcher activity to the front.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(title ?: getString(R.string.app_name))
            .setContentText(text ?: getString(R.string.notif_session_active))
            .setSubText(sub?.ifEmpty { null })
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
