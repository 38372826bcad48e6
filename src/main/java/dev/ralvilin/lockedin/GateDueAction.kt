package dev.ralvilin.lockedin

import org.json.JSONObject

/** Ist ein Gate fällig? Rückgabe (fällig, Server-Modus ohne Übungen). */
class GateDueAction(private val now: Long, private val skip: Set<String>) : (JSONObject) -> Pair<Boolean, Boolean> {
    override fun invoke(st: JSONObject): Pair<Boolean, Boolean> {
        val s = st.getJSONObject("settings"); val r = st.getJSONObject("runtime")
        val due = s.optBoolean("enabled", true)
            && now >= r.optLong("pauseUntil", 0L)
            && now - r.optLong("lastCompletedAt", 0L) >= s.optInt("cooldownMin", 60) * 60_000L
        val srv = s.optString("mode") == "server"
        // Ohne Übungen zählt das Gate nur, wenn ein angehefteter Kurs verfügbare Fragen hat
        val exercise = s.optBoolean("exercise", true)
        val ok = if (exercise) true
            else !srv && Store.courses(st).any {
                it.optInt("pin") > 0 && Store.available(st, now, skip, it.optString("id")).isNotEmpty()
            }
        // In server mode the gate is due whether or not questions are available. The second value
        // is true only in server mode with exercises off.
        return Pair(due && (ok || srv), srv && !exercise)
    }
}
