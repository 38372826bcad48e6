package dev.ralvilin.lockedin

import org.json.JSONObject

/** Questions per band for the configured bank size, split over 10 bands. */
internal object BankPerBand : (JSONObject) -> Int {
    override fun invoke(st: JSONObject): Int {
        val size = st.getJSONObject("settings").optInt("bankSize", 100).coerceIn(10, 300)
        // Rounds up: bankSize 95 gives 10 per band, 10 gives 1.
        return (size + 9) / 10
    }
}
