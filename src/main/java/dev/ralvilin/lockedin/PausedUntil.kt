package dev.ralvilin.lockedin

import org.json.JSONObject

// Tot wanneer is de blokkade gepauzeerd? (0 = niet)
internal object PausedUntil : (JSONObject) -> Long {
    /**
     * A missing pauseUntil reads as 0, meaning not paused; runtime must exist.
     */
    override fun invoke(it: JSONObject): Long = it.getJSONObject("runtime").optLong("pauseUntil", 0L)
}
