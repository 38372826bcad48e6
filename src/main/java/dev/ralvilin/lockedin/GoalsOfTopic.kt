package dev.ralvilin.lockedin

import org.json.JSONObject

// Alle doelen van één onderwerp.
internal class GoalsOfTopic(private val topicId: String) : (JSONObject) -> List<JSONObject> {
    /**
     * Topic ids must match exactly; an unknown id gives an empty list.
     */
    override fun invoke(st: JSONObject): List<JSONObject> =
        Store.goals(st).filter { it.optString("topicId") == topicId }
            // Diepe kopieën: objecten staan los van de opslag.
            .map { JSONObject(it.toString()) }
}
