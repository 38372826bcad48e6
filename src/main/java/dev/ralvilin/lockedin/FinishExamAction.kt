/*
 * Books each exam answer through Store.answerIn and merges the mastered, sections and lost lists
 * it returns into one result, then scores the exam on the topic. The new result becomes the
 * topic's exam unless a passed exam would be replaced by a failed one, and examLast takes the
 * newest result.
 */
package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/** Abschlussprüfung auswerten: alle Antworten verbuchen, Prüfung auf dem Topic speichern
 *  (der beste bestandene Versuch bleibt). */
class FinishExamAction(
    private val answers: List<Pair<String, Boolean>>, private val now: Long, private val topicId: String
) : (JSONObject) -> JSONObject {
    override fun invoke(st: JSONObject): JSONObject {
        val ev = JSONObject().put("mastered", JSONArray()).put("sections", JSONArray()).put("lost", JSONArray())
        for ((qid, ok) in answers) {
            val e = Store.answerIn(st, qid, ok, now)
            for (k in listOf("mastered", "sections", "lost"))
                for (s in e.getJSONArray(k).strings()) ev.getJSONArray(k).put(s)
        }
        // For an unknown topic the answers are still booked, but no score is stored.
        val t = Store.topic(st, topicId) ?: return ev
        val right = answers.count { it.second }
        // Rounded percentage: 7 of 9 right gives 77.8, stored as 78; with no answers the score is
        // 0.
        val score = if (answers.isEmpty()) 0 else Math.round(right * 100.0 / answers.size).toInt()
        val passed = score >= st.getJSONObject("settings").optInt("examPass", 80)
        val r = JSONObject().put("score", score).put("right", right).put("total", answers.size)
            .put("date", now).put("passed", passed)
        val best = t.optJSONObject("exam")
        if (best == null || !best.optBoolean("passed") || passed) t.put("exam", r)
        t.put("examLast", r)
        return ev.put("exam", r).put("topic", t.optString("title"))
    }
}
