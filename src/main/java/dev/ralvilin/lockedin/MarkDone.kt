package dev.ralvilin.lockedin

import org.json.JSONObject

// Legt het tijdstip van de laatst voltooide sessie vast.
internal class MarkDone(private val now: Long) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        // Throws if runtime is missing; any earlier value is overwritten.
        st.getJSONObject("runtime").put("lastCompletedAt", now)
    }
}
