package dev.ralvilin.lockedin

import org.json.JSONObject

// Doelen zonder bron (lege sourceType).
internal object GoalsWithoutSource : (JSONObject) -> List<JSONObject> {
    /**
     * optString returns "" for a missing key, so goals without sourceType match too.
     */
    override fun invoke(st: JSONObject): List<JSONObject> =
        Store.goals(st).filter { it.optString("sourceType").isEmpty() }
            // Diepe kopieën: objecten staan los van de opslag.
            .map { JSONObject(it.toString()) }
}
