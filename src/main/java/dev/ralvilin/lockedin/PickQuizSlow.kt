package dev.ralvilin.lockedin

import org.json.JSONObject

/** Na een open/uitleg-vraag: haal alle andere slow-types uit de pool (max 1 per quiz). */
internal object PickQuizSlow : Function1<JSONObject, Boolean> {
    /**
     * Used as a removeAll predicate; it matches every type in Store.SLOW.
     */
    override fun invoke(it: JSONObject): Boolean = Store.SLOW.contains(it.optString("type"))
}
