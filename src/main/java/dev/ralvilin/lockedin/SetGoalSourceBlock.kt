/*
 * Replaces a goal's source type, text and URL, also zeroing genFails and clearing noDraw; an
 * unknown goal ID changes nothing.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class SetGoalSourceBlock(
    private val id: String,
    private val type: String,
    private val source: String,
    private val url: String
) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        Store.goal(st, id)?.put("sourceType", type)?.put("source", source)?.put("sourceUrl", url)
            ?.put("genFails", 0)?.put("noDraw", false)
    }
}
