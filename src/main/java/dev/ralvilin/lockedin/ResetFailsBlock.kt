/*
 * Clears failure counters in state: each topic gets an empty bankFails map, each goal genFails
 * zero.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

/** Reset all failure counters. */
internal object ResetFailsBlock : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        Store.topics(st).forEach { t -> t.put("bankFails", JSONObject()) }
        Store.goals(st).forEach { it.put("genFails", 0) }
    }
}
