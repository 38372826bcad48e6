/*
 * Records one batch of generated questions for a topic band in the state. A non-empty batch goes
 * into the shared bank and its id index, which is then saved. An empty batch only raises that
 * band's fail count.
 */
package dev.ralvilin.lockedin

import org.json.JSONObject

internal class AddBankQuestionsAction(
    private val topicId: String,
    private val band: Int,
    private val fresh: List<JSONObject>,
) : (JSONObject) -> Unit {
    override fun invoke(st: JSONObject) {
        val t = Store.topic(st, topicId) ?: return
        val k = band.toString()
        if (fresh.isEmpty()) {
            // An empty band still counts as a failure; three failures skip the band.
            val fails = t.optJSONObject("bankFails") ?: JSONObject().also { t.put("bankFails", it) }
            fails.put(k, fails.optInt(k) + 1)
        } else {
            for (q in fresh) {
                Store.bank.put(q)
                Store.bankIndex[q.optString("id")] = q
            }
            Store.saveBank()
            val done = t.optJSONObject("bankDone") ?: JSONObject().also { t.put("bankDone", it) }
            // Done counts add up across batches, e.g. 4 plus 6 fresh gives 10.
            done.put(k, done.optInt(k) + fresh.size)
        }
    }
}
