/*
 * Gives the topic's courseId, empty when no such topic exists.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class CourseOfTopic(private val topicId: String) : (JSONObject) -> String {
    override fun invoke(st: JSONObject) = Store.topic(st, topicId)?.optString("courseId") ?: ""
}
