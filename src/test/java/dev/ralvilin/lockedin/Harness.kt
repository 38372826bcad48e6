package dev.ralvilin.lockedin

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: start the app afresh, call the page's routes, make course data. */
object Harness {

    /** Store and Remote keep the files of their first start in this JVM; forget them, so that
     *  App.onCreate reads this test's empty files dir as a fresh install does. */
    fun start(): App {
        idle()
        for ((owner, field) in listOf(Store to "stateFile", Remote to "file"))
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
        val app = RuntimeEnvironment.getApplication() as App
        app.onCreate()
        return app
    }

    /** Waits until Generator's worker has run everything queued so far. */
    fun idle() {
        val exec = Generator::class.java.getDeclaredField("exec").apply { isAccessible = true }.get(Generator) as ExecutorService
        exec.submit {}.get(120, TimeUnit.SECONDS)
    }

    fun call(method: String, path: String, body: Any = ""): Pair<Int, JSONObject> {
        val r = LocalApi.handle(RuntimeEnvironment.getApplication(), method, path, body.toString())
        return r.code to JSONObject(r.body)
    }

    fun ok(method: String, path: String, body: Any = ""): JSONObject =
        call(method, path, body).also { check(it.first == 200) { "$method $path: ${it.second}" } }.second

    fun plan(vararg topics: String) = topics.joinToString("\n\n") {
        "## $it\n" + "$it is een onderwerp met genoeg tekst om er vragen over te stellen. ".repeat(3)
    }

    /** A course from a plan with one topic per title; returns its id. */
    fun course(title: String, vararg topics: String): String =
        ok("POST", "/api/courses", JSONObject().put("title", title).put("md", plan(*topics))).getString("id").also { idle() }

    fun topicIds(courseId: String): List<String> =
        Store.read { st -> Store.topicsOf(st, courseId).map { it.optString("id") } }

    /** Adds an active goal with the plan as its source to a topic; returns its id. */
    fun goal(topicId: String, title: String): String {
        val g = Store.newGoal(title, "", title, "plan", "")
        Store.write(SetTopicGoalsBlock(topicId, Store.goalsOfTopic(topicId) + g))
        return g.getString("id")
    }

    /** Puts a question in the bank through AddQuestionsAction; returns its id. */
    fun question(goalId: String, type: String = "mc", difficulty: Int = 1): String {
        val id = Store.newId()
        Store.write(AddQuestionsAction(goalId, listOf(JSONObject().put("id", id).put("goalId", goalId)
            .put("type", type).put("q", "Vraag $id").put("correct", "goed").put("wrong", JSONArray(listOf("fout", "mis")))
            .put("difficulty", difficulty).put("src", "gen"))))
        return id
    }

    fun goalJson(id: String): JSONObject = Store.goalCopy(id)!!

    // ---- the host: MainActivity's page, the gate, https routed to a stand-in ----

    fun activity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun web(a: MainActivity): WebView = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun bridge(web: WebView): Bridge = shadowOf(web).getJavascriptInterface("LockedIn") as Bridge

    private var seq = 0

    /** LockedIn.api on a WebView's bridge, as the page calls it; returns what reaches window.__lp. */
    fun page(web: WebView, method: String, path: String, body: String = ""): Pair<Int, String> {
        val id = "p${++seq}"
        bridge(web).api(id, method, path, body)
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(web).lastEvaluatedJavascript.orEmpty()
            if (js.startsWith("window.__lp(${JSONObject.quote(id)},")) {
                val args = JSONArray("[" + js.removePrefix("window.__lp(").removeSuffix(")") + "]")
                return args.getInt(1) to args.getString(2)
            }
            check(System.currentTimeMillis() < deadline) { "no answer to $method $path" }
            Thread.sleep(10)
        }
    }

    /** GateService as the system binds it. */
    fun gate(): GateService = Robolectric.buildService(GateService::class.java).create().get().also {
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    fun overlay(svc: GateService): WebView? =
        GateService::class.java.getDeclaredField("overlay").apply { isAccessible = true }.get(svc) as WebView?

    /** A phone event to the gate's receiver, then [ms] of the main looper. */
    fun broadcast(action: String, ms: Long = 0) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        settle(ms)
    }

    fun settle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Volatile var httpsPort = 0

    /** Sends every https URL of this JVM to http://127.0.0.1:[port], same path and query. */
    fun routeHttps(port: Int) {
        if (httpsPort == 0) URL.setURLStreamHandlerFactory { p ->
            if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", httpsPort, u.file).openConnection()
            }
        }
        httpsPort = port
    }

    /** A stand-in under stubs/, started with node on a free loopback port; close() stops it. */
    class Stub(private val script: String, private vararg val args: String) : AutoCloseable {
        val port = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$port"
        private var proc: Process? = null

        init { start() }

        fun start() {
            proc = ProcessBuilder(listOf("node", "stubs/$script", "$port") + args)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline) { "$script did not start" }
                Thread.sleep(50)
            }
        }

        override fun close() { proc?.destroy(); proc?.waitFor() }
    }
}
