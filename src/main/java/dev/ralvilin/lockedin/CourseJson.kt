/*
 * Builds the course detail JSON from one state snapshot: goal entries with question counts, then
 * topic stats, then module totals computed from those topic stats, all added to the course
 * summary. An unknown course gives null.
 */
package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** The course as JSON: summary, settings, modules, topics and goals. */
internal class CourseJson(private val courseId: String, private val now: Long) : (JSONObject) -> JSONObject? {
    override fun invoke(st: JSONObject): JSONObject? {
        val c = Store.course(st, courseId) ?: return null
        val stSettings = st.getJSONObject("settings")
        val bs = stSettings.optInt("bankSize", 100)
        val gs = JSONArray()
        for (g in Store.goalsOf(st, courseId)) {
            val qs = Store.questions().filter { it.optString("goalId") == g.optString("id") }
            // total counts every question tied to the goal, and fresh counts those whose progress
            // shows seen 0.
            gs.put(JSONObject().put("id", g.optString("id")).put("title", g.optString("title"))
                .put("desc", g.optString("desc")).put("query", g.optString("query"))
                .put("topicId", g.optString("topicId"))
                .put("d", g.optInt("d", 1)).put("p", g.optDouble("p", 0.5)).put("n", g.optInt("n"))
                .put("nHigh", g.optInt("nHigh")).put("active", g.optBoolean("active", true))
                .put("sourceType", g.optString("sourceType")).put("sourceUrl", g.optString("sourceUrl")).put("genFails", g.optInt("genFails"))
                .put("mastered", g.optLong("mastered")).put("reviewAt", g.optLong("reviewAt")).put("total", qs.size)
                .put("fresh", qs.count { Store.prog(st, it.optString("id")).optInt("seen") == 0 }))
        }
        val ts = JSONArray()
        // Topic stats get the bankSize as set, not clamped, with 100 as the default.
        for (t in Store.topicsOf(st, courseId)) ts.put(Store.topicStats(st, t, bs))
        val ms = JSONArray()
        for (m in Store.modules(st).filter { it.optString("courseId") == courseId }) {
            // Topics marked goalsDone with goals 0 are left out of the module's counts and
            // average.
            val inMod = ts.objects().filter { it.optString("moduleId") == m.optString("id") && (!it.optBoolean("goalsDone") || it.optInt("goals") != 0) }
            // pct is the rounded mean of the included topics, e.g. 40 and 55 give 48; an empty
            // module gets 0.
            ms.put(JSONObject().put("id", m.optString("id")).put("title", m.optString("title"))
                .put("topics", inMod.size).put("passed", inMod.count { it.optJSONObject("exam")?.optBoolean("passed") == true })
                .put("pct", if (inMod.isEmpty()) 0 else inMod.map { it.optInt("pct") }.average().roundToInt()))
        }
        val cs = JSONObject()
        // Only COURSE_SETTINGS keys are copied from the global settings.
        for (k in Store.COURSE_SETTINGS) cs.put(k, stSettings.opt(k))
        return Store.courseSummary(st, c, now).put("settings", cs).put("modules", ms).put("topics", ts).put("goals", gs)
            .put("md", c.optString("md"))
    }
}
