package dev.ralvilin.lockedin

import org.json.JSONObject

/** Eerste sorteersleutel: de rank van de vraag binnen haar doel, via [Store.rank]. */
internal class PickQuizRank(private val st: JSONObject, private val g: JSONObject) : Function1<JSONObject, Comparable<*>> {
    /**
     * PickQuiz takes the minimum, so the lowest rank wins.
     */
    override fun invoke(it: JSONObject): Comparable<*> = Store.rank(st, it, g)
}
