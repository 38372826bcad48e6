package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Merge generated goals into the topic: existing goals (matched by title, ignoring case) keep
 * their object, get the new desc and a reset genFails, and take over sourceType / source when
 * the new goal comes from the plan. Unmatched goals are added with the topic's ID. Goals that
 * are not in the generated list are dropped; goals on other topics are untouched.
 */
internal class SetTopicGoalsBlock(
    private val topicId: String,
    private val found: List<JSONObject>
) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        // Unknown topic: nothing changes and goalsDone stays as it was.
        val t = Store.topic(st, topicId) ?: return
        val all = Store.goals(st)
        val mine = all.filter { it.optString("topicId") == topicId }
        val others = all.filter { it.optString("topicId") != topicId }
        val merged = found.map { g ->
            val prev = mine.firstOrNull {
                it.optString("title").equals(g.optString("title"), ignoreCase = true)
            }
            if (prev != null) {
                prev.put("desc", g.optString("desc"))
                prev.put("genFails", 0)
                // Non-plan goals keep the existing sourceType and source.
                if (g.optString("sourceType") == "plan") {
                    prev.put("sourceType", "plan").put("source", g.optString("source"))
                }
                prev
            } else {
                // New goals reuse the passed-in object, tagged with this topic.
                g.put("topicId", topicId)
            }
        }
        // Other topics' goals come first, so this topic's goals move to the end.
        st.put("goals", JSONArray((others + merged).toList()))
        t.put("goalsDone", true)
        Store.pruneBank(st)
    }
}
