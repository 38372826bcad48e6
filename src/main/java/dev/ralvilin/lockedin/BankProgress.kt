package dev.ralvilin.lockedin

import org.json.JSONObject

/** (bank questions generated, target): the target is the bank size for every topic whose goals are done and that has goals. */
internal object BankProgress : (JSONObject) -> Pair<Int, Int> {
    override fun invoke(st: JSONObject): Pair<Int, Int> {
        val size = st.getJSONObject("settings").optInt("bankSize", 100).coerceIn(10, 300)
        val goalTopics = Store.topics(st).filter { t ->
            t.optBoolean("goalsDone") && Store.goals(st).any { it.optString("topicId") == t.optString("id") }
        }
        // Counts bank questions from every topic, so have can exceed the target.
        val have = Store.questions().count { it.optString("src") == "bank" }
        return have to goalTopics.size * size
    }
}
