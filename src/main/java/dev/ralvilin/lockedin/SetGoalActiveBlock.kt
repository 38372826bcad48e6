/*
 * Sets a goal's active flag; nothing happens when the goal ID is unknown.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class SetGoalActiveBlock(private val id: String, private val active: Boolean) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        Store.goal(st, id)?.put("active", active)
    }
}
