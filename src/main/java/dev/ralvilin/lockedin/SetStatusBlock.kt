package dev.ralvilin.lockedin

import org.json.JSONObject

/** Set the status text, busy flag and error (empty when none). */
internal class SetStatusBlock(
    private val text: String,
    private val busy: Boolean,
    private val error: String?
) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        // A null error is stored as "" so the key always holds a string.
        st.getJSONObject("status").put("text", text).put("busy", busy).put("error", error ?: "")
    }
}
