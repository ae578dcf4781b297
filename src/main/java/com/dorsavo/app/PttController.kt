package com.dorsavo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import java.io.File

/**
 * Central hub for PTT signals: hardware broadcasts, key events, Bluetooth
 * actions and the on-screen button. Listeners register here.
 */
object PttController {

    private const val TAG = "PttController"
    private const val PREFS = "dorsavo_ptt"
    private const val PREF_CUSTOM_PAIRS = "custom_pairs_v1"
    private const val PREF_CUSTOM_KEYS = "custom_keys_v1"

    /** Typed enum for the source of the current PTT signal. */
    enum class PttSource {
        HARDWARE,
        BLUETOOTH,
        ON_SCREEN,
    }

    /** PTT state change callback. */
    fun interface Listener {
        fun onPttStateChanged(pressed: Boolean, source: PttSource)
    }

    /**
     * Discovery observer: fires for every candidate broadcast action received
     * while discovery is running, telling whether it is already a known PTT action.
     */
    fun interface DiscoveryListener {
        fun onActionObserved(action: String, isAlreadyKnown: Boolean)
    }

    @Volatile
    private var pressed: Boolean = false

    private var receiver: BroadcastReceiver? = null
    private var discoveryReceiver: BroadcastReceiver? = null

    val STATIC_PTT_PAIRS: List<Pair<String, String>> = listOf(
        "android.intent.action.PTT.down"            to "android.intent.action.PTT.up",
        "com.android.ptt.key.down"                  to "com.android.ptt.key.up",
        "com.runbo.ptt.key.down"                    to "com.runbo.ptt.key.up",
        "com.runbo.ptt.key.down_bt"                 to "com.runbo.ptt.key.up_bt",
        "com.android.send.key.down"                 to "com.android.send.key.up",
        "com.sonim.intent.action.PTT_KEY_DOWN"      to "com.sonim.intent.action.PTT_KEY_UP",
        "com.interphone.ptt.down"                   to "com.interphone.ptt.up",
        "android.intent.action.ACTION_VIDEO_DOWN"   to "android.intent.action.ACTION_VIDEO_UP",
    )

    /** Hardware keycodes always treated as PTT keys. */
    val STATIC_PTT_KEYCODES: Set<Int> = setOf(
        KeyEvent.KEYCODE_HEADSETHOOK,
        KeyEvent.KEYCODE_CALL,
        KeyEvent.KEYCODE_CAMERA,
        KeyEvent.KEYCODE_FOCUS,
        KeyEvent.KEYCODE_F1,
        KeyEvent.KEYCODE_F2,
        KeyEvent.KEYCODE_F3,
        KeyEvent.KEYCODE_F4,
        KeyEvent.KEYCODE_F5,
        KeyEvent.KEYCODE_F6,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_ASSIST,
        KeyEvent.KEYCODE_VOICE_ASSIST,
        KeyEvent.KEYCODE_PROG_RED,
        KeyEvent.KEYCODE_PROG_GREEN,
        KeyEvent.KEYCODE_PROG_YELLOW,
        KeyEvent.KEYCODE_PROG_BLUE,
    )

    /**
     * Extra PTT keycodes, honoured only on devices that expose
     * /dev/intercom_device (see [runbo]).
     */
    private val RUNBO_PTT_KEYCODES: Set<Int> = setOf(
        302,
    )

    private val runbo: Boolean by lazy {
        File("/dev/intercom_device").exists()
    }

    private val customPairs = mutableListOf<Pair<String, String>>()

    /** User-taught keycodes (KEYEVENT path). Persisted in SharedPreferences. */
    private val customKeyCodes = mutableSetOf<Int>()

    /**
     * Action sets rebuilt in [start] from [STATIC_PTT_PAIRS] + [customPairs]
     * so [onAction] can do direct lookups. A pair whose down and up actions
     * are equal toggles the PTT state:
     *   - activeDownActions  — asymmetric pairs' "down" side
     *   - activeUpActions    — asymmetric pairs' "up" side
     *   - activeToggleActions — symmetric pairs (same token for both edges)
     */
    private val activeDownActions = HashSet<String>()
    private val activeUpActions = HashSet<String>()
    private val activeToggleActions = HashSet<String>()

    /** Extra action names added to the discovery filter. */
    var extraCandidates: List<String> = emptyList()

    /** [Listener]s notified on PTT edges; guarded by synchronizing on the list. */
    private val listeners = mutableListOf<Listener>()

    fun addListener(l: Listener) { synchronized(listeners) { if (l !in listeners) listeners.add(l) } }
    fun removeListener(l: Listener) { synchronized(listeners) { listeners.remove(l) } }

    // --- Key capture mode ---
    //
    // While set, key events and broadcasts are only logged, never dispatched.
    @Volatile
    var learning: Boolean = false

    // --- Hardware PTT debounce ---
    //
    // An edge arriving within [DEBOUNCE_MS] of the previous edge is deferred;
    // a newer edge cancels the deferred one, so only the last one applies.
    @Volatile private var lastEdgeAt: Long = 0L
    @Volatile private var lastUpAt: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingTask: Runnable? = null
    private const val DEBOUNCE_MS = 50L

    /** Restores custom PTT pairs and keycodes from prefs. */
    fun loadCustomPairs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        customKeyCodes.clear()
        prefs.getString(PREF_CUSTOM_KEYS, null)?.let { raw ->
            customKeyCodes.addAll(raw.split(',').mapNotNull { it.trim().toIntOrNull() })
        }
        val raw = prefs.getString(PREF_CUSTOM_PAIRS, null) ?: return
        customPairs.clear()
        raw
            .split('|')
            .filter { it.isNotBlank() }
            .forEach { pair ->
                val parts = pair.split(',')
                if (parts.size == 2) customPairs.add(parts[0] to parts[1])
            }
        Log.i(TAG, "Loaded ${customPairs.size} custom PTT pair(s) from prefs")
    }

    /**
     * Persist a newly-captured pair so it's active next session and in this
     * one. Duplicate captures are ignored.
     */
    fun saveCustomPair(context: Context, downAction: String, upAction: String) {
        if (customPairs.any { it.first == downAction && it.second == upAction }) return
        customPairs.add(downAction to upAction)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(PREF_CUSTOM_PAIRS, customPairs.joinToString("|") { "${it.first},${it.second}" })
            .apply()
        Log.i(TAG, "Saved custom pair: $downAction / $upAction")
    }

    /** Reset all user-learned PTT pairs and keys (does NOT touch static pairs). */
    fun clearCustomPairs(context: Context) {
        customPairs.clear()
        customKeyCodes.clear()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_CUSTOM_PAIRS)
            .remove(PREF_CUSTOM_KEYS)
            .apply()
    }

    /** Snapshot of currently-loaded custom key-pairs (for a settings UI). */
    fun currentCustomPairs(): List<Pair<String, String>> = customPairs.toList()

    /**
     * Record a keycode as a PTT key and persist it. Keycodes already in
     * [STATIC_PTT_KEYCODES] or already saved are ignored.
     */
    fun saveCustomKey(context: Context, keyCode: Int) {
        if (keyCode in STATIC_PTT_KEYCODES) return
        if (!customKeyCodes.add(keyCode)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(PREF_CUSTOM_KEYS, customKeyCodes.joinToString(","))
            .apply()
        Log.i(TAG, "Saved custom PTT key code: $keyCode (${KeyEvent.keyCodeToString(keyCode)})")
    }

    /** Snapshot of user-learned keycodes (read-only). */
    fun currentCustomKeys(): List<Int> = customKeyCodes.toList()

    /** True if the given keycode is a known/custom PTT key. */
    fun isPttKey(keyCode: Int): Boolean =
        keyCode in STATIC_PTT_KEYCODES
            || keyCode in customKeyCodes
            || (keyCode in RUNBO_PTT_KEYCODES && runbo)

    fun start(context: Context) {
        if (receiver != null) return // already started
        activeDownActions.clear()
        activeUpActions.clear()
        activeToggleActions.clear()

        val allPairs = STATIC_PTT_PAIRS + customPairs
        for ((down, up) in allPairs) {
            if (down == up) activeToggleActions += down
            else { activeDownActions += down; activeUpActions += up }
        }

        val filter = IntentFilter().apply {
            activeDownActions.forEach { addAction(it) }
            activeUpActions.forEach { addAction(it) }
            activeToggleActions.forEach { addAction(it) }
            addAction(ACTION_BT_DOWN)
            addAction(ACTION_BT_UP)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.action?.let { onAction(it) }
            }
        }.also { r ->
            if (Build.VERSION.SDK_INT >= 33) {
                androidx.core.content.ContextCompat.registerReceiver(
                    context.applicationContext, r, filter,
                    androidx.core.content.ContextCompat.RECEIVER_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.applicationContext.registerReceiver(r, filter)
            }
        }
        Log.i(TAG, "PTT receiver registered. Listening for " +
            "${activeDownActions.size} down / ${activeUpActions.size} up actions.")
    }

    fun stop(context: Context) {
        receiver?.let {
            try { context.applicationContext.unregisterReceiver(it) } catch (_: Exception) { }
        }
        receiver = null
    }

    /** Called from on-screen button (HW events bypass this). */
    fun onScreenPtt(pressed: Boolean) {
        dispatchEdge(pressed, PttSource.ON_SCREEN)
    }

    /**
     * General key event gate. Returns true if the event was consumed as a
     * PTT edge (so the caller's default handler doesn't run).
     *
     * While [learning] is set the event is only logged to RfLog and never
     * dispatched; it is then not consumed.
     */
    fun handleKeyEvent(keyCode: Int, isDown: Boolean): Boolean {
        RfLog.add("key $keyCode ${if (isDown) "down" else "up"}${if (isPttKey(keyCode)) " (ptt)" else ""}")
        return when {
            !learning && isPttKey(keyCode) -> {
                dispatchEdge(isDown, PttSource.HARDWARE)
                true
            }
            else -> false
        }
    }

    /**
     * Broadcast action entry point, called by the PTT receiver.
     *
     * While [learning] is set the action is LOG-ONLY — the normally mapped
     * behavior is suppressed entirely (NO dispatchEdge).
     */
    internal fun onAction(action: String) {
        RfLog.add("broadcast $action")
        if (learning) return // log-only; never dispatch while learning
        when {
            action in activeToggleActions -> dispatchEdge(!pressed, PttSource.HARDWARE)
            action in activeDownActions -> dispatchEdge(true, PttSource.HARDWARE)
            action in activeUpActions -> dispatchEdge(false, PttSource.HARDWARE)
            action == ACTION_BT_DOWN -> dispatchEdge(true, PttSource.BLUETOOTH)
            action == ACTION_BT_UP -> dispatchEdge(false, PttSource.BLUETOOTH)
            else -> Log.v(TAG, "Ignored action: $action")
        }
    }

    /** Gate, debounce, and notify listeners of a state transition. */
    private fun dispatchEdge(newPressed: Boolean, source: PttSource) {
        val now = SystemClock.elapsedRealtime()
        val sincePrev = now - lastEdgeAt
        lastEdgeAt = now

        // A HARDWARE down within 300 ms of the last release is treated as
        // switch bounce and dropped.
        val justReleased = now - lastUpAt < 300L
        if (newPressed && source == PttSource.HARDWARE && !pressed && justReleased) {
            RfLog.add("ptt down from $source ignored (just released)")
            return
        }

        // A new edge cancels a deferred one, also when it restores the current state.
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
        // --- Debounce repeated same-state edges ---
        if (newPressed == pressed) {
            RfLog.add("ptt edge ${if (newPressed) "down" else "up"} from $source dropped (already)")
            return
        }
        // If the state edge is far from the previous edge, act immediately.
        if (sincePrev < DEBOUNCE_MS) {
            // Defer so that a rapid follow-up edge can cancel this one
            pendingTask = Runnable { applyState(newPressed, source) }
            mainHandler.postDelayed(pendingTask!!, DEBOUNCE_MS - sincePrev)
        } else {
            applyState(newPressed, source)
        }
    }

    private fun applyState(newPressed: Boolean, source: PttSource) {
        RfLog.add(
            "ptt ${if (newPressed) "DOWN" else "UP"} from $source" +
                if (newPressed == pressed) " (ignored: already)" else ""
        )
        if (newPressed == pressed) return
        pressed = newPressed
        if (!newPressed) lastUpAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "PTT ${if (newPressed) "DOWN" else "UP"} (source=$source)")
        val snapshot = synchronized(listeners) { listeners.toList() }
        for (l in snapshot) {
            try {
                l.onPttStateChanged(newPressed, source)
            } catch (e: Exception) {
                Log.w(TAG, "Listener threw", e)
            }
        }
    }

    // --- PTT discovery mode ---

    fun startDiscovery(context: Context, listener: DiscoveryListener) {
        stopDiscovery(context)
        val candidates = listOf(
            "android.intent.action.PTT.down", "android.intent.action.PTT.up",
            "com.android.ptt.key.down", "com.android.ptt.key.up",
            "com.interphone.ptt.down", "com.interphone.ptt.up",
            "android.intent.action.ACTION_VIDEO_DOWN", "android.intent.action.ACTION_VIDEO_UP",
            "com.android.sq.key.down", "com.android.sq.key.up",
            "com.runbo.sq.key.down", "com.runbo.sq.key.up",
            "com.android.knobkey.channel", "dmr.knob.TIMER",
            "com.crosscall.action.PTT.down", "com.crosscall.action.PTT.up",
            "com.kyocera.ptt.down", "com.kyocera.ptt.up",
            "com.zello.ptt.down", "com.zello.ptt.up",
            "com.inrico.ptt.down", "com.inrico.ptt.up",
            "com.ruggear.ptt.down", "com.ruggear.ptt.up",
            "com.uniwa.ptt.down", "com.uniwa.ptt.up",
            "com.unihertz.ptt.down", "com.unihertz.ptt.up",
            "com.serene.action.PTT.down", "com.serene.action.PTT.up",
            "com.android.action.PTT.down", "com.android.action.PTT.up",
            "dmr.play.DMR_REVC_START", "dmr.play.DMR_REVC_END",
            "dmr.play.SEND_START", "dmr.play.SEND_END",
            "android.intent.action.PTT_DOWN", "android.intent.action.PTT_UP",
            "android.intent.action.PTT", "android.intent.action.PTT_KEY",
            "android.intent.action.PTT.KEY_DOWN", "android.intent.action.PTT.KEY_UP",
            "android.intent.action.PTT_KEY_DOWN", "android.intent.action.PTT_KEY_UP",
            "android.intent.action.PTTKEY_DOWN", "android.intent.action.PTTKEY_UP",
            "android.intent.action.ptt.down", "android.intent.action.ptt.up",
            "android.intent.action.SIDE_KEY_DOWN", "android.intent.action.SIDE_KEY_UP",
            "android.intent.action.SOS_KEY_DOWN", "android.intent.action.SOS_KEY_UP",
            "android.intent.action.SOS.down", "android.intent.action.SOS.up",
            "android.intent.action.FUNCTION_KEY_DOWN", "android.intent.action.FUNCTION_KEY_UP",
            "android.intent.action.F1.down", "android.intent.action.F1.up",
            "android.intent.action.F2.down", "android.intent.action.F2.up",
            "android.intent.action.CUSTOM_KEY_DOWN", "android.intent.action.CUSTOM_KEY_UP",
            "android.intent.action.PROGRAMMABLE_KEY_DOWN", "android.intent.action.PROGRAMMABLE_KEY_UP",
            "android.intent.action.XPOC_KEY_DOWN", "android.intent.action.XPOC_KEY_UP",
            "com.android.action.PTT", "com.android.ptt.down", "com.android.ptt.up",
            "com.android.ptt.key", "com.android.extKey.ptt.down", "com.android.extKey.ptt.up",
            "com.android.sos.key.down", "com.android.sos.key.up",
            "com.android.fn.key.down", "com.android.fn.key.up",
            "com.sonim.intent.action.PTT_KEY_DOWN", "com.sonim.intent.action.PTT_KEY_UP",
            "com.sonimtech.intent.action.PTT_KEY_DOWN", "com.sonimtech.intent.action.PTT_KEY_UP",
            "com.sonim.intent.action.YELLOW_KEY_DOWN", "com.sonim.intent.action.YELLOW_KEY_UP",
            "com.agold.ptt.down", "com.agold.ptt.up",
            "com.agm.ptt.down", "com.agm.ptt.up",
            "com.syvezo.ptt.down", "com.syvezo.ptt.up",
            "com.syvezo.action.PTT_DOWN", "com.syvezo.action.PTT_UP",
            "com.doogee.ptt.down", "com.doogee.ptt.up",
            "com.oukitel.ptt.down", "com.oukitel.ptt.up",
            "com.blackview.ptt.down", "com.blackview.ptt.up",
            "com.cat.ptt.down", "com.cat.ptt.up",
            "com.bullitt.ptt.down", "com.bullitt.ptt.up",
            "com.hytera.ptt.down", "com.hytera.ptt.up",
            "com.hytera.action.PTT_DOWN", "com.hytera.action.PTT_UP",
            "com.motorolasolutions.ptt.down", "com.motorolasolutions.ptt.up",
            "com.anysecu.ptt.down", "com.anysecu.ptt.up",
            "com.anysecu.action.PTT_DOWN", "com.anysecu.action.PTT_UP",
            "com.boxchip.ptt.down", "com.boxchip.ptt.up",
            "com.jwt.ptt.down", "com.jwt.ptt.up",
            "com.dfl.ptt.down", "com.dfl.ptt.up",
            "com.toooair.ptt.down", "com.toooair.ptt.up",
            "com.realptt.ptt.down", "com.realptt.ptt.up",
            "com.poc.ptt.down", "com.poc.ptt.up",
            "com.poc.action.PTT_DOWN", "com.poc.action.PTT_UP",
            "com.dmr.ptt.down", "com.dmr.ptt.up",
            "com.sunyard.ptt.down", "com.sunyard.ptt.up",
            "com.ecom.ptt.down", "com.ecom.ptt.up",
            "com.android.intent.action.PTT_DOWN", "com.android.intent.action.PTT_UP",
            "com.mediatek.ptt.down", "com.mediatek.ptt.up",
            "com.sprd.ptt.down", "com.sprd.ptt.up",
            "com.qualcomm.ptt.down", "com.qualcomm.ptt.up",
            "dmr.ptt.down", "dmr.ptt.up",
            "com.android.ptt.long.press", "com.android.ptt.short.press",
        ) + extraCandidates
        val filter = IntentFilter().apply {
            candidates.forEach { addAction(it) }
        }
        val allKnown = (STATIC_PTT_PAIRS.flatMap { listOf(it.first, it.second) } +
            customPairs.flatMap { listOf(it.first, it.second) }).toSet()
        discoveryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                listener.onActionObserved(action, action in allKnown)
            }
        }.also { r ->
            if (Build.VERSION.SDK_INT >= 33) {
                androidx.core.content.ContextCompat.registerReceiver(
                    context.applicationContext, r, filter,
                    androidx.core.content.ContextCompat.RECEIVER_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.applicationContext.registerReceiver(r, filter)
            }
        }
        Log.i(TAG, "Discovery mode ON (${candidates.size} candidate actions)")
    }

    fun stopDiscovery(context: Context) {
        discoveryReceiver?.let {
            try { context.applicationContext.unregisterReceiver(it) } catch (_: Exception) { }
        }
        discoveryReceiver = null
    }

    /** Broadcast actions for Bluetooth PTT edges. */
    const val ACTION_BT_DOWN = "com.dorsavo.app.bt.down"
    const val ACTION_BT_UP   = "com.dorsavo.app.bt.up"
}
