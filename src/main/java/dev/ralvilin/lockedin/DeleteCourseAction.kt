/*
 * Removes a course together with its modules, its topics and the goals of those topics, then
 * prunes the question bank through Store.pruneBank.
 */
package dev.ralvilin.lockedin

import org.json.JSONArray
import org.json.JSONObject

/** Kurs löschen, inklusive aller Module, Themen und Ziele; danach die Fragenbank bereinigen. */
class DeleteCourseAction(private val courseId: String) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        val keep: (JSONObject) -> Boolean = { o -> o.optString("courseId") != courseId }
        fun only(list: List<JSONObject>) = JSONArray().apply { for (o in list) put(o) }
        // The topic ids are collected before the topics array is replaced, because goals are
        // matched by topicId and these topics are gone afterwards.
        val tIds = Store.topicsOf(st, courseId).map { it.optString("id") }.toSet()
        st.put("courses", only(Store.courses(st).filter { it.optString("id") != courseId }))
        st.put("modules", only(Store.modules(st).filter(keep)))
        st.put("topics", only(Store.topics(st).filter(keep)))
        st.put("goals", only(Store.goals(st).filter { it.optString("topicId") !in tIds }))
        Store.pruneBank(st)
    }
}
