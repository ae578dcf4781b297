/*
 * Screen for setting up PTT inputs: it lists the built-in buttons, learns custom keys and signals,
 * accepts typed signal names and shows whether background PTT is on. While learning, key presses
 * come in through dispatchKeyEvent and signals through onActionObserved. A key is offered when the
 * same key is released; signals are collected in seenActions until 1.5 s pass with no new one,
 * then offerSignals turns them into a press/release pair or a toggle. The offering flag stops
 * capture while a dialog is up, and resetCapture clears the capture state on start and stop.
 */
package com.dorsavo.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorsavo.app.databinding.ActivityPttSetupBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PTT button setup:
 *
 *   1. Built-in buttons, listed explicitly.
 *   2. Custom buttons learned here from key presses or observed signals,
 *      or typed in by hand.
 *   3. Background PTT (the accessibility service), with a button that opens
 *      the accessibility settings.
 */
class PttSetupActivity : AppCompatActivity(), PttController.DiscoveryListener {

    /**
     * Bound in onCreate; every other method reads views through it, so none may run before
     * setContentView.
     */
    private lateinit var viewBinding: ActivityPttSetupBinding
    /**
     * True between startLearning and stopLearning; key and signal capture run only while it is
     * set.
     */
    private var discoveryActive = false
    /**
     * Millisecond resolution so that close key-down, key-up and signal entries in the log can be
     * told apart.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    /**
     * Main-thread handler that runs the settle delay; removing callbacks from it cancels a pending
     * offer.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Key code pressed down and not yet released. */
    private var keyDown: Int? = null
    /** Signals seen since the last offer, held until the settle delay passes. */
    private val seenActions = mutableListOf<String>()
    /**
     * The pending offerSignals runnable, or null when nothing is waiting; it is replaced on each
     * new signal.
     */
    private var settle: Runnable? = null
    /** A training or manual offer dialog is up. Gate everything on this. */
    private var offering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityPttSetupBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.ptt_setup_title)

        // Each built-in pair is shown as its down signal over its up signal, followed by one line
        // of key names.
        viewBinding.staticList.text = PttController.STATIC_PTT_PAIRS.joinToString("\n") { (down, up) ->
            "  • $down\n    $up"
        } + "\n  • Keys: " + PttController.STATIC_PTT_KEYCODES.joinToString(", ") { keyName(it) }

        renderCustomList()

        viewBinding.btnDetect.setOnClickListener { toggleDiscovery() }
        // Clearing changes the signals the listener must watch, so it is restarted before the list
        // is redrawn.
        viewBinding.btnClearCustom.setOnClickListener {
            PttController.clearCustomPairs(this)
            restartListener()
            renderCustomList()
            Toast.makeText(
                this,
                "Custom buttons cleared",
                Toast.LENGTH_SHORT
            ).show()
        }
        viewBinding.btnAddAction.setOnClickListener { addManualAction() }
        // If no activity handles the accessibility settings intent, a toast gives the menu path to
        // follow by hand.
        viewBinding.btnBackground.setOnClickListener {
            try {
                startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Open Settings > Accessibility > DorsaVo PTT button",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        viewBinding.discoveryLog.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because the user may come back from the accessibility settings
        // with the service switched on or off.
        renderBackground()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) { finish(); true } else super.onOptionsItemSelected(item)

    override fun onPause() {
        super.onPause()
        // Learning is stopped when the screen leaves the foreground so that discovery and the
        // learning flag do not outlive the screen.
        if (discoveryActive) stopLearning()
    }

    private fun toggleDiscovery() {
        if (discoveryActive) stopLearning() else startLearning()
    }

    private fun startLearning() {
        // Also watch the signals of the custom buttons already saved.
        PttController.extraCandidates =
            PttController.currentCustomPairs().flatMap { listOf(it.first, it.second) }.distinct()
        // The controller is put into learning mode before discovery starts, and stopLearning
        // undoes the two calls in reverse order.
        PttController.learning = true
        PttController.startDiscovery(this, this)
        discoveryActive = true
        // Leftover key or signal state from an earlier run must not produce an offer in this one.
        resetCapture()
        viewBinding.btnDetect.text = getString(R.string.ptt_detect_stop)
        viewBinding.discoveryStatus.text = getString(R.string.ptt_detect_active_status)
        viewBinding.discoveryLog.text = ""
    }

    private fun stopLearning() {
        PttController.stopDiscovery(this)
        PttController.learning = false
        discoveryActive = false
        resetCapture()
        viewBinding.btnDetect.text = getString(R.string.ptt_detect_start)
        viewBinding.discoveryStatus.text = getString(R.string.ptt_detect_idle_status)
    }

    private fun resetCapture() {
        keyDown = null
        seenActions.clear()
        // A queued settle runnable is cancelled so offerSignals cannot fire after learning stops.
        settle?.let { main.removeCallbacks(it) }
        settle = null
    }

    private fun log(line: String) {
        viewBinding.discoveryLog.append("[${timeFmt.format(Date())}] $line\n")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When not learning, or while a dialog is up, keys behave normally so the dialog buttons
        // still work.
        if (!discoveryActive || offering) return super.dispatchKeyEvent(event)
        val code = event.keyCode
        // Back is never captured, so the user can always leave the screen.
        if (code == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        when (event.action) {
            // Auto-repeat downs (repeatCount above 0) are ignored, so holding a button logs only
            // one press.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                keyDown = code
                val known = if (PttController.isPttKey(code)) " [already PTT]" else " [NEW]"
                log("key down  ${keyName(code)}$known")
                viewBinding.discoveryStatus.text = getString(R.string.ptt_detect_release)
            }
            KeyEvent.ACTION_UP -> {
                log("key up    ${keyName(code)}")
                // A key is offered only when its release matches the last key pressed; pressing A,
                // then B, then releasing A leaves keyDown as B, so A is not offered.
                if (keyDown == code) {
                    keyDown = null
                    offerKey(code)
                }
            }
        }
        // Consume every other key while learning.
        return true
    }

    override fun onActionObserved(action: String, isAlreadyKnown: Boolean) {
        // The work runs on the main thread, where the views, seenActions and the handler are used.
        runOnUiThread {
            if (!discoveryActive || offering) return@runOnUiThread
            log("signal    $action" + if (isAlreadyKnown) " [known]" else " [NEW]")
            seenActions.add(action)
            if (seenActions.size == 1) {
                viewBinding.discoveryStatus.text = getString(R.string.ptt_detect_release)
            }
            // Debounce: each signal pushes the offer back, so signals at 0 ms and 300 ms give one
            // offer at about 1800 ms that covers both.
            settle?.let { main.removeCallbacks(it) }
            Runnable { offerSignals() }.also { settle = it; main.postDelayed(it, 1500) }
        }
    }

    /** Offers a pressed and released key as a custom PTT key. */
    private fun offerKey(code: Int) {
        // A key offer drops any pending signal offer, so one button never produces two dialogs.
        settle?.let { main.removeCallbacks(it) }
        seenActions.clear()
        // A built-in or saved key only updates the status text, and no dialog is opened.
        if (PttController.isPttKey(code)) {
            viewBinding.discoveryStatus.text =
                "${keyName(code)} is already a PTT button. Press another button, or Stop."
            return
        }
        offer(
            "Use this button as PTT?",
            "Key: ${keyName(code)} (code $code)"
        ) {
            PttController.saveCustomKey(this, code)
            renderCustomList()
            Toast.makeText(
                this,
                if (PttKeyService.isEnabled(this)) "Saved. It works from anywhere."
                else "Saved. It works while DorsaVo is on screen. Turn on background PTT below to use it from anywhere.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun offerSignals() {
        // The runnable has fired, so it is cleared before resetCapture or onActionObserved can try
        // to remove it.
        settle = null
        val signals = seenActions.toList()
        seenActions.clear()
        if (signals.isEmpty()) return
        // distinct keeps the order in which signals were first seen, so [a, b, a, b] becomes [a,
        // b] with a as press and b as release; any third distinct signal is ignored.
        val distinct = signals.distinct()
        // Two signals: a press/release pair. One signal repeated: a toggle.
        val down: String
        val up: String
        val detail: String
        if (distinct.size >= 2) {
            down = distinct[0]
            up = distinct[1]
            detail = "press: ${distinct[0]}\nrelease: ${distinct[1]}"
        } else {
            down = distinct[0]
            up = distinct[0]
            detail = "signal: ${distinct[0]}\n(the same signal on press and release, so each one switches PTT on or off)"
        }
        // A pair matches only on both its down and its up signal, so a toggle a/a is not the same
        // as a pair a/b.
        val alreadyKnown = PttController.STATIC_PTT_PAIRS.any { it.first == down && it.second == up } ||
            PttController.currentCustomPairs().any { it.first == down && it.second == up }
        if (alreadyKnown) {
            viewBinding.discoveryStatus.text =
                "That button is already a PTT button. Press another button, or Stop."
            return
        }
        offer("Use this button as PTT?", detail) {
            // The listener is restarted after saving a pair, but not after saving a key, so the
            // new signals are watched right away.
            PttController.saveCustomPair(this, down, up)
            restartListener()
            renderCustomList()
            Toast.makeText(this, "Saved. It works now, in the background too.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun offer(title: String, detail: String, onSave: () -> Unit) {
        // Set before the dialog is shown, so keys and signals that arrive while it is open are not
        // captured.
        offering = true
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(detail)
            .setPositiveButton("Save") { _, _ -> onSave() }
            .setNegativeButton("Discard", null)
            .setOnDismissListener {
                // The dismiss listener runs after Save, after Discard and after cancel, so
                // offering is always cleared.
                offering = false
                if (discoveryActive) viewBinding.discoveryStatus.text = getString(R.string.ptt_detect_active_status)
            }
            .show()
    }

    private fun addManualAction() {
        val action = viewBinding.manualAction.text.toString().trim()
        // Accepts 3 to 200 letters, digits, underscores, dots, dollar signs or hyphens; spaces and
        // other punctuation are rejected.
        val valid = action.matches(Regex("^[A-Za-z0-9_.\$-]{3,200}$"))
        if (!valid) {
            Toast.makeText(
                this,
                "Type the signal name exactly, e.g. com.vendor.ptt.down",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A name ending in a known down token pairs with its up token.
        // Otherwise save as a toggle: each signal switches PTT on or off.
        val suffixes = listOf(".down" to ".up", "_DOWN" to "_UP", ".DOWN" to ".UP",
            "_down" to "_up", "press" to "release", "PRESS" to "RELEASE", "START" to "END",
            "start" to "end")
        // The first suffix that matches, in list order, wins: com.x.ptt.down gives com.x.ptt.up,
        // and keypress gives keyrelease.
        val pairedUp = suffixes.firstOrNull { action.endsWith(it.first) }
            ?.let { action.removeSuffix(it.first) + it.second }
        // With no known suffix, up equals action, which saves the name as a toggle.
        val up = pairedUp ?: action
        PttController.saveCustomPair(this, action, up)
        restartListener()
        renderCustomList()
        viewBinding.manualAction.setText("")
        Toast.makeText(
            this,
            if (up == action) "Added (each signal switches PTT on or off)" else "Added: $action / $up",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun restartListener() {
        // Stop then start, so the listener picks up the current custom pairs.
        PttController.stop(this)
        PttController.start(this)
    }

    private fun renderCustomList() {
        val pairs = PttController.currentCustomPairs()
        val keys = PttController.currentCustomKeys()
        // Keys are listed before signal pairs, and a pair whose two signals are the same is shown
        // as a toggle.
        val entries = keys.map { "  • Key ${keyName(it)} (code $it)" } +
            pairs.map {
                if (it.first == it.second) "  • Signal ${it.first} (toggle)"
                else "  • ${it.first}\n    ${it.second}"
            }
        viewBinding.customList.text = if (entries.isEmpty()) getString(R.string.ptt_custom_empty) else
            entries.joinToString("\n")
        // Clear is disabled when there are no keys and no pairs.
        viewBinding.btnClearCustom.isEnabled = entries.isNotEmpty()
    }

    private fun renderBackground() {
        val enabled = PttKeyService.isEnabled(this)
        viewBinding.bgStatus.text = getString(if (enabled) R.string.ptt_bg_on else R.string.ptt_bg_off)
        viewBinding.btnBackground.text =
            if (enabled) "Accessibility settings"
            else getString(R.string.ptt_bg_button)
    }

    /**
     * Removes the KEYCODE_ prefix from the platform name, for example KEYCODE_VOLUME_UP becomes
     * VOLUME_UP.
     */
    private fun keyName(code: Int): String = KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
}
