/*
 * Second quiz key: earlier progress due sorts first; a missing due reads as 0.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class PickQuizDue(private val st: JSONObject) : Function1<JSONObject, Comparable<*>> {
    override fun invoke(it: JSONObject): Comparable<*> = Store.prog(st, it.optString("id")).optLong("due")
}
