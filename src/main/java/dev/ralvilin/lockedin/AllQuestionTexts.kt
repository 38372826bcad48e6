/*
 * Lists the q text of every question from Store.questions().
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal object AllQuestionTexts : (JSONObject) -> List<String> {
    override fun invoke(st: JSONObject) = Store.questions().map { it.optString("q") }
}
