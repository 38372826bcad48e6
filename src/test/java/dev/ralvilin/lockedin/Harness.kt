package dev.ralvilin.lockedin

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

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
}
