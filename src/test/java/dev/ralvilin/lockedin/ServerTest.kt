package dev.ralvilin.lockedin

import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server mode on the stand-in stubs/server.js, through MainActivity's bridge as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * Course a holds five questions of four types, and course b one mc and one photo question; the
     * same file holds the server's users, tokens, answers and finishes.
     */
    private val data: File = Files.createTempFile("server", ".json").toFile().apply { writeText(COURSES) }
    private val server = Harness.Stub("server.js", data.path)
    private lateinit var app: App
    private lateinit var web: WebView
    /**
     * A getter, so the bridge is always looked up on the current WebView.
     */
    private val bridge get() = Harness.bridge(web)

    @Before fun start() {
        app = Harness.start()
        web = Harness.web(Harness.activity())
        // Only mode and serverUrl are set; the user is not logged in until login() runs.
        bridge.setDevice(JSONObject().put("mode", "server").put("serverUrl", server.url).toString())
    }

    @After fun stop() { server.close(); data.delete() }

    private fun api(method: String, path: String, body: Any = "") = Harness.page(web, method, path, body.toString())
    private fun json(method: String, path: String, body: Any = "") = api(method, path, body).also { assertEquals(200, it.first) }.second.let(::JSONObject)
    private fun device() = JSONObject(bridge.device())
    /**
     * Reads remote.json as written on disk; an absent file counts as an empty cache.
     */
    private fun cache() = File(app.filesDir, "remote.json").takeIf { it.exists() }?.readText()?.let(::JSONObject) ?: JSONObject()
    private fun stock(course: String) = cache().optJSONObject("stock")?.optJSONArray(course)?.objects()?.map { it.getString("id") }.orEmpty()
    private fun user() = JSONObject(data.readText()).getJSONObject("users").getJSONObject("ana")

    /**
     * Polls every 20 ms for up to ten seconds, failing with the given description.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < deadline) { what }; Thread.sleep(20) }
    }

    private fun login() {
        json("POST", "/api/login", JSONObject().put("name", "ana").put("password", "geheim"))
        // The stock is fetched in the background after login, so wait until Remote has some.
        until("stock") { Remote.hasStock() }
    }

    @Test fun loginStoresTheUserAndPrefetchesTheStock() {
        assertEquals("server" to false, device().getString("mode") to device().getBoolean("loggedIn"))
        // A login without a password is refused with 401.
        assertEquals(401, api("POST", "/api/login", JSONObject().put("name", "ana")).first)
        login()
        assertEquals("ana", device().getString("userName")); assertTrue(device().getBoolean("loggedIn"))
        assertEquals(listOf("a1", "a2", "a3", "a4", "a5") to listOf("b1"), stock("a") to stock("b"))  // photo is left out
    }

    @Test fun onlineCallsReachTheServer() {
        login()
        val gate = json("GET", "/api/gate")
        // available counts the server's questions per course, and the whole gate reply is cached
        // as it came.
        assertEquals(listOf(5, 2), gate.getJSONArray("courses").objects().map { it.getInt("available") })
        assertEquals(gate.toString(), cache().getJSONObject("gate").toString())
        assertEquals(listOf("a1", "a2"), json("GET", "/api/quiz?course=a&n=2").getJSONArray("questions").objects().map { it.getString("id") })
        json("POST", "/api/answer", JSONObject().put("id", "a1").put("correct", true))
        json("POST", "/api/finish", JSONObject().put("correct", 1))
        assertEquals(1, user().getJSONArray("finishes").length()); assertEquals("a1", user().getJSONArray("right").getString(0))
        // Pinning b limits the stock to that course; after unpinning and finishing the gate with
        // done, course a's stock is fetched again without a1, which was answered right.
        json("PUT", "/api/pins", JSONObject().put("ids", JSONArray(listOf("b"))))
        until("stock of the pinned course") { cache().getJSONObject("stock").keys().asSequence().toList() == listOf("b") }
        json("PUT", "/api/pins", JSONObject().put("ids", JSONArray()))
        bridge.done()
        until("stock without the answered question") { stock("a") == listOf("a2", "a3", "a4", "a5") }
    }

    /**
     * Offline, available counts the stock, where b has only b1. A quiz skipping tf takes a1, a3
     * and a5 and removes them from the stock; answer and finish wait in the outbox, and pins,
     * which need the server, fail with code 0. The next online gate call flushes the outbox.
     */
    @Test fun offlineServesTheStockAndQueuesAnswers() {
        login()
        json("GET", "/api/gate")
        server.close()
        val gate = json("GET", "/api/gate")
        assertTrue(gate.getBoolean("offline"))
        assertEquals(listOf(5, 1), gate.getJSONArray("courses").objects().map { it.getInt("available") })
        val quiz = json("GET", "/api/quiz?course=a&skip=tf").getJSONArray("questions").objects()
        assertEquals(listOf("a1", "a3", "a5"), quiz.map { it.getString("id") })   // a4 is a second slow type
        assertEquals(listOf("a2", "a4"), stock("a"))
        json("POST", "/api/answer", JSONObject().put("id", "a1").put("correct", true))
        json("POST", "/api/finish", JSONObject().put("correct", 1))
        assertEquals(2, cache().getJSONArray("outbox").length())
        assertEquals(0 to "Geen verbinding met de server", api("PUT", "/api/pins", "{}").let { it.first to JSONObject(it.second).getString("error") })

        server.start()
        json("GET", "/api/gate")
        assertEquals(0, cache().getJSONArray("outbox").length())
        assertEquals(listOf("a1"), user().getJSONArray("answers").objects().map { it.getString("id") })
        assertEquals(1, user().getJSONArray("finishes").length())
    }

    /**
     * Emptying the stored tokens makes the server refuse the login's token: the gate call returns
     * 401, and the queued answer stays in the outbox.
     */
    @Test fun queueStaysWhileTheServerRefusesTheToken() {
        login()
        server.close()
        json("POST", "/api/answer", JSONObject().put("id", "a1").put("correct", true))
        data.writeText(JSONObject(data.readText()).put("tokens", JSONObject()).toString())
        server.start()
        assertEquals(401, api("GET", "/api/gate").first)
        assertEquals(1, cache().getJSONArray("outbox").length())
    }

    @Test fun typedAnswersAreGradedAndExplainedByTheServer() {
        login()
        // Grading and explaining are done by the server, which holds WAND as a3's model answer.
        fun grade(answer: String) = json("POST", "/api/grade", JSONObject().put("id", "a3").put("kind", "open").put("payload", answer)).getBoolean("goed")
        assertTrue(grade("Door de celwand heeft de cel stevigheid."))
        assertFalse(grade("Voor de kleur van het blad."))
        val text = json("POST", "/api/explain", JSONObject().put("id", "a3").put("given", "De kleur")).getString("text")
        assertTrue(text.contains("De kleur") && text.contains(WAND))
    }

    @Test fun gateWithoutExerciseIsDueOnlyWithStock() {
        // With exercise off, the gate is due only when there is stock to quiz from.
        bridge.setDevice(JSONObject().put("exercise", false).toString())
        assertFalse(Store.gateDue(System.currentTimeMillis()))
        login()
        assertTrue(Store.gateDue(System.currentTimeMillis()))
    }

    /**
     * Logout clears the name, stock and outbox even with an answer queued; setting another
     * serverUrl signs out the same way.
     */
    @Test fun logoutOrAnotherServerSignsOut() {
        login()
        server.close()
        json("POST", "/api/answer", JSONObject().put("id", "a1").put("correct", true))
        server.start()
        json("POST", "/api/logout", "{}")
        assertFalse(device().getBoolean("loggedIn")); assertEquals("", device().getString("userName"))
        assertFalse(Remote.hasStock()); assertFalse(cache().has("outbox"))
        login()
        bridge.setDevice(JSONObject().put("serverUrl", "http://127.0.0.1:1").toString())
        assertFalse(device().getBoolean("loggedIn")); assertFalse(Remote.hasStock())
    }

    companion object {
        private const val WAND = "De celwand geeft stevigheid"
        /**
         * Builds a question as the server stores it, with goal id and goal title derived from its
         * id.
         */
        private fun q(id: String, type: String, correct: String = "goed") = JSONObject().put("id", id).put("goalId", "g-$id").put("type", type)
            .put("q", "Vraag $id").put("correct", correct).put("wrong", JSONArray(listOf("fout", "mis"))).put("expl", "")
            .put("lesson", "").put("difficulty", 1).put("goal", "Doel $id")
        val COURSES = JSONObject().put("courses", JSONArray()
            .put(JSONObject().put("id", "a").put("title", "Cellen").put("questions", JSONArray(listOf(
                q("a1", "mc"), q("a2", "tf"), q("a3", "open", WAND), q("a4", "draw"), q("a5", "mc")))))
            .put(JSONObject().put("id", "b").put("title", "Planten").put("questions", JSONArray(listOf(q("b1", "mc"), q("b2", "photo"))))))
            .toString()
    }
}
