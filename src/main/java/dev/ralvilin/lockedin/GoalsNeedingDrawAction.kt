package dev.ralvilin.lockedin

import org.json.JSONObject

/** Kopien aller aktiven Ziele mit fertiger Quelle, ohne noDraw und noch ohne Zeichnen-Frage. */
object GoalsNeedingDrawAction : (JSONObject) -> List<JSONObject> {
    override fun invoke(st: JSONObject): List<JSONObject> {
        // A missing "active" counts as active. Each goal scans all questions. The goals are
        // returned as copies.
        return Store.goals(st).filter { g ->
            g.optBoolean("active", true) &&
                g.optString("sourceType") in Store.READY &&
                !g.optBoolean("noDraw") &&
                Store.questions().none { it.optString("goalId") == g.optString("id") && it.optString("type") == "draw" }
        }.map { JSONObject(it.toString()) }
    }
}
