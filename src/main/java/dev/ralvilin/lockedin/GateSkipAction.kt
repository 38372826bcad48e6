package dev.ralvilin.lockedin

import org.json.JSONObject

/** Im Gate übersprungene Fragetypen: APP_ONLY, dazu "open" und "code", wenn openInGate aus ist. */
object GateSkipAction : (JSONObject) -> Set<String> {
    /**
     * openInGate defaults to true, so "open" and "code" are skipped only when it is explicitly
     * false.
     */
    override fun invoke(st: JSONObject): Set<String> = Store.APP_ONLY + if (st.getJSONObject("settings").optBoolean("openInGate", true)) emptySet() else setOf("open", "code")
}
