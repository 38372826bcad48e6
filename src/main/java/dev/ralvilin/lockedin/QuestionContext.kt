package dev.ralvilin.lockedin

import org.json.JSONObject

/** Alle vraagteksten van het onderwerp + de laatste 4 vragen waarop ooit fout is geantwoord. */
internal class QuestionContext(private val goalId: String) : Function1<JSONObject, Pair<List<String>, List<String>>> {
    override fun invoke(st: JSONObject): Pair<List<String>, List<String>> {
        val mine = Store.questions().filter { it.optString("goalId") == goalId }
        val all = mine.map { it.optString("q") }
        // takeLast keeps the last four in bank order, not by the time of the mistake. An absent
        // nWrong counts as zero.
        val wrong = mine.filter { Store.prog(st, it.optString("id")).optInt("nWrong") > 0 }.map { it.optString("q") }.takeLast(4)
        return Pair(all, wrong)
    }
}
