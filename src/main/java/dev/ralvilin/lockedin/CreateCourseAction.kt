/*
 * Adds a course to the state's courses array with empty fields and returns its new id, giving it
 * the lowest gate slot from 1 to 3 not taken.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

/** Neuen Kurs anlegen und den nächsten freien Gate-Slot (1–3) vergeben. */
class CreateCourseAction(private val title: String) : (JSONObject) -> String {
    override fun invoke(st: JSONObject): String {
        val used = Store.courses(st).map { it.optInt("pin") }.toSet()
        val id = Store.newId()
        // Pin 0 means every slot is taken; for example, with pins {1, 3} in use, the new course
        // gets 2.
        st.getJSONArray("courses").put(
            JSONObject().put("id", id).put("title", title).put("name", "").put("at", 0L).put("md", "")
                .put("pin", (1..3).firstOrNull { it !in used } ?: 0)
        )
        return id
    }
}
