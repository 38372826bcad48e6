/*
 * Maps a goal id to its Store.goalWeight for weightedPick; getValue throws for ids absent from
 * byId.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class PickQuizGoalWeight(private val byId: Map<String, JSONObject>, private val now: Long) : Function1<String, Double> {
    override fun invoke(it: String): Double = Store.goalWeight(byId.getValue(it), now)
}
