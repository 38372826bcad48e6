/*
 * Sort key for case-insensitive ordering by title; missing titles sort as empty.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal object StateJsonTitleKeyBlock : (JSONObject) -> Comparable<*> {
    override fun invoke(it: JSONObject): Comparable<*> = it.optString("title").lowercase()
}
