package dev.ralvilin.lockedin

import org.json.JSONObject

/** Copy of the current settings object. */
internal object SettingsBlock : (JSONObject) -> JSONObject {
    /**
     * Round-trip through a string makes a deep copy; edits to it never reach the state.
     */
    override fun invoke(it: JSONObject): JSONObject = JSONObject(it.getJSONObject("settings").toString())
}
