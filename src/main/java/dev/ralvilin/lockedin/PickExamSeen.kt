/*
 * Second exam sort key: unseen questions (seen = 0) map to 0, so they win ties.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class PickExamSeen(private val st: JSONObject) : Function1<JSONObject, Comparable<*>> {
    override fun invoke(it: JSONObject): Comparable<*> = if (Store.prog(st, it.optString("id")).optInt("seen") == 0) 0 else 1
}
