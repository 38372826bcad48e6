package dev.ralvilin.lockedin

import org.json.JSONObject

// minutes 0 = pauze uit. now = referentietijd (epoch ms).
internal class Pause(private val minutes: Int, private val now: Long) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        // The 60_000L factor keeps the product Long; 30 minutes adds 1,800,000 ms. Negative
        // minutes also switch the pause off.
        st.getJSONObject("runtime").put("pauseUntil",
            if (minutes <= 0) 0L else now + minutes * 60_000L)
    }
}
