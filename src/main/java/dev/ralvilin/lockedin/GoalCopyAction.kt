package dev.ralvilin.lockedin

import org.json.JSONObject

/** Lernziel-Kopie für die Editier-Maske (null, wenn unbekannt). */
class GoalCopyAction(private val id: String) : (JSONObject) -> JSONObject? {
    /**
     * Deep copy through JSON text, so edits in the form do not change the stored goal.
     */
    override fun invoke(st: JSONObject): JSONObject? = Store.goal(st, id)?.let { JSONObject(it.toString()) }
}
