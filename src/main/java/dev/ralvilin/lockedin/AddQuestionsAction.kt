/*
 * Applies generated questions for one goal to the state. An empty list raises the goal's genFails;
 * otherwise the questions join the shared bank and its id index, which is then saved.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class AddQuestionsAction(private val goalId: String, private val fresh: List<JSONObject>) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        val g = Store.goal(st, goalId) ?: return
        if (fresh.isEmpty()) g.put("genFails", g.optInt("genFails") + 1) else {
            // Reset the failure count and stamp each question with the goal's topic.
            g.put("genFails", 0)
            for (q in fresh) {
                q.put("topicId", g.optString("topicId"))
                Store.bank.put(q)
                Store.bankIndex[q.optString("id")] = q
            }
            Store.saveBank()
        }
    }
}
