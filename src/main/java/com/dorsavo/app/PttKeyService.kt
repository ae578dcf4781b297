/*
 * Turns hardware key presses into push-to-talk actions through an accessibility service that asks
 * to filter key events once it is connected. Keys that PttController recognises are consumed and
 * reported as press or release. All other keys pass through to the system, and so does every key
 * while PttController is learning. The running flag tracks whether the service is connected, and
 * isEnabled checks the system's list of enabled services.
 */
package com.dorsavo.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Captures PTT keys through an AccessibilityService that filters KeyEvents.
 *
 * Enable it in Settings → Accessibility → DorsaVo.
 */
class PttKeyService : AccessibilityService() {

    companion object {
        private const val TAG = "PttKeyService"
        @Volatile var running = false

        fun isEnabled(context: Context): Boolean {
            val want = ComponentName(context, PttKeyService::class.java).flattenToString()
            val list = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            // The setting is a colon-separated list of flattened component names, so a
            // case-insensitive match on this service's own entry means the user has enabled it.
            return list.split(':').any { it.equals(want, ignoreCase = true) }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Ask for key events to be filtered.
        serviceInfo = serviceInfo.apply {
            flags = flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        }
        PttController.loadCustomPairs(this)
        running = true
        Log.i(TAG, "PTT key service connected")
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (PttController.learning) return false
        if (!PttController.isPttKey(event.keyCode)) return false
        when (event.action) {
            // Auto-repeat downs are ignored so that holding the key gives one press, while every
            // release is reported.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                PttController.handleKeyEvent(event.keyCode, true)
            }
            KeyEvent.ACTION_UP ->
                PttController.handleKeyEvent(event.keyCode, false)
        }
        return true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }
}
