/*
 * Takes the state and returns whatever Store.answerIn gives for this question id, correctness flag
 * and timestamp.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

/** Per-vraag-update van de state, via [Store.answerIn]. */
internal class RecordAnswer(private val qid: String, private val correct: Boolean, private val now: Long) : Function1<JSONObject, JSONObject> {
    override fun invoke(st: JSONObject): JSONObject = Store.answerIn(st, qid, correct, now)
}
