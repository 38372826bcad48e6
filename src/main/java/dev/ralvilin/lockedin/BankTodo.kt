package dev.ralvilin.lockedin

import org.json.JSONObject

/** (topic copy, band) pairs still to fill, at most one per topic: the lowest band that is
 * short of its target and hasn't failed three times. */
internal object BankTodo : (JSONObject) -> ArrayList<Pair<JSONObject, Int>> {
    override fun invoke(st: JSONObject): ArrayList<Pair<JSONObject, Int>> {
        val size = st.getJSONObject("settings").optInt("bankSize", 100).coerceIn(10, 300)
        val per = (size + 9) / 10
        val out = ArrayList<Pair<JSONObject, Int>>()
        for (t in Store.topics(st)) {
            if (!t.optBoolean("goalsDone")) continue
            // Goals without an "active" key count as active.
            val gs = Store.goals(st).filter { it.optString("topicId") == t.optString("id") && it.optBoolean("active", true) }
            if (gs.isEmpty()) continue
            // A topic with a source that isn't ready yet waits.
            if (gs.any { it.optString("sourceType") !in Store.READY }) continue
            // Missing maps read as zero done and zero fails for every band.
            val done = t.optJSONObject("bankDone") ?: JSONObject()
            val fails = t.optJSONObject("bankFails") ?: JSONObject()
            for (band in 1..10) {
                // Bands are tried from 1 to 10. A band short of per with three fails is passed
                // over for the next one. The topic is copied, so edits to it leave st unchanged.
                if (done.optInt("$band") < per && fails.optInt("$band") < 3) { out.add(JSONObject(t.toString()) to band); break }
            }
        }
        return out
    }
}
