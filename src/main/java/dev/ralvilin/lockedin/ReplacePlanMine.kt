package dev.ralvilin.lockedin

import org.json.JSONObject

/** Of een item bij de gegeven cursus hoort (`courseId`). */
private class ReplacePlanMine(private val courseId: String) : Function1<JSONObject, Boolean> {
    /**
     * Exact string match, usable directly as a filter or removeAll predicate.
     */
    override fun invoke(o: JSONObject): Boolean = o.optString("courseId") == courseId
}
