/*
 * Exposes app functions to the WebView's JavaScript, with Store as the shared state behind every
 * call. API requests are routed to Remote or LocalApi depending on the stored mode, and answered
 * by injecting a script through Host.js. Device settings are read and written through Store.
 * Changing the server URL or clearing the token ends the Remote session, and every settings save
 * then refills questions for the current mode. Finishing a quiz records completion, refills
 * questions and closes the quiz. Escaping from the overlay also pauses for 10 minutes.
 */
package dev.ralvilin.lockedin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import kotlin.concurrent.thread
import org.json.JSONObject

/** JavaScript interface for the WebView. api() returns at once; its answer
 *  comes back later via the window.__lp(id, status, body) callback. */
class Bridge(private val ctx: Context, private val host: Host, private val isOverlay: Boolean) {

    interface Host {
        fun js(code: String)                       // evaluate JS in the WebView
        fun closeQuiz()
        fun setTyping(on: Boolean) {}
    }

    /**
     * Evaluated on every access, so each use gets the current time.
     */
    private val now get() = System.currentTimeMillis()
    /**
     * Read fresh on every call, so a mode saved by setDevice applies to the next request.
     */
    private fun serverMode() = Store.settings().optString("mode") == "server"

    // ---- api ----

    @JavascriptInterface
    fun api(id: String, method: String, path: String, body: String) {
        // Each request gets its own thread, so answers may arrive out of order; the id lets the
        // page match them.
        thread {
            val r = if (serverMode()) Remote.call(method, path, body)
                    else LocalApi.handle(ctx, method, path, body)
            // quote turns id and body into JS string literals, so quotes or newlines in them
            // cannot break the injected script.
            host.js("window.__lp(${JSONObject.quote(id)}, ${r.code}, ${JSONObject.quote(r.body)})")
        }
    }

    // ---- device settings ----

    @JavascriptInterface
    fun device(): String {
        val s = Store.settings()
        // Rebuilding from the string yields a separate object, so later reads never touch the
        // stored runtime node.
        val rt = Store.read { JSONObject(it.getJSONObject("runtime").toString()) }
        return JSONObject().apply {
            put("serviceOn", GateService.instance != null)
            put("overlay", isOverlay)
            put("pauseUntil", rt.optLong("pauseUntil"))
            put("lastCompletedAt", rt.optLong("lastCompletedAt"))
            // Only a boolean is returned; the token itself is not among the copied keys.
            put("loggedIn", s.optString("token").isNotBlank())
            for (k in DEVICE_KEYS + listOf("userName")) put(k, s.opt(k))
        }.toString()
    }

    @JavascriptInterface
    fun setDevice(json: String) {
        val inSettings = JSONObject(json)
        // Snapshot taken before the write so the serverUrl change can be detected afterwards.
        val before = Store.settings()
        Store.write { st ->
            val s = st.getJSONObject("settings")
            // Only keys in DEVICE_KEYS are copied; any other key in the input is ignored.
            for (k in DEVICE_KEYS) if (inSettings.has(k)) s.put(k, inSettings[k])
            // the token is stored as given; an empty one signs out below
            if (inSettings.has("token")) s.put("token", inSettings.optString("token"))
        }
        val after = Store.settings()
        // server switched → the old session is meaningless
        if (after.optString("serverUrl") != before.optString("serverUrl")) Remote.signOut()
        else if (inSettings.has("token") && inSettings.optString("token").isEmpty())
            Remote.signOut()
        // Runs after every save, so questions match whichever mode is now active.
        if (after.optString("mode") == "server") Remote.prefetch() else Generator.refill()
    }

    private companion object {
        val DEVICE_KEYS = listOf(
            "mode", "serverUrl", "enabled",
            "exercise", "openInGate", "drawEnabled", "cooldownMin", "delayMs"
        )
    }

    @JavascriptInterface fun openAccessibility() =
        open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    @JavascriptInterface fun openAppInfo() =
        open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))

    /**
     * Stores a pause of the given minutes, starting from the current time in milliseconds.
     */
    @JavascriptInterface fun pause(minutes: Int) = Store.write(Pause(minutes, now))

    /** Markdown export → Android share sheet. */
    @JavascriptInterface
    fun share(title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/markdown")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        open(Intent.createChooser(send, "Delen"))
    }

    private fun open(intent: Intent) { try {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) { Store.setStatus("", false, "Kon dat scherm niet openen") } }

    // ---- popup ----

    @JavascriptInterface fun setTyping(on: Boolean) = host.setTyping(on)

    @JavascriptInterface
    fun done() {
        Store.write(MarkDone(now))
        if (serverMode()) Remote.prefetch() else Generator.refill()
        host.closeQuiz()
    }

    @JavascriptInterface
    fun escape() { if (isOverlay) Store.write(Pause(10, now)); host.closeQuiz() }
}
