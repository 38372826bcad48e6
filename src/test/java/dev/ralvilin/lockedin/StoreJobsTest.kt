/*
 * Tests the local API routes as the page calls them, through Harness.ok (which expects success)
 * and Harness.call (which returns the code and the error body). Before each test, Harness.start
 * gives the test an App. Each test then builds its own courses, goals and questions with the
 * Harness helpers. The answers are checked as JSON, and where the API does not show a value, the
 * Store is read directly. Robolectric's shadow NotificationManager lets tests count the
 * notifications the app has posted.
 */
package dev.ralvilin.lockedin

import android.app.NotificationManager
import android.content.Context
import dev.ralvilin.lockedin.Harness.call
import dev.ralvilin.lockedin.Harness.course
import dev.ralvilin.lockedin.Harness.goal
import dev.ralvilin.lockedin.Harness.ok
import dev.ralvilin.lockedin.Harness.question
import dev.ralvilin.lockedin.Harness.topicIds
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The local jobs, through LocalApi.handle as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    /**
     * Kept so notifications() can reach this App's NotificationManager.
     */
    private lateinit var app: App

    @Before fun start() { app = Harness.start() }

    /**
     * Titles come back in the order the state lists them, so equality with a list also checks the
     * sort order.
     */
    private fun titles(state: JSONObject) = state.getJSONArray("courses").objects().map { it.getString("title") }
    /**
     * Holds every notification posted since start, so a size of 1 means exactly one event produced
     * one.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Each new course takes a pin slot when it is created. PUT /api/pins with only c replaces the
     * whole pin list, so only Cc stays pinned and comes first. The unpinned Aa and bb follow by
     * title.
     */
    @Test fun stateListsPinnedCoursesFirstThenByTitle() {
        val c = course("Cc", "Een"); val b = course("bb", "Een"); val a = course("Aa", "Een")
        ok("PUT", "/api/pins", JSONObject().put("ids", JSONArray(listOf(c))))
        val state = ok("GET", "/api/state")
        assertEquals(listOf("Cc", "Aa", "bb"), titles(state))
        assertTrue(state.has("settings") && state.has("runtime") && state.has("status"))
        assertEquals(setOf(a, b, c), state.getJSONArray("courses").objects().map { it.getString("id") }.toSet())
    }

    /**
     * Pin numbers follow list position: ids[2] gets 1 and ids[0] gets 2. Every course left out of
     * the PUT gets 0, so the PUT replaces the pins rather than adding to them. A list of four ids
     * is refused with 400 and the Dutch message.
     */
    @Test fun pinsKeepOrderAndAllowThreeAtMost() {
        val ids = (1..4).map { course("C$it", "Een") }
        ok("PUT", "/api/pins", JSONObject().put("ids", JSONArray(listOf(ids[2], ids[0]))))
        val pins = ok("GET", "/api/state").getJSONArray("courses").objects().associate { it.getString("id") to it.getInt("pin") }
        assertEquals(mapOf(ids[2] to 1, ids[0] to 2, ids[1] to 0, ids[3] to 0), pins)
        val (code, err) = call("PUT", "/api/pins", JSONObject().put("ids", JSONArray(ids)))
        assertEquals(400, code)
        assertEquals("Je kunt hooguit drie cursussen vastpinnen", err.getString("error"))
    }

    /**
     * The first course takes pin 1 and the second takes the next free slot, 2. The course keeps
     * its plan's topic titles in order under one module.
     */
    @Test fun createCourseFromPlanTakesFirstFreeSlot() {
        val first = course("Eerste", "Cellen", "Planten")
        val id = course("Tweede", "Cellen", "Planten")
        val c = ok("GET", "/api/courses/$id").getJSONObject("course")
        assertEquals(2, c.getInt("pin"))
        assertEquals(listOf("Cellen", "Planten"), c.getJSONArray("topics").objects().map { it.getString("title") })
        assertEquals(1, c.getJSONArray("modules").length())
        assertEquals(1, Store.read { st -> Store.course(st, first)!!.getInt("pin") })

        // A plan of only whitespace is refused as empty.
        val (empty, err) = call("POST", "/api/courses", JSONObject().put("md", " "))
        assertEquals(400 to "Het plan is leeg", empty to err.getString("error"))
        assertEquals(400, call("POST", "/api/courses", JSONObject().put("title", "Kort").put("md", "## A\nkort\n## B\nkort")).first)
        assertEquals(2, ok("GET", "/api/state").getJSONArray("courses").length())
    }

    /**
     * The course answer carries its goals and settings, modules and pct. An unknown id answers 404
     * with a Dutch error.
     */
    @Test fun courseJsonShowsGoalsAndUnknownIdIs404() {
        val id = course("Bio", "Cellen"); val g = goal(topicIds(id)[0], "Celkern")
        val c = ok("GET", "/api/courses/$id").getJSONObject("course")
        assertEquals(listOf(g), c.getJSONArray("goals").objects().map { it.getString("id") })
        assertTrue(c.has("settings") && c.has("modules") && c.has("pct"))
        assertEquals(404 to "Cursus niet gevonden", call("GET", "/api/courses/nope").let { it.first to it.second.getString("error") })
    }

    /**
     * A perQuiz of 25 comes back as 10. When the plan is replaced, Cellen keeps its topic id and
     * its goal, Planten is dropped and Dieren is added after it.
     */
    @Test fun editCourseClampsSettingsAndKeepsUnchangedTopics() {
        val id = course("Bio", "Cellen", "Planten")
        val cellen = topicIds(id)[0]; val g = goal(cellen, "Celkern")
        ok("PUT", "/api/courses/$id", JSONObject().put("title", "Biologie").put("settings", JSONObject().put("perQuiz", 25))
            .put("md", Harness.plan("Cellen", "Dieren")))
        // Lets pending work settle before the course is read back.
        Harness.idle()
        val c = ok("GET", "/api/courses/$id").getJSONObject("course")
        assertEquals("Biologie", c.getString("title"))
        assertEquals(10, c.getJSONObject("settings").getInt("perQuiz"))
        val topics = c.getJSONArray("topics").objects()
        assertEquals(listOf("Cellen", "Dieren"), topics.map { it.getString("title") })
        assertEquals(cellen, topics[0].getString("id"))
        assertEquals(listOf(g), c.getJSONArray("goals").objects().map { it.getString("id") })
    }

    /**
     * Answering q first creates a qprog entry, so the test can check that deleting the course
     * removes that progress as well.
     */
    @Test fun deleteRemovesCourseWithItsQuestionsAndProgress() {
        val id = course("Bio", "Cellen"); val keep = course("Ander", "Een")
        val q = question(goal(topicIds(id)[0], "Celkern")); val other = question(goal(topicIds(keep)[0], "Iets"))
        ok("POST", "/api/answer", JSONObject().put("id", q).put("correct", true))
        ok("DELETE", "/api/courses/$id")
        Store.read { st ->
            assertEquals(listOf(keep), Store.courses(st).map { it.getString("id") })
            assertTrue(Store.topics(st).all { it.getString("courseId") == keep } && Store.modules(st).all { it.getString("courseId") == keep })
            // Only the goal of the kept course remains.
            assertEquals(1, Store.goals(st).size)
            assertFalse(st.getJSONObject("qprog").has(q))
        }
        // Questions are read outside Store.read; only the other course's question survives.
        assertEquals(listOf(other), Store.questions().map { it.getString("id") })
    }

    /**
     * The logbook is markdown. The test matches one row of the topic table and one row of the goal
     * table exactly, and a new goal shows 1 in its row.
     */
    @Test fun logbookHasTablesOfTopicsAndGoals() {
        val id = course("Bio", "Cellen"); goal(topicIds(id)[0], "Celkern")
        val md = ok("GET", "/api/courses/$id/logbook").getString("md")
        assertTrue(md.startsWith("# LockedIn: voortgang — Bio"))
        assertTrue(md.contains("| Cellen | 0 | 0/1 |"))
        assertTrue(md.contains("| Cellen | Celkern | 1 |"))
    }

    /**
     * Setting active to false through PUT /api/goals removes the goal's only question from the
     * quiz.
     */
    @Test fun inactiveGoalLeavesThePool() {
        val id = course("Bio", "Cellen"); val g = goal(topicIds(id)[0], "Celkern"); question(g)
        assertEquals(1, ok("GET", "/api/quiz?course=$id").getJSONArray("questions").length())
        ok("PUT", "/api/goals/$g", JSONObject().put("active", false))
        assertEquals(0, ok("GET", "/api/quiz?course=$id").getJSONArray("questions").length())
    }

    /**
     * There are three goals, each with an open, an mc and a tf question, plus one question in
     * another course. With n=3 and skip=tf, every one of the ten draws must hit each goal once,
     * hold at most one open question, have no tf and stay inside the course.
     */
    @Test fun quizSpreadsOverGoalsWithOneSlowTypeAndNoSkipped() {
        val id = course("Bio", "Cellen"); val t = topicIds(id)[0]
        val goals = (1..3).map { goal(t, "Doel $it") }
        goals.forEach { question(it, "open"); question(it, "mc"); question(it, "tf") }
        course("Ander", "Een").also { question(goal(topicIds(it)[0], "Elders")) }
        repeat(10) {
            val qs = ok("GET", "/api/quiz?course=$id&skip=tf&n=3").getJSONArray("questions").objects()
            assertEquals(3, qs.size)
            assertEquals(goals.toSet(), qs.map { it.getString("goalId") }.toSet())
            assertTrue(qs.count { it.getString("type") == "open" } <= 1)
            assertTrue(qs.none { it.getString("type") == "tf" })
        }
    }

    /**
     * The goal is preset to d 8, p 0.9 and nHigh 7, so one right answer on a difficulty-8 question
     * crosses into mastery. The event names the goal and its topic, the box goes from 1 to 2, and
     * one notification is posted.
     */
    @Test fun answerMovesBoxAndGoalAndNotifiesMasteredTopic() {
        val id = course("Bio", "Cellen"); val g = goal(topicIds(id)[0], "Celkern"); val q = question(g, difficulty = 8)
        Store.write { st -> Store.goal(st, g)!!.put("d", 8).put("p", 0.9).put("nHigh", 7) }
        val ev = ok("POST", "/api/answer", JSONObject().put("id", q).put("correct", true))
        assertEquals(listOf("Celkern"), ev.getJSONArray("mastered").strings())
        assertEquals(listOf("Cellen"), ev.getJSONArray("sections").strings())
        assertEquals(2, Store.read { st -> Store.prog(st, q).getInt("box") })
        assertTrue(Harness.goalJson(g).getLong("mastered") > 0)
        assertEquals(1, notifications().size)
    }

    /**
     * Two correct answers give 20 xp and a streak of 1. The gate is not due right after finishing
     * but is due 61 minutes later.
     */
    @Test fun finishSetsCooldownXpAndStreak() {
        val before = System.currentTimeMillis()
        val rt = ok("POST", "/api/finish", JSONObject().put("correct", 2))
        assertTrue(rt.getLong("lastCompletedAt") >= before)
        assertEquals(20, rt.getInt("xp")); assertEquals(1, rt.getInt("streak"))
        assertFalse(Store.gateDue(System.currentTimeMillis()))
        assertTrue(Store.gateDue(System.currentTimeMillis() + 61 * 60_000L))
    }

    /**
     * Questions are created with difficulties 7, 2, 9, 1, 5; the exam returns them sorted as 1, 2,
     * 5, 7, 9. The answers use the key goed. All right scores 100, marks the topic passed at 100
     * pct and posts one notification.
     */
    @Test fun examOrdersByDifficultyAndStoresScore() {
        val id = course("Bio", "Cellen"); val t = topicIds(id)[0]; val g = goal(t, "Celkern")
        listOf(7, 2, 9, 1, 5).forEach { question(g, difficulty = it) }
        val exam = ok("GET", "/api/exam?topic=$t")
        assertEquals(id, exam.getString("course"))
        val qs = exam.getJSONArray("questions").objects()
        assertEquals(listOf(1, 2, 5, 7, 9), qs.map { it.getInt("difficulty") })
        val answers = JSONArray(qs.map { JSONObject().put("id", it.getString("id")).put("goed", true) })
        val out = ok("POST", "/api/exam", JSONObject().put("topic", t).put("answers", answers))
        assertEquals(100, out.getJSONObject("exam").getInt("score")); assertEquals("Cellen", out.getString("topic"))
        val topic = ok("GET", "/api/courses/$id").getJSONObject("course").getJSONArray("topics").getJSONObject(0)
        assertTrue(topic.getJSONObject("exam").getBoolean("passed") && topic.has("examLast"))
        assertEquals(100, topic.getInt("pct"))
        assertEquals(1, notifications().size)
    }

    /**
     * The pause is written straight into the Store. After the pin PUT only Bio is pinned, so only
     * Bio is listed, with its one question available. perQuiz 3 and delayMs 800 are the values
     * returned without any settings change in this test.
     */
    @Test fun gateShowsSettingsPauseAndPinnedCourses() {
        val id = course("Bio", "Cellen"); question(goal(topicIds(id)[0], "Celkern")); course("Los", "Een")
        ok("PUT", "/api/pins", JSONObject().put("ids", JSONArray(listOf(id))))
        Store.write(Pause(30, System.currentTimeMillis()))
        val gate = ok("GET", "/api/gate")
        assertTrue(gate.getBoolean("paused"))
        assertEquals(3, gate.getInt("perQuiz")); assertEquals(800, gate.getInt("delayMs"))
        assertTrue(gate.getBoolean("openInGate") && gate.getBoolean("exercise") && gate.has("status"))
        val courses = gate.getJSONArray("courses").objects()
        assertEquals(listOf(id), courses.map { it.getString("id") })
        assertEquals(1, courses[0].getInt("available"))
    }

    /**
     * baseUrl comes back trimmed. GET blanks apiKey but reports hasKey, while the Store still
     * holds the key.
     */
    @Test fun llmSettingsKeepTheKeyToThemselves() {
        ok("PUT", "/api/llm", JSONObject().put("baseUrl", " http://127.0.0.1:9/v1 ").put("model", "m").put("bankModel", "b").put("apiKey", "geheim"))
        val llm = ok("GET", "/api/llm")
        assertEquals("http://127.0.0.1:9/v1", llm.getString("baseUrl"))
        assertEquals("m" to "b", llm.getString("model") to llm.getString("bankModel"))
        assertEquals("", llm.getString("apiKey")); assertTrue(llm.getBoolean("hasKey"))
        assertEquals("geheim", Store.settings().getString("apiKey"))
    }
}
