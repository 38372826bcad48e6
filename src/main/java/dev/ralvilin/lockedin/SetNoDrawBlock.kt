/*
 * Sets noDraw true on the goal with the given ID, if it exists.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

/** Mark a goal unplayable. */
internal class SetNoDrawBlock(private val id: String) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        Store.goal(st, id)?.put("noDraw", true)
    }
}
