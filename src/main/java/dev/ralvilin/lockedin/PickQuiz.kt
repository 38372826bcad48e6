package dev.ralvilin.lockedin

import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kies de vragen voor een quiz: per vraag een doel gewogen via [Store.goalWeight], liefst verspreid over
 * nog niet gebruikte doelen, binnen het doel op rank, dan due, dan random; max 1 open-vraag per quiz.
 */
internal class PickQuiz(private val count: Int, private val now: Long, private val skip: Set<String>, private val courseId: String) : Function1<JSONObject, JSONArray> {
    override fun invoke(st: JSONObject): JSONArray {
        // A positive count is clamped to 1..20. Otherwise perQuiz applies, defaulting to 3 and
        // clamped to 1..10.
        val n = if (count > 0) { count.coerceIn(1, 20) } else { st.getJSONObject("settings").optInt("perQuiz", 3).coerceIn(1, 10) }
        val byId = Store.goals(st).associateBy { it.optString("id") }
        val pool = Store.available(st, now, skip, courseId).toMutableList()
        val usedGoals = HashSet<String>()
        val out = JSONArray()
        // Stops early when the pool runs out, so fewer than n questions may come back.
        while (out.length() < n && pool.isNotEmpty()) {
            // Subtopic-spreiding: liefst nog-niet-aangeraakte onderwerpen; zijn alle al aangeraakt, mag er weer één.
            val cands = pool.filter { !usedGoals.contains(it.optString("goalId")) }.ifEmpty { usedGoals.clear(); pool }
            val perGoal = cands.groupBy { it.optString("goalId") }
            // Kies het onderwerp gewogen via goalWeight.
            val gid = Store.weightedPick(perGoal.keys.toList(), PickQuizGoalWeight(byId, now))
            // Throws if a pooled question's goal is missing from Store.goals.
            val g = byId.getValue(gid)
            val q = perGoal.getValue(gid).minWith(compareBy(PickQuizRank(st, g), PickQuizDue(st), PickQuizRandom))
            pool.remove(q)
            // Open/uitleg-vraag: max 1 per quiz.
            if (Store.SLOW.contains(q.optString("type"))) { pool.removeAll(PickQuizSlow) }
            // Recording the goal makes later picks prefer other goals until all have been used.
            usedGoals.add(gid); out.put(Store.forQuiz(st, q, g))
        }
        return out
    }
}
