/*
 * Sets a course's title in state; an unknown course ID is silently ignored.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

/** Rename a course. */
internal class SetCourseTitleBlock(
    private val courseId: String,
    private val title: String
) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        Store.course(st, courseId)?.put("title", title)
    }
}
