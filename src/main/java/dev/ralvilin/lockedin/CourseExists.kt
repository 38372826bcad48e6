/*
 * Reports whether the state holds a course with the given id.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class CourseExists(private val courseId: String) : (JSONObject) -> Boolean {
    override fun invoke(st: JSONObject) = Store.course(st, courseId) != null
}
