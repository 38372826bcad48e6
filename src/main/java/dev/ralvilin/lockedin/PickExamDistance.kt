package dev.ralvilin.lockedin

import kotlin.math.abs
import org.json.JSONObject

/** Slot-i target difficulty: round(i·9/(n−1))+1 — eerste slot makkelijk (1), laatste zwaar (10). */
internal class PickExamDistance(private val target: Int) : Function1<JSONObject, Comparable<*>> {
    /**
     * Absolute gap, so questions equally far above or below the target tie; with target 6,
     * difficulties 5 and 7 both score 1.
     */
    override fun invoke(it: JSONObject): Comparable<*> = abs(Store.diff(it) - target)
}
