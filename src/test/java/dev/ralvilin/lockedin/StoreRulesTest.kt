/*
 * Tests the Store rules directly, without the API. These are how answers move boxes, levels and
 * mastery, which questions make up the pool, when the gate is due, and how an old state file is
 * migrated. Every answer is recorded at one fixed now, so due and review times can be compared
 * exactly. Each test calls Harness.start itself; the migration test writes its file first.
 */
package dev.ralvilin.lockedin

import dev.ralvilin.lockedin.Harness.course
import dev.ralvilin.lockedin.Harness.goal
import dev.ralvilin.lockedin.Harness.goalJson
import dev.ralvilin.lockedin.Harness.question
import dev.ralvilin.lockedin.Harness.topicIds
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the local jobs rest on: answers, the level band, the gate, the migration. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * One timestamp for the whole test, so expected times like now + 3 days are exact.
     */
    private val now = System.currentTimeMillis()

    private fun answer(q: String, right: Boolean, at: Long = now) = Store.recordAnswer(q, right, at)
    /**
     * Parsed from text, so the returned object is detached from the state that read holds.
     */
    private fun prog(q: String) = Store.read { st -> JSONObject(Store.prog(st, q).toString()) }
    /**
     * Pool at a given time for one course, with nothing excluded.
     */
    private fun pool(courseId: String, at: Long = now) = Store.read { st -> Store.available(st, at, emptySet(), courseId).map { it.getString("id") }.toSet() }
    private fun setGoal(id: String, vararg kv: Pair<String, Any>) = Store.write { st -> kv.forEach { (k, v) -> Store.goal(st, id)!!.put(k, v) } }

    /**
     * Two right answers take the box from 1 to 3, due in 3 days. The third right answer raises d
     * from 1 to 2. A wrong answer resets the box to 1, due now. The first wrong answer keeps d at
     * 2 and the second lowers it to 1.
     */
    @Test fun answersMoveBoxesAndLevels() {
        Harness.start()
        val g = goal(topicIds(course("Bio", "Cellen"))[0], "Celkern")
        val q = question(g, difficulty = 1)
        answer(q, true); answer(q, true)
        assertEquals(3, prog(q).getInt("box")); assertEquals(now + 3 * Store.DAY, prog(q).getLong("due"))
        answer(q, true)
        assertEquals(2, goalJson(g).getInt("d"))
        answer(q, true)          // below the new level: no step toward d 3
        assertEquals(0, goalJson(g).getInt("streak"))
        answer(q, false)
        assertEquals(1, prog(q).getInt("box")); assertEquals(now, prog(q).getLong("due"))
        assertEquals(2, goalJson(g).getInt("d"))
        answer(q, false)
        assertEquals(1, goalJson(g).getInt("d"))
    }

    /**
     * With d 8, p 0.95 and nHigh 6, one right answer is not enough and the second grants mastery,
     * with a review 7 days out. One wrong answer keeps mastery; a second loses it and drops d to
     * 7.
     */
    @Test fun masteryIsGainedOnlyWithEnoughHighAnswersAndLostWhenPDrops() {
        Harness.start()
        val g = goal(topicIds(course("Bio", "Cellen"))[0], "Celkern")
        val hard = question(g, difficulty = 8)
        setGoal(g, "d" to 8, "p" to 0.95, "nHigh" to 6)
        answer(hard, true)
        assertEquals(0L, goalJson(g).optLong("mastered"))
        val ev = answer(hard, true)
        assertEquals(listOf("Celkern"), ev.getJSONArray("mastered").strings())
        assertEquals(now + 7 * Store.DAY, goalJson(g).getLong("reviewAt"))
        answer(hard, false)      // p 0.69: still mastered
        assertTrue(goalJson(g).getLong("mastered") > 0)
        val lost = answer(hard, false)
        assertEquals(listOf("Celkern"), lost.getJSONArray("lost").strings())
        assertEquals(0L, goalJson(g).getLong("mastered")); assertEquals(7, goalJson(g).getInt("d"))
    }

    /**
     * With d at 5, only the difficulty-4 question is in the band; 2 is below it and 6 above. Once
     * band is answered and no longer due, the pool falls back to the unseen easy one. A day later
     * both are due. A mastered goal drops out until its review time, when even the above-band
     * question joins.
     */
    @Test fun poolHoldsTheLevelBandAndMasteredGoalsOnlyWhenReviewIsDue() {
        Harness.start()
        val c = course("Bio", "Cellen"); val g = goal(topicIds(c)[0], "Celkern")
        val easy = question(g, difficulty = 2); val band = question(g, difficulty = 4); val above = question(g, difficulty = 6)
        setGoal(g, "d" to 5)
        assertEquals(setOf(band), pool(c))
        answer(band, true)
        assertEquals(setOf(easy), pool(c))            // the band is empty: any unseen one at or below d
        assertEquals(setOf(easy, band), pool(c, now + Store.DAY))
        setGoal(g, "mastered" to now, "reviewAt" to now + Store.DAY)
        assertEquals(emptySet<String>(), pool(c))
        assertEquals(setOf(easy, band, above), pool(c, now + Store.DAY))
    }

    /**
     * The checks are applied in sequence on one state; each setting change carries into the next
     * check. With exercise on, the gate is due even without questions. Photo questions do not
     * count. Clearing all pins removes the work. A 5-minute pause and a 60-minute cooldown after
     * MarkDone hold the gate back. Disabling stops it, and server mode without exercise is not due
     * here.
     */
    @Test fun gateIsDueOnlyWhenEnabledUnpausedPastCooldownAndWithWork() {
        Harness.start()
        val c = course("Bio", "Cellen")
        fun settings(vararg kv: Pair<String, Any>) = Store.write { st -> kv.forEach { (k, v) -> st.getJSONObject("settings").put(k, v) } }
        assertTrue(Store.gateDue(now))                // exercise on: due without questions
        settings("exercise" to false)
        assertFalse(Store.gateDue(now))
        question(goal(topicIds(c)[0], "Celkern"), type = "photo")
        assertFalse(Store.gateDue(now))               // photo never reaches the gate
        question(Store.goalsOfTopic(topicIds(c)[0])[0].getString("id"))
        assertTrue(Store.gateDue(now))
        Harness.ok("PUT", "/api/pins", JSONObject().put("ids", JSONArray()))
        assertFalse(Store.gateDue(now))               // only pinned courses count
        settings("exercise" to true)
        Store.write(Pause(5, now))
        assertFalse(Store.gateDue(now)); assertTrue(Store.gateDue(now + 6 * 60_000L))
        Store.write(MarkDone(now))
        assertFalse(Store.gateDue(now + 59 * 60_000L)); assertTrue(Store.gateDue(now + 60 * 60_000L))
        settings("enabled" to false)
        assertFalse(Store.gateDue(now + 60 * 60_000L))
        settings("enabled" to true, "mode" to "server", "exercise" to false)
        assertFalse(Store.gateDue(now + 60 * 60_000L))   // server mode without exercises needs stock
    }

    /**
     * Writes a state.json without courses or topics before start. On start, the plan name bio.md
     * becomes course bio with pin 1, and the goal's section becomes a topic. Goal level 2 comes
     * out as d 4 and question level 1 as difficulty 2. The question's box and nRight move into its
     * progress entry.
     */
    @Test fun oldStateIsMigratedOnStart() {
        val files = RuntimeEnvironment.getApplication().filesDir
        File(files, "state.json").writeText(JSONObject()
            .put("plan", JSONObject().put("name", "bio.md").put("md", "# Bio").put("at", 5L))
            .put("goals", JSONArray().put(JSONObject().put("id", "g1").put("title", "Cel").put("section", "Cellen").put("level", 2)))
            .put("questions", JSONArray().put(JSONObject().put("id", "q1").put("goalId", "g1").put("q", "Wat?")
                .put("level", 1).put("box", 3).put("nRight", 2)))
            .toString())
        Harness.start()
        Store.read { st ->
            val course = Store.courses(st).single()
            assertEquals("bio" to 1, course.getString("title") to course.getInt("pin"))
            val topic = Store.topics(st).single()
            assertEquals("Cellen" to course.getString("id"), topic.getString("title") to topic.getString("courseId"))
            assertEquals(topic.getString("id") to 4, Store.goal(st, "g1")!!.let { it.getString("topicId") to it.getInt("d") })
            assertFalse(st.has("questions") || st.has("plan"))
        }
        val q = Store.questionCopy("q1")!!
        assertEquals(2, q.getInt("difficulty")); assertFalse(q.has("box"))
        assertEquals(3 to 2, prog("q1").let { it.getInt("box") to it.getInt("nRight") })
    }
}
