package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/** Store the model list (default to first if the user has none chosen). */
internal class SetModelsBlock(private val models: List<String>) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        st.getJSONObject("status").put("models", JSONArray(models))
        val s = st.getJSONObject("settings")
        // An existing choice is kept even if absent from the list; an empty list leaves it blank.
        if (s.optString("model").isBlank() && models.isNotEmpty()) s.put("model", models[0])
    }
}
