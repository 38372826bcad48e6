package dev.ralvilin.lockedin

import org.json.JSONObject

/** Set pin order from a list of course ids; courses not in the list get pin 0. */
internal class SetPinsBlock(private val ids: List<String>) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        // indexOf gives -1 for absent ids, so they get 0; the first id gets 1.
        Store.courses(st).forEach { it.put("pin", ids.indexOf(it.optString("id")) + 1) }
    }
}
