/*
 * Wraps server calls with an offline fallback, backed by a JSON cache that is kept in remote.json.
 * `call` first sends any queued outbox posts, then the request itself. On success it updates the
 * cache for the login, logout, gate and pins routes; on IOException it hands over to `offline`,
 * which serves the cached gate, deals out stocked quiz questions or queues answer and finish
 * posts. `prefetch` refills the gate and the per-course question stock on a background thread.
 * `init` must run first, because `file` is lateinit, and cache access is synchronized on the
 * object while HTTP calls run outside that lock.
 */
package dev.ralvilin.lockedin

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Serververbinding met offline-modus. Voorraad en wachtrij staan in remote.json.
object Remote {

    private const val NO_NET = "Geen verbinding met de server"

    // Vraagtypen waarvan offline per quiz hoogstens één wordt meegegeven.
    private val SLOW = setOf("draw", "open", "photo", "code")

    /**
     * Set once by init; save writes its temp file into the same directory.
     */
    private lateinit var file: File
    /**
     * Holds "stock" (course id to question array), "outbox" (queued posts) and "gate" (last gate
     * response).
     */
    private var cache = JSONObject()

    @Synchronized
    fun init(ctx: Context) {
        // A repeated init keeps the cache already loaded.
        if (::file.isInitialized) return
        file = File(ctx.filesDir, "remote.json")
        // A missing or unparsable file starts an empty cache.
        cache = try { JSONObject(file.readText()) } catch (e: Exception) { JSONObject() }
    }

    private fun save() {
        // The whole cache goes to a temp file that is then renamed over remote.json.
        val tmp = File(file.parentFile, "remote.tmp")
        tmp.writeText(cache.toString())
        tmp.renameTo(file)
    }

    /**
     * Creates and attaches an empty object on first use, so later puts land in the cache.
     */
    private fun stock(): JSONObject = cache.optJSONObject("stock")
        ?: JSONObject().also { cache.put("stock", it) }

    private fun outbox(): JSONArray = cache.optJSONArray("outbox")
        ?: JSONArray().also { cache.put("outbox", it) }

    /**
     * True if at least one course has one or more stocked questions.
     */
    @Synchronized
    fun hasStock(): Boolean =
        stock().keys().asSequence().any { (stock().optJSONArray(it)?.length() ?: 0) > 0 }

    @Synchronized
    fun clear() { cache = JSONObject(); save() }

    // Leestimeout per route.
    private fun timeoutFor(path: String) = when {
        // Read timeouts are in milliseconds: grading waits 95 s, any route without a match waits
        // 20 s.
        path.startsWith("/api/grade") -> 95_000
        path.startsWith("/api/llm/test") -> 130_000
        path.startsWith("/api/explain") || path.endsWith("/source") -> 65_000
        else -> 20_000
    }

    private fun http(method: String, path: String, body: String): LocalApi.Res {
        val s = Store.settings()
        val base = s.optString("serverUrl").trim().trimEnd('/')
        // Returned as a response, not thrown, so call does not switch to offline mode, and flush
        // keeps its queue.
        if (base.isEmpty()) return LocalApi.error(401, "Vul eerst het adres van de server in")
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 5_000
            c.readTimeout = timeoutFor(path)
            c.requestMethod = method
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "LockedIn/0.2 (Android)")
            if (s.optString("token").isNotBlank())
                c.setRequestProperty("Authorization", "Bearer " + s.optString("token"))
            // GET and DELETE send no body; other methods send the body, or "{}" if it is blank.
            if (method != "GET" && method != "DELETE") {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write((if (body.isBlank()) "{}" else body).toByteArray()) }
            }
            // HTTP-fouten geven gewoon een code terug; een 502/503/504 zonder JSON-antwoord
            // telt als onbereikbaar.
            val code = c.responseCode
            val raw = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A 503 HTML page throws IOException and triggers offline mode, while a 503 with a
            // JSON body is returned as is.
            if (code in setOf(502, 503, 504) && !raw.trimStart().startsWith("{"))
                throw IOException("HTTP $code")
            return LocalApi.Res(code, raw)
        } catch (e: IllegalArgumentException) {
            // Converted to IOException so that call falls back to offline handling.
            throw IOException("Ongeldig serveradres")
        } finally { c.disconnect() }
    }

    fun call(method: String, path: String, body: String): LocalApi.Res {
        // The route drops the query for matching, while path keeps it for the request and for quiz
        // parsing.
        val route = path.substringBefore('?')
        return try {
            // If the network is down, flush throws IOException and the whole request goes offline.
            flush() // eerst de wachtrij doorsturen
            val res = http(method, path, body)
            if (res.code in 200..299) when (route) {
                "/api/login" -> {
                    val o = JSONObject(res.body)
                    // Wipes the previous user's gate, stock and queued posts before the new token
                    // is stored.
                    clear()
                    Store.write { st ->
                        st.getJSONObject("settings")
                            .put("token", o.optString("token"))
                            .put("userName", o.optJSONObject("user")?.optString("name") ?: "")
                    }
                    prefetch()
                }
                "/api/logout" -> signOut()
                "/api/gate" -> synchronized(this) {
                    // Kept for offline GET /api/gate.
                    cache.put("gate", JSONObject(res.body)); save()
                }
                "/api/pins" -> prefetch()
            }
            res
        } catch (e: IOException) {
            offline(method, route, path, body)
        } catch (e: Exception) {
            // Other failures, such as unparsable JSON, become a 500 error.
            LocalApi.error(500, e.message ?: e.javaClass.simpleName)
        }
    }

    fun signOut() {
        Store.write { st ->
            st.getJSONObject("settings").put("token", "").put("userName", "")
        }
        // Queued answers are discarded too.
        clear()
    }

    @Synchronized
    private fun offline(method: String, route: String, path: String, body: String): LocalApi.Res = when {
        method == "GET" && route == "/api/gate" && cache.has("gate") -> {
            // Works on a copy so the "available" counts never enter the cached gate.
            val g = JSONObject(cache.getJSONObject("gate").toString())
            for (c in g.optJSONArray("courses")?.objects() ?: emptyList())
                c.put("available", stock().optJSONArray(c.optString("id"))?.length() ?: 0)
            LocalApi.Res(200, g.put("offline", true).toString())
        }
        method == "GET" && route == "/api/quiz" -> {
            // The host is only there so Uri can parse the query.
            val uri = Uri.parse("http://x" + path)
            val cid = uri.getQueryParameter("course") ?: ""
            val skip = (uri.getQueryParameter("skip") ?: "").split(',').toSet()
            val keep = JSONArray(); val take = JSONArray(); var slow = false
            // Takes at most 3 questions and at most one SLOW type. For example, the types open,
            // mc, draw, mc, mc take open, mc, mc and keep draw, mc.
            for (q in stock().optJSONArray(cid)?.objects() ?: emptyList()) {
                val t = q.optString("type")
                val full = take.length() >= 3
                if (full || t in skip || (slow && t in SLOW)) keep.put(q)
                else { take.put(q); if (t in SLOW) slow = true }
            }
            // Taken questions leave the stock, so they are not served twice.
            stock().put(cid, keep); save()
            LocalApi.Res(200, JSONObject().put("questions", take).put("offline", true).toString())
        }
        method == "POST" && (route == "/api/answer" || route == "/api/finish") -> {
            // Stored with the full path and acknowledged as if it had been sent.
            outbox().put(JSONObject().put("path", path).put("body", body)); save()
            LocalApi.Res(200, "{}")
        }
        else -> LocalApi.error(0, NO_NET)
    }

    private fun flush() {
        while (true) {
            // Peeks at the head; it is removed only after the server answers, so an IOException
            // leaves it queued.
            val item = synchronized(this) { outbox().optJSONObject(0) } ?: return
            val r = http("POST", item.optString("path"), item.optString("body"))
            if (r.code == 401) return // wachtrij bewaren zolang niet aangemeld
            // Any reply other than 401, including errors, drops the item.
            synchronized(this) { outbox().remove(0); save() }
        }
    }

    // Vullen terwijl er verbinding is, zodat de voorraad er ook is als die ontbreekt.
    fun prefetch() {
        val s = Store.settings()
        // Runs only in server mode with a token.
        if (s.optString("mode") != "server" || s.optString("token").isBlank()) return
        thread {
            try {
                flush()
                val g = http("GET", "/api/gate", "")
                if (g.code != 200) return@thread
                val gate = JSONObject(g.body)
                val fresh = JSONObject()
                for (c in gate.optJSONArray("courses")?.objects() ?: emptyList()) {
                    val cid = c.optString("id")
                    // Fetches 12 questions per course and skips photo questions.
                    val q = http("GET", "/api/quiz?course=${Http.enc(cid)}&n=12&skip=photo", "")
                    if (q.code == 200)
                        fresh.put(cid, JSONObject(q.body).optJSONArray("questions") ?: JSONArray())
                }
                // Replaces the whole stock, so unused questions and courses whose quiz request
                // failed are lost.
                synchronized(this) { cache.put("gate", gate).put("stock", fresh); save() }
            } catch (e: Exception) { /* best-effort */ }
        }
    }
}
