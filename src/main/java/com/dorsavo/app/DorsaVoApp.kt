/*
 * Process-wide startup that, in order, requests hidden API exemptions, loads and starts PTT
 * handling, and registers the app's notification channels before any activity is created.
 */
package com.dorsavo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.RingtoneManager
import android.os.Build

import org.lsposed.hiddenapibypass.HiddenApiBypass

class DorsaVoApp : Application() {
  override fun onCreate() {
    super.onCreate()
    // Android 9+: lift the hidden API restrictions.
    if (Build.VERSION.SDK_INT >= 28) {
      // Any Throwable from the exemption call is swallowed, so startup continues even if it fails.
      try { HiddenApiBypass.addHiddenApiExemptions("") } catch (_: Throwable) {}
    }
    // Load the user's custom PTT pairs before starting the controller.
    PttController.loadCustomPairs(this)
    // This must follow loadCustomPairs so the controller starts with the user's pairs already
    // loaded.
    PttController.start(this)
    ensureNotificationChannels()
  }

  /**
   * Creates the notification channels at app start if they don't exist
   * yet. Three channels:
   *  - radio_keepalive — radio session in the background
   *  - messages — direct messages
   *  - social — friends' activity
   */
  private fun ensureNotificationChannels() {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Each channel is created only if it is absent. An existing channel keeps whatever the user
    // changed, and Android fixes importance and sound once a channel is created.
    if (nm.getNotificationChannel("radio_keepalive") == null) {
      nm.createNotificationChannel(NotificationChannel(
        "radio_keepalive", "Radio session",
        NotificationManager.IMPORTANCE_LOW).apply {
          setDescription("Keeps the radio session alive while the app is in the background.")
          setShowBadge(false)
        })
    }
    if (nm.getNotificationChannel("messages") == null) {
      nm.createNotificationChannel(NotificationChannel(
        "messages", "Direct messages",
        NotificationManager.IMPORTANCE_HIGH).apply {
          setDescription("Notifications when another user sends you a message.")
          // The sound is the default notification ringtone, with null audio attributes.
          setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
          enableLights(true)
          enableVibration(true)
        })
    }
    if (nm.getNotificationChannel("social") == null) {
      nm.createNotificationChannel(NotificationChannel(
        "social", "Friend activity",
        NotificationManager.IMPORTANCE_DEFAULT).apply {
          setDescription("Notifications about friends coming online or other social events.")
        })
    }
  }
}
