package dev.ralvilin.lockedin

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.view.WindowManager

/**
 * De gate. Een Accessibility-Service die de voorgrond-app volgt en na een unlock, na een korte
 * vertraging, een overlay-quiz toont over de launcher of over de app van vóór de lock.
 *
 * Tijdens een gesprek ([inCall]) blijft de service stil en sluit hij een open overlay.
 *
 * Levenscyclus: de overlay en de unlock-receiver worden opgeruimd in [onUnbind] en [onDestroy].
 */
class GateService : AccessibilityService(), Bridge.Host {

    companion object {
        private const val TAG = "LockedIn"
        private const val SYSTEMUI = "com.android.systemui"
        private const val QUIZ_URL = "file:///android_asset/quiz.html?overlay=1"

        /** Gezet zolang de service verbonden is. */
        @Volatile
        var instance: GateService? = null
    }

    /**
     * Handler on the main looper. The delayed decide, the call watch and every Bridge callback run
     * here, so all overlay state is touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var overlay: WebView? = null

    /** Laatst geziene voorgrond-app (zonder systemui, deze app en keyboards). */
    private var lastAppPkg: String? = null

    /** App waarover de overlay getoond wordt; een switch naar die app laat de overlay staan. */
    private var underPkg: String? = null

    /** Voorgrond-app op het moment dat het scherm uitging. */
    private var pkgAtLock: String? = null

    /**
     * Guards unregisterReceiver, because shutdown runs from both onUnbind and onDestroy.
     */
    private var registered = false

    /** Pakketten van ingeschakelde keyboards; die tellen niet als voorgrond-app. */
    private var imePkgs: Set<String> = emptySet()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            Log.d(TAG, "broadcast ${i.action} lastAppPkg=$lastAppPkg")
            when (i.action) {
                Intent.ACTION_USER_PRESENT -> onUnlocked()
                Intent.ACTION_SCREEN_ON -> {
                    // Scherm aan zonder keyguard-lock telt als unlock.
                    val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                    if (!km.isKeyguardLocked) onUnlocked()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    // Onthoud de actieve app bij lock en ruim een lopende beslissing en overlay op.
                    pkgAtLock = lastAppPkg
                    // Drops a decision that is still waiting from an earlier unlock.
                    handler.removeCallbacks(decide)
                    removeOverlay()
                }
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Store.init(applicationContext)
        instance = this
        // Pakket-namen van ingeschakelde keyboards, om ze buiten de gate te laten.
        imePkgs = try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // If the lookup fails the set stays empty, and keyboard windows then count as
            // foreground apps.
            imm.enabledInputMethodList.map { it.packageName }.toSet()
        } catch (e: Exception) { emptySet() }
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // The RECEIVER_EXPORTED flag only exists from API 33. Older versions use the flagless
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, f, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, f)
        }
        registered = true
        // Vragen alvast klaarzetten: via de server of lokaal.
        if (Store.settings().optString("mode") == "server") Remote.prefetch() else Generator.refill()
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        // Volg de voorgrond-app bij elke vensterwissel.
        if (e?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            val pkg = e.packageName?.toString() ?: return
            // These windows never replace lastAppPkg, so pkgAtLock and the fallback in decideNow
            // always name a real app.
            if (pkg == packageName || pkg == SYSTEMUI || pkg in imePkgs) return
            lastAppPkg = pkg
            // Een switch naar een andere app dan die onder de overlay sluit de overlay;
            // de launcher niet.
            if (overlay != null && pkg != underPkg && pkg != launcherPkg()) {
                removeOverlay()
            }
        }
    }
    override fun onInterrupt() {}

    private val decide = Runnable { decideNow() }

    /** Na een unlock: als de gate aan de beurt is en er geen gesprek loopt, beslis na een
     *  instelbare vertraging (begrensd op 200-3000 ms). */
    private fun onUnlocked() {
        Log.d(TAG, "unlocked: overlay=${overlay != null} due=${Store.gateDue(System.currentTimeMillis())} " +
            "inCall=${inCall()} pkgAtLock=$pkgAtLock")
        // No second overlay while one is already showing.
        if (overlay != null) return
        if (!Store.gateDue(System.currentTimeMillis())) return
        if (inCall()) return
        // USER_PRESENT and SCREEN_ON can both arrive for one unlock. Removing first keeps a single
        // pending decide and restarts its delay. A stored delayMs of 5000 waits 3000 ms, 50 waits
        // 200 ms, and a missing value waits 800 ms.
        handler.removeCallbacks(decide)
        val delay = Store.settings().optLong("delayMs", 800L).coerceIn(200, 3000)
        handler.postDelayed(decide, delay)
    }

    private fun decideNow() {
        // The checks are repeated because during the delay an overlay may have appeared, the gate
        // may no longer be due, or a call may have started.
        if (overlay != null) return
        if (!Store.gateDue(System.currentTimeMillis())) return
        if (inCall()) return
        val root = try {
            rootInActiveWindow?.packageName?.toString()
        } catch (e: Exception) { null }
        // The active window is filtered like window events. If it is null, filtered out or throws,
        // the last event-based app is used instead.
        val cur = root?.takeIf { it != SYSTEMUI && it != packageName && it !in imePkgs }
            ?: lastAppPkg
        Log.d(TAG, "decide: root=$root cur=$cur " +
            "launcher=${launcherPkg()} pkgAtLock=$pkgAtLock")
        // Alleen een quiz als je op de launcher of in de app van vóór de lock uitkomt
        // (of als de voorgrond-app onbekend is).
        if (cur != null && cur != launcherPkg() && cur != pkgAtLock) return
        showOverlay(cur)
    }

    /** Huidig gesprek actief? Dan stil blijven. */
    private fun inCall(): Boolean {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        return when (am.mode) {
            AudioManager.MODE_IN_CALL,
            AudioManager.MODE_RINGTONE,
            AudioManager.MODE_IN_COMMUNICATION -> true
            else -> false
        }
    }

    /** Pakket van de standaard-launcher. */
    private fun launcherPkg(): String? {
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    }

    private fun showOverlay(under: String?) {
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(0xFF14162B.toInt())
            webViewClient = AssetOnlyClient(this@GateService)
            addJavascriptInterface(Bridge(this@GateService, this@GateService, true), "LockedIn")
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            // Start niet-focusbaar; setTyping maakt het venster focusbaar als er getypt moet worden.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Ook het gebied naast de notch/punch-hole gebruiken.
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        try {
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(wv, lp)
        } catch (e: Exception) {
            // Toevoegen mislukt: ruim de WebView op en toon niets.
            Log.w(TAG, "overlay addView failed", e)
            wv.destroy()
            return
        }
        Log.d(TAG, "overlay shown over $under")
        wv.loadUrl(QUIZ_URL)
        // overlay is set only after addView succeeds. A failed add leaves it null, so the next
        // unlock can try again.
        overlay = wv
        underPkg = under
        // The watch starts with the overlay and stops itself once overlay is null.
        handler.postDelayed(callWatch, 1000)
    }

    /** Controleert elke seconde of er een gesprek loopt; zo ja, dan gaat de overlay weg. */
    private val callWatch = object : Runnable {
        // Checking overlay first ends the loop even if removeCallbacks missed a queued run.
        override fun run() {
            if (overlay == null) return
            if (inCall()) removeOverlay() else handler.postDelayed(this, 1000)
        }
    }

    /** Host-koppelvlak [Bridge.Host]: verwijder de overlay. */
    override fun closeQuiz() { handler.post { removeOverlay() } }

    /** Host-koppelvlak [Bridge.Host]: evalueer JS in de overlay-WebView. */
    override fun js(code: String) {
        handler.post { overlay?.evaluateJavascript(code, null) }
    }

    /** Zet focus (en daarmee het toetsenbord) voor de overlay aan of uit. */
    override fun setTyping(on: Boolean) {
        handler.post {
            val v = overlay ?: return@post
            val lp = v.layoutParams as? WindowManager.LayoutParams ?: return@post
            // Clearing FLAG_NOT_FOCUSABLE lets the window take focus and show the keyboard.
            // Setting it again gives focus back to the app underneath.
            lp.flags = if (on) lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                       else lp.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            // Laat de WebView meeschalen met het toetsenbord.
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            try {
                (getSystemService(WINDOW_SERVICE) as WindowManager).updateViewLayout(v, lp)
                if (on) v.requestFocus()
            } catch (e: Exception) { Log.w(TAG, "setTyping failed", e) }
        }
    }

    private fun removeOverlay() {
        val v = overlay ?: return
        // Cleared before removeView, so a removeOverlay that runs during removal returns early and
        // the view is destroyed only once.
        overlay = null
        handler.removeCallbacks(callWatch)
        try { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
        v.destroy()
    }

    /** Ruimt alles op: callbacks, overlay en de unlock-receiver. */
    private fun shutdown() {
        // A null token removes every pending decide, callWatch and posted Bridge action.
        handler.removeCallbacksAndMessages(null)
        removeOverlay()
        if (registered) {
            registered = false
            try { unregisterReceiver(receiver) } catch (_: Exception) {}
        }
        // Identity check, so a newer connected instance is never cleared by an older one.
        if (instance === this) instance = null
    }

    override fun onUnbind(intent: Intent?): Boolean {
        shutdown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }
}
