/*
 * Gives the course's md text, empty when no such course exists.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class CourseMd(private val courseId: String) : (JSONObject) -> String {
    override fun invoke(st: JSONObject) = Store.course(st, courseId)?.optString("md") ?: ""
}
