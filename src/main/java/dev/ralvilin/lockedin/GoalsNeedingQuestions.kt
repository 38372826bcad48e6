package dev.ralvilin.lockedin

import org.json.JSONObject

// Doelen die vragen-generatie nodig hebben: actief, bron klaar, minder dan 3
// mislukte pogingen, nog niet beheerst, geen bank-vragen voor het onderwerp en
// minder dan 3 ongeziene (niet-teken)vragen op diff binnen d-2..d van het doel.
internal object GoalsNeedingQuestions : (JSONObject) -> List<JSONObject> {
    override fun invoke(st: JSONObject): List<JSONObject> {
        // Topics with any bank-sourced question are excluded, so their goals never get questions
        // generated.
        val withBank = Store.questions()
            .filter { it.optString("src") == "bank" }
            .map { it.optString("topicId") }
            .toSet()
        return Store.goals(st).filter { g ->
            g.optBoolean("active", true) &&
                g.optString("sourceType") in Store.READY &&
                g.optInt("genFails") < 3 &&
                !Store.isMastered(g) &&
                g.optString("topicId") !in withBank &&
                Store.questions()
                    .filter { it.optString("goalId") == g.optString("id") &&
                            Store.diff(it) <= g.optInt("d", 1) &&
                            Store.diff(it) >= g.optInt("d", 1) - 2 &&
                            Store.prog(st, it.optString("id")).optInt("seen") == 0 &&
                            it.optString("type") != "draw" }
                    .size < 3
        }.map { JSONObject(it.toString()) }
    }
}
