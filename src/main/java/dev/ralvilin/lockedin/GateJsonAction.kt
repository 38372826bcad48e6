package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/** JSON fürs Gate-Popup: alle Kurse am Gate mit Fortschritt und verfügbaren Fragen. */
class GateJsonAction(private val now: Long) : (JSONObject) -> JSONObject {
    override fun invoke(st: JSONObject): JSONObject {
        // The skip set is read once, so every course is counted with the same filter.
        val skip = GateSkipAction(st)
        val list = JSONArray()
        // nur Kurse, die am Gate hängen, nach Slot sortiert
        for (c in Store.courses(st).filter { it.optInt("pin") > 0 }.sortedBy { it.optInt("pin") }) {
            val s = Store.courseSummary(st, c, now)
            list.put(JSONObject().put("id", s.optString("id")).put("title", s.optString("title"))
                .put("pct", s.optInt("pct"))
                .put("available", Store.available(st, now, skip, c.optString("id")).size)
                .put("mastered", s.optInt("mastered")).put("goals", s.optInt("goals")))
        }
        return JSONObject().put("courses", list)
    }
}
