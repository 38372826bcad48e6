package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

// Kopie van de modellijst uit de status (lege array als er geen is).
internal object StatusModels : (JSONObject) -> JSONArray {
    override fun invoke(it: JSONObject): JSONArray =
        JSONArray((it.getJSONObject("status").optJSONArray("models") ?: JSONArray()).toString())
}
