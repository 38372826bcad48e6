package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Mock-tentamen voor één topic: n vragen, oplopende moeilijkheid (de eerste makkelijk, de laatste zwaar).
 * `n` uit settings.examSize (5–60); target voor slot i = round(i·9/(n−1))+1; per slot
 * wordt de kandidaat gekozen die het dichtst bij de target zit, dan ongezien, dan random. `draw`-vragen
 * worden overgeslagen. Geeft de vragen met hun doel terug, via [Store.forQuiz].
 */
internal class PickExam(private val topicId: String) : Function1<JSONObject, JSONArray> {
    override fun invoke(st: JSONObject): JSONArray {
        // Defaults to 20 when the setting is absent, then is clamped to 5..60.
        val n = st.getJSONObject("settings").optInt("examSize", 20).coerceIn(5, 60)
        val gs = Store.goals(st).filter { it.optString("topicId") == topicId && it.optBoolean("active", true) }
        val byId = gs.associateBy { it.optString("id") }
        // If no active goal matches the topic, the pool is empty and the loop exits before gs is
        // indexed.
        val pool = Store.questions().filter { byId.containsKey(it.optString("goalId")) && it.optString("type") != "draw" }.toMutableList()
        val picked = ArrayList<JSONObject>()
        for (i in 0 until n) {
            if (pool.isEmpty()) break
            // With n = 20: slot 0 gives 1, slot 10 gives round(4.74)+1 = 6, and slot 19 gives 10.
            val target = if (n == 1) 5 else Math.round(i * 9.0 / (n - 1)).toInt() + 1
            val gid = gs[i % gs.size].optString("id") // doelen om-en-om, dan varieert elk subtopic
            // Once this goal has no questions left, any remaining question may fill the slot.
            val cands = pool.filter { it.optString("goalId") == gid }.ifEmpty { pool }
            val q = cands.minWith(compareBy(PickExamDistance(target), PickExamSeen(st), PickExamRandom))
            // Removing the pick keeps each question to at most one slot.
            pool.remove(q); picked.add(q)
        }
        // The result is ordered by actual difficulty, not by slot.
        return JSONArray(picked.sortedBy { Store.diff(it) }.map { Store.forQuiz(st, it, byId[it.optString("goalId")]) })
    }
}
